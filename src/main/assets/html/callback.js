/*
 * Page script of the typed-address geocoding page (CheckoutBaseActivity.requestGeolocation).
 * The app calls lib.geolocation.init() and lib.geolocation.geocode(fields, method) once the page
 * has loaded; the geolocation library answers through geolocationResult(lat, lng). The answer goes
 * back to the app through its JavaScript interface AndroidJS.onResultJavaScript as "lat,lng",
 * "false" (address not found) or "nan,nan" (a point that is not a number).
 */
function geolocationResult(lat, lng) {
    var result = 'false';
    if (lat !== undefined && lat !== null && lat !== false) {
        result = parseFloat(lat) + ',' + parseFloat(lng);
    }
    AndroidJS.onResultJavaScript(result.toLowerCase());
}

/* Without the geolocation library the address cannot be geocoded here: answer "false", and the
 * app falls back to its map. */
var lib = window.lib || {};
lib.geolocation = lib.geolocation || {
    init: function () {},
    geocode: function (fields, method) {
        geolocationResult(false);
    }
};
