/*
 * Opens MapForLocationActivity with a GuestSession and a fix passed as GPS_LOCATION. It checks the
 * starting camera, the reverse-geocoding request sent to the test backend, a lifecycle round trip
 * and the confirm button. The @Before method builds the activity and waits for its map before each
 * test, so every test can move the camera straight away.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.mivirel.android.peru.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * J9: the map opens at the caller's point (HomeActivity passes its last fix as GPS_LOCATION); moving
 * it reverse-geocodes the centre with the geocoder stand-in, and confirming returns the place.
 */
public class MapForLocationActivityTest extends AppTest {
    @Rule
    public final GuestSession session = new GuestSession();
    /**
     * The controller is kept so a test can drive the activity through pause, stop, restart and
     * resume.
     */
    private ActivityController<MapForLocationActivity> controller;
    private MapForLocationActivity map;

    @Before
    public void openAtTheLastFix() throws Exception {
        Location lastFix = new Location("gps");
        lastFix.setLatitude(4.6765);
        lastFix.setLongitude(-74.0482);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapForLocationActivity.class)
                .putExtra("GPS_LOCATION", lastFix);
        controller = Robolectric.buildActivity(MapForLocationActivity.class, intent).setup();
        map = controller.get();
        // The map becomes ready asynchronously, so googleMap stays null until the wait ends.
        waitFor(() -> map.googleMap != null);
        // The camera starts at the extra's latitude, 4.6765, within 1e-9.
        assertEquals(4.6765, map.googleMap.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void movingTheMapShowsThePlaceAndConfirmReturnsIt() throws Exception {
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(4.6201, -74.0689)));
        // The OK mark appears only after the geocoding answer arrives.
        waitFor(() -> map.findViewById(R.id.img_ok_address_map).isShown());
        assertEquals("Carrera 7 # 32-16", ((TextView) map.findViewById(R.id.text_view_from_map)).getText().toString());
        // The request sends the camera target to four decimals as "lat,lng".
        assertEquals("4.6201,-74.0689", session.backend.received("/maps/api/geocode/json").get(0).params.get("latlng"));
        // leaving the app and coming back keeps the picked point
        controller.pause().stop().restart().start().resume();
        finishBackgroundWork();
        assertEquals(4.6201, map.googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(1, session.backend.received("/maps/api/geocode/json").size());

        map.findViewById(R.id.button_confirm_address).performClick();
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        JSONObject place = new JSONObject(shadowOf(map).getResultIntent().getStringExtra("map_result_search"));
        // The returned place carries the geocoder's latitude, 4.62, not the camera's 4.6201.
        assertEquals(4.62, place.getJSONObject("geometry").getJSONObject("location").getDouble("lat"), 1e-9);
        assertTrue(session.settings.getBoolean("USE_MAP_FOR_LOCATE", false));
    }

    @Test
    public void confirmIsIgnoredUntilAPlaceIsShown() throws Exception {
        // No place has been shown yet, so the click must not finish the activity.
        map.findViewById(R.id.button_confirm_address).performClick();
        assertFalse(map.isFinishing());

        finishBackgroundWork();
        // Background work is finished first so that no earlier request is in flight; stopping the
        // backend then makes the next geocode fail.
        session.backend.stop();
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(4.6201, -74.0689)));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No encontramos la dirección, mueve el mapa e inténtalo de nuevo", ShadowToast.getTextOfLatestToast());
        map.findViewById(R.id.button_confirm_address).performClick();
        assertFalse(map.isFinishing());
        // The flag is never written while no place is shown.
        assertFalse(session.settings.contains("USE_MAP_FOR_LOCATE"));
    }
}
