/*
 * Lets the user choose an address by panning a map. Each camera change hides the confirm controls,
 * and a GeocodeTask reverse-geocodes the map centre. The result, received in onDataChanged under
 * the geocode URL, shows the first comma-separated part of the address and fades in the confirm
 * button. The map arrives asynchronously in onMapReady, which centres it on a GPS_LOCATION extra;
 * if that is missing, it starts LocationTracker and moves to the first GPS or network fix instead.
 * Confirming stores a preference flag and returns the last geocode response as a JSON string with
 * RESULT_OK.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.location.LocationTracker;
import com.mivirel.android.domiciliosbogota.tasks.GeocodeTask;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class MapForLocationActivity extends CheckoutBaseActivity implements View.OnClickListener,
        Animation.AnimationListener, LocationTracker.LocationCallback, GoogleMap.OnCameraChangeListener, OnMapReadyCallback {

    SupportMapFragment mapFragment;
    GoogleMap googleMap;
    GeocodeTask geocodeTask;
    Location lastLocation;

    private JSONObject geocodeResult;
    private ImageView confirmImage;
    private ProgressBar progressBar;

    private LocationTracker locationHelper;
    private Location fixedLocation;

    /**
     * Cleared by onMapReady's fallback, so the camera move caused by the first fix is skipped
     * once. onCameraChange then sets it back to true.
     */
    private boolean shouldGeocode = true;
    /**
     * Empty until the first fix. Once set, any later location update stops tracking instead of
     * moving the map.
     */
    private String lastQuery = "";
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    /**
     * animatingIn keeps a fade-in from restarting while one is running.
     */
    private boolean animatingIn = false, animatingOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location);

        // The map fragment is created in code and added to the frame holder, not declared in the
        // layout.
        mapFragment = SupportMapFragment.newInstance();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_map_holder, mapFragment);
        transaction.commit();

        findViewById(R.id.button_confirm_address).setOnClickListener(this);

        confirmImage = (ImageView) findViewById(R.id.img_ok_address_map);
        progressBar = (ProgressBar) findViewById(R.id.search_bar_map);

        // The confirm image and button stay hidden until a geocode result is shown.
        confirmImage.setVisibility(View.INVISIBLE);

        locationHelper = new LocationTracker(this);

        findViewById(R.id.button_confirm_address).setVisibility(View.INVISIBLE);

        fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        fadeInAnimation.setAnimationListener(this);
        fadeOutAnimation.setAnimationListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void startLocationTracking() {
        // Both the GPS and network providers report to this activity, and onLocationUpdated
        // chooses between their fixes.
        locationHelper.setGpsCallback(this);
        locationHelper.setNetworkCallback(this);
        locationHelper.startListening();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requested until it arrives; onMapReady stores the map that onCameraChange and
        // onLocationUpdated rely on, and a later start keeps the position the user picked.
        if (googleMap == null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    protected ScreenName getScreenName() {
        return ScreenName.map_location;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        // Every camera move hides the confirm controls and shows progress until a new result
        // arrives.
        confirmImage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        findViewById(R.id.button_confirm_address).setVisibility(View.INVISIBLE);

        // Reads the map's current target rather than the passed position.
        LatLng center = googleMap.getCameraPosition().target;
        if (shouldGeocode && geocodeTask != null) {
            // Only the latest camera position is geocoded; an earlier request still running is
            // cancelled, but not the fix's own request when this move is skipped.
            geocodeTask.cancel(true);
            geocodeTask = null;
        }
        if (shouldGeocode) {
            geocodeTask = new GeocodeTask(this, 2);
            // The query is "latitude,longitude", for example "4.6,-74.08".
            geocodeTask.execute(center.latitude + "," + center.longitude);
        } else {
            // Skips this one move and re-arms geocoding for the next.
            shouldGeocode = true;
        }


    }

    @Override
    public void onDataChanged(Object data, String taskIdentifier, int statusCode) {
        super.onDataChanged(data, taskIdentifier, statusCode);

        // Only results whose identifier equals the geocode URL are handled here. Other task
        // results reach only the parent.
        if (taskIdentifier.compareTo("http://maps.googleapis.com/maps/api/geocode/json") == 0) {
            // Kept for confirmAddress, which returns it as a string.
            this.geocodeResult = (JSONObject) data;
            handleGeocodeResult(((JSONObject) data), statusCode);
        }
    }

    private void handleGeocodeResult(JSONObject data, int statusCode) {

        // Statuses -1 and 1 both show the address. Any other status shows a retry toast.
        switch (statusCode) {
            case -1:
                showGeocodedAddress(data);
                break;
            case 1:
                showGeocodedAddress(data);
                break;
            default:
                Toast.makeText(this, R.string.msg_retry_map_search, Toast.LENGTH_SHORT).show();
                Logger.debug("LOG DELIVERY", "no match");
                break;
        }
        // Cleared so the next camera change does not cancel a task that has already finished.
        geocodeTask = null;
    }

    private void showGeocodedAddress(JSONObject data) {
        Logger.debug("LOG DELIVERY", "match!!!");
        String formattedAddress = data.optString("formatted_address");
        // Example: "A, B, C" shows "A". Only text made entirely of commas splits into no parts and
        // falls back to the whole string.
        String[] split = formattedAddress.split(",");
        if (split.length > 0) {
            ((TextView) findViewById(R.id.text_view_from_map)).setText(split[0]);
        } else {
            ((TextView) findViewById(R.id.text_view_from_map)).setText(formattedAddress);
        }
        // The button becomes VISIBLE in onAnimationEnd, not here.
        if (!animatingIn) {
            findViewById(R.id.button_confirm_address).startAnimation(fadeInAnimation);
        }

        confirmImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        Logger.debug("LOG DELIVERY", formattedAddress);
    }

    private void confirmAddress() {
        // Before the first geocode result, a confirm click does nothing.
        if (geocodeResult != null) {
            // commit writes the flag synchronously, before the result is returned.
            settingsPreferences.edit().putBoolean("USE_MAP_FOR_LOCATE", true).commit();
            Intent result = new Intent();
            result.putExtra("map_result_search", geocodeResult.toString());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_confirm_address:
                // confirmImage is shown only between a displayed result and the next camera move.
                if (confirmImage.isShown())
                    confirmAddress();
                break;
        }

    }


    @Override
    public void onLocationUpdated() {

        // Only the first fix moves the map. For example, a GPS fix at 4.6, -74.08 sets lastQuery
        // to "4.6,-74.08", centres the map there at zoom 14 and geocodes it.
        if (lastQuery.isEmpty()) {
            // A GPS fix takes priority over a network fix. If neither exists, nothing happens.
            if (locationHelper.getGpsLocation() != null) {
                fixedLocation = locationHelper.getGpsLocation();
                lastQuery = locationHelper.getGpsLocation().getLatitude() + "," + locationHelper.getGpsLocation().getLongitude();
                Logger.debug("LOG DELIVERY", "location GPS: " + lastQuery);
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(locationHelper.getGpsLocation().getLatitude(), locationHelper.getGpsLocation().getLongitude())));
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(14), 1000, null);
                // This fix geocodes itself, because the camera move it caused was skipped by
                // shouldGeocode.
                geocodeTask = new GeocodeTask(this, 2);
                geocodeTask.execute(locationHelper.getGpsLocation().getLatitude() + "," + locationHelper.getGpsLocation().getLongitude());
            } else if (locationHelper.getNetworkLocation() != null) {
                fixedLocation = locationHelper.getNetworkLocation();
                lastQuery = locationHelper.getNetworkLocation().getLatitude() + "," + locationHelper.getNetworkLocation().getLongitude();
                Logger.debug("LOG DELIVERY", "location NETWORK: " + lastQuery);
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(locationHelper.getNetworkLocation().getLatitude(), locationHelper.getNetworkLocation().getLongitude())));
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(14), 1000, null);
                geocodeTask = new GeocodeTask(this, 2);
                geocodeTask.execute(locationHelper.getNetworkLocation().getLatitude() + "," + locationHelper.getNetworkLocation().getLongitude());
            }
        } else {
            // A second update ends tracking, so the user's later panning is not overridden.
            locationHelper.stopListening();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tracking otherwise stops only on a second fix, which may never come.
        locationHelper.stopListening();
    }

    @Override
    public void onPermissionDenied() {
        // Asks for location permission again whenever the tracker reports it denied.
        requestLocationPermission();
    }

    @Override
    protected void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        // Tracking resumes once permission is granted.
        locationHelper.startListening();
    }

    @Override
    protected void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        // Tries whatever fixes the tracker already holds. If it has none, the map stays where it
        // is.
        onLocationUpdated();
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == fadeInAnimation) {
            animatingIn = true;
        } else if (animation == fadeOutAnimation) {
            animatingOut = true;
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == fadeInAnimation) {
            // The button becomes clickable only after the fade-in completes.
            findViewById(R.id.button_confirm_address).setVisibility(View.VISIBLE);
            animatingIn = false;
        } else if (animation == fadeOutAnimation) {
            findViewById(R.id.button_confirm_address).setVisibility(View.INVISIBLE);
            animatingOut = false;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onMapReady(GoogleMap loadedMap) {
        googleMap = loadedMap;
        try {
            // A missing extras bundle or GPS_LOCATION raises NullPointerException, which selects
            // the tracking fallback below.
            lastLocation = getIntent().getExtras().getParcelable("GPS_LOCATION");
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));
            // Zooms to 15 over 1000 ms, one level closer than the tracked-fix path uses.
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);
        } catch (NullPointerException ex) {
            Logger.debug("LOG DELIVERY", "cant animate to a default location, unexisting GPS, getting new location");
            shouldGeocode = false; // onLocationUpdated geocodes the new position itself
            startLocationTracking();
        }
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        // Registered only after the map is stored, because onCameraChange reads googleMap.
        googleMap.setOnCameraChangeListener(this);
    }
}
