/*
 * Drives ChangeLocationActivity as a guest who has just left the splash. Each test builds the
 * screen with CALL_FROM_ACTIVITY 9 under a GuestSession, whose backend answers the country and
 * city requests. A click on a country fills the city list. A click on a city asks the backend for
 * that city, stores the city id, country id and city config in the "settings" preferences, and
 * starts WhereAreYouActivity for a result. When that request fails, the screen shows a toast,
 * closes its progress dialog and stores nothing.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.mivirel.android.peru.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J6: a new guest picks country and city as the splash sends them (CALL_FROM_ACTIVITY 9). */
public class ChangeLocationActivityTest extends AppTest {
    @Rule
    public final GuestSession session = new GuestSession();
    /**
     * Rebuilt for each test by openFromSplash, which runs after the session rule has started the
     * backend and pointed the app at it.
     */
    private ChangeLocationActivity screen;

    @Before
    public void openFromSplash() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeLocationActivity.class)
                .putExtra("CALL_FROM_ACTIVITY", 9);
        // setup() takes the activity through create, start and resume, so the country list is
        // already on screen when a test begins.
        screen = Robolectric.buildActivity(ChangeLocationActivity.class, intent).setup().get();
    }

    @Test
    public void pickingPeruThenLimaStoresLimaAndGoesOnToWhereAreYou() throws Exception {
        ListView countries = screen.findViewById(R.id.list_view_country);
        assertEquals("Perú", ((JSONObject) countries.getItemAtPosition(1)).getString("nombre"));
        // Selects position 1 without a row view; idling the main looper afterwards lets the city
        // list fill before it is read.
        countries.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView cities = screen.findViewById(R.id.list_view_city);
        assertEquals(1, cities.getCount());
        cities.performItemClick(cities.getAdapter().getView(0, null, cities), 0, 0);

        // The city comes from the backend, so the test waits until the next activity has been
        // started for a result instead of checking at once.
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        assertEquals(WhereAreYouActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Ids, config and the request's ciudad_id all name city 2, so the picked row, the stored
        // settings and what the backend saw agree.
        assertEquals("2", session.settings.getString("CITY_ID", ""));
        assertEquals("2", session.settings.getString("COUNTRY_ID", ""));
        assertEquals("Lima", new JSONObject(session.settings.getString("JSON_INIT_CONFIG_CITY", "")).getString("nombre"));
        assertEquals("2", session.backend.received("/get_ciudad").get(0).params.get("ciudad_id"));
    }

    @Test
    public void aFailedCityRequestShowsAnErrorAndKeepsTheCity() throws Exception {
        ListView countries = screen.findViewById(R.id.list_view_country);
        countries.performItemClick(null, 1, 0);
        ListView cities = screen.findViewById(R.id.list_view_city);
        // Lets the country click's pending work finish while the backend is still up, so only the
        // city request meets the stopped server.
        finishBackgroundWork();
        session.backend.stop();
        cities.performItemClick(cities.getAdapter().getView(0, null, cities), 0, 0);

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No pudimos cargar la ciudad", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.progressDialog.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The failure keeps the city id the session began with rather than Lima's, whose id the
        // first test shows as 2.
        assertEquals("1", session.settings.getString("CITY_ID", ""));
    }
}
