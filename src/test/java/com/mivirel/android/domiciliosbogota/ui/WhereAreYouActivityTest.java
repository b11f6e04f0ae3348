/*
 * Drives the first-address screen along three paths to a delivery point. In the first, a typed
 * address is placed by the page's answer. In the second, an address the page cannot place falls
 * back to a map pick. In the third, the current-location button waits for the location permission.
 * Each test first calls open(), which builds the screen and waits until the address form exists.
 * Page answers are fed through onResultJavaScript, started screens are read from the activity's
 * shadow, and the GuestSession settings show what the screen stored.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.android.peru.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/**
 * J7: a guest whose city was just picked (ChangeLocationActivity, case 9) gives the first delivery
 * address. The typed address is geocoded by a web page whose script cannot run here: its answer is
 * delivered through onResultJavaScript, as html/callback.js does.
 */
public class WhereAreYouActivityTest extends AppTest {
    /**
     * Used both as the permissions named in onRequestPermissionsResult and as the permission
     * granted to the application.
     */
    private static final String[] LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION };
    @Rule
    public final GuestSession session = new GuestSession();
    /**
     * Set only by open(), so form() and typeAddressAndConfirm() need open() to have run first.
     */
    private WhereAreYouActivity screen;

    @Test
    public void typedAddressIsGeocodedAndOpensTheRestaurantList() throws Exception {
        open();
        assertEquals("Colombia", ((TextView) screen.findViewById(R.id.text_country_selected)).getText().toString());
        assertEquals("Bogotá", ((TextView) screen.findViewById(R.id.text_city_selected)).getText().toString());
        typeAddressAndConfirm();
        // The stored plain address joins the typed street and number with the city and country
        // shown above.
        assertEquals("Calle 93 # 11-20, Bogotá, Colombia", session.settings.getString("PLAIN_ADDRESS", ""));
        assertEquals("manual", session.settings.getString("locationMethod", ""));
        // VALUES_FROM_SEARCH holds the form values as JSON keyed by each field's name.
        assertEquals("Calle 93", new JSONObject(session.settings.getString("VALUES_FROM_SEARCH", "")).getString("calle"));

        // The page answers "lat,lng"; a placed point starts the list for result with request code
        // 11 and stores the same string as "gps".
        screen.onResultJavaScript("4.6765,-74.0482");
        IntentForResult list = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RestaurantsListActivity.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(11, list.requestCode);
        assertEquals("4.6765,-74.0482", list.intent.getStringExtra("gps"));
        assertEquals("4.6765,-74.0482", session.settings.getString("gps", ""));
        assertTrue(session.settings.getBoolean("NEW_ADDRESS", false));
    }

    @Test
    public void anAddressThePageCannotPlaceFallsBackToTheMap() throws Exception {
        open();
        typeAddressAndConfirm();
        // a first "nan,nan": the page answers again
        screen.onResultJavaScript("nan,nan");
        assertEquals("Cargando ubicación...", ShadowToast.getTextOfLatestToast());
        // Peek leaves the queue as it is; null shows that the first "nan,nan" started nothing.
        assertNull(shadowOf(screen).peekNextStartedActivity());
        // The second unplaceable answer opens the map for result with request code 7.
        screen.onResultJavaScript("nan,nan");
        IntentForResult map = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MapForLocationActivity.class.getName(), map.intent.getComponent().getClassName());
        assertEquals(7, map.requestCode);

        // The picked place is the first geocode result of the session's backend, as JSON text in
        // the extra the screen reads.
        String picked = session.backend.state().geocode("4.6200,-74.0690").getJSONArray("results").getJSONObject(0).toString();
        shadowOf(screen).receiveResult(map.intent, Activity.RESULT_OK, new Intent().putExtra("map_result_search", picked));
        Intent list = shadowOf(screen).getNextStartedActivity();
        assertEquals(RestaurantsListActivity.class.getName(), list.getComponent().getClassName());
        // The point is rebuilt from numbers, so "4.6200,-74.0690" comes back as "4.62,-74.069".
        assertEquals("4.62,-74.069", list.getStringExtra("gps"));
        assertEquals("", session.settings.getString("DELIVERY_ADDRESS", null));
        // On this path the list is started without a request code and the screen finishes.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void currentLocationNeedsThePermissionThenOpensTheListAtTheStoredPoint() throws Exception {
        // Stored before opening, so the current-location path uses this point instead of a fresh
        // fix.
        session.settings.edit().putString("gps", "4.6560,-74.0560").commit();
        open();
        View current = screen.findViewById(R.id.layout_button_current_loc_where_are_you);
        assertEquals(View.VISIBLE, current.getVisibility());
        // Nothing granted the permission here, so onCreate asked for it.
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(LOCATION[0], asked.requestedPermissions[0]);
        screen.onRequestPermissionsResult(1, LOCATION, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("Necesitamos permiso de ubicación", ShadowToast.getTextOfLatestToast());
        // still refused: the tap asks again and the screen stays
        current.performClick();
        // A different request object shows that the tap asked again instead of going on.
        assertNotSame(asked, shadowOf(screen).getLastRequestedPermission());
        assertFalse(screen.isFinishing());

        // Granted in the application first, so the screen's own permission check passes after the
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        screen.onRequestPermissionsResult(1, LOCATION, new int[] { PackageManager.PERMISSION_GRANTED });
        current.performClick();
        IntentForResult list = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RestaurantsListActivity.class.getName(), list.intent.getComponent().getClassName());
        assertEquals("4.6560,-74.0560", list.intent.getStringExtra("gps"));
        // CAME_FROM_SPLASH marks this start; the screen also finishes, which the next assertion
        // checks.
        assertTrue(list.intent.getBooleanExtra("CAME_FROM_SPLASH", false));
        assertTrue(screen.isFinishing());
    }

    private void open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhereAreYouActivity.class);
        screen = Robolectric.buildActivity(WhereAreYouActivity.class, intent).setup().get();
        // The form fields appear later than setup, so this polls until the "calle" field tagged in
        // the form exists.
        waitFor(() -> screen.findTaggedEditText(form(), "calle", null) != null);
        // the location permission request of onCreate is no next screen
        shadowOf(screen).clearNextStartedActivities();
    }

    private void typeAddressAndConfirm() {
        // Fields are found by the name in their JSON tag inside the form container, not by view
        // id.
        screen.findTaggedEditText(form(), "calle", null).setText("Calle 93");
        screen.findTaggedEditText(form(), "numero", null).setText("11-20");
        screen.findViewById(R.id.button_confirm_address).performClick();
    }

    private ViewGroup form() {
        return screen.findViewById(R.id.layout_input_address);
    }
}
