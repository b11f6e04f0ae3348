/*
 * Tests the screen a deep link lands on, starting from the coverage check that leads there.
 * landing() opens home once for a city, sets the global location, lets WhereAreYouActivity resolve
 * the link and dispatch its check, and captures the intent it starts. land() starts
 * DeepLinkOrPushResultActivity with that intent and waits until either the address list or a
 * dialog is present. The tests then pick rows, or cut the network, and check the started
 * activities, the backend requests and the dialogs shown.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.ui.dialogs.NoCoveragePromoDialog;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.peru.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.BackendStandIn.Received;

/**
 * J5: Ana opens a restaurant link; WhereAreYouActivity checks its coverage at her point
 * (validar_cobertura_deep_link) and lands on DeepLinkOrPushResultActivity with the reply, where she
 * picks one of her saved addresses.
 */
public class DeepLinkOrPushResultActivityTest extends AppTest {
    /**
     * Point of the user's home address, used as the location of most links.
     */
    private static final String CASA = "4.6765,-74.0482";
    /**
     * Provides a registered user with saved addresses, plus the settings and backend.
     */
    @Rule
    public final RegisteredSession session = new RegisteredSession();

    @Test
    public void aCoveredSavedAddressOpensTheRestaurantMenu() throws Exception {
        DeepLinkOrPushResultActivity screen = land("restaurant_id=11", CASA);
        assertEquals("Burger Norte", ((TextView) screen.findViewById(R.id.lab_name)).getText().toString());
        // Position 1 is the first address, because row 0 is a header.
        screen.listView.performItemClick(null, 1, 0);
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        IntentForResult menu = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MenuRestaurantActivity.class.getName(), menu.intent.getComponent().getClassName());
        // The menu is started for a result with request code 13.
        assertEquals(13, menu.requestCode);
        // The Establecimiento extra is JSON with a nested Establecimiento object carrying the
        // restaurant id.
        assertEquals("11", new JSONObject(menu.intent.getStringExtra("Establecimiento"))
                .getJSONObject("Establecimiento").getString("id"));
        assertEquals(CASA, menu.intent.getStringExtra("gps"));
        // The picked address is saved as DELIVERY_ADDRESS and its gps is the latlong sent to
        // /validar_cobertura; NEW_ADDRESS becomes false.
        JSONObject picked = new JSONObject(session.settings.getString("DELIVERY_ADDRESS", ""));
        assertEquals(picked.getString("gps"), session.backend.received("/validar_cobertura").get(0).params.get("latlong"));
        assertFalse(session.settings.getBoolean("NEW_ADDRESS", true));
    }

    @Test
    public void noCoverageAClosedRestaurantAndNoNetworkStopTheLanding() throws Exception {
        // Pizza Chapinero does not reach Ana's home
        View noCoverage = dialog(land("restaurant_id=14", CASA), "noRestaurantDialog");
        // No coverage: the dialog offers a change-address button.
        assertEquals("Este restaurante no llega a tu direcci\u00f3n", title(noCoverage));
        assertEquals(View.VISIBLE, noCoverage.findViewById(R.id.but_change_address).getVisibility());
        // Pizza Nocturna reaches its own area but is closed
        View closed = dialog(land("restaurant_id=15", "4.7100,-74.0300"), "noRestaurantDialog");
        // Closed restaurant: the same dialog tag is used, but its buttons are hidden.
        assertEquals("Este restaurante abre a las 00:00", title(closed));
        assertEquals(View.GONE, closed.findViewById(R.id.layout_buttons).getVisibility());

        DeepLinkOrPushResultActivity screen = land("restaurant_id=11", CASA);
        // Every network is marked disconnected, so the click only shows the network toast and no
        // coverage request is sent.
        for (NetworkInfo network : ((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        screen.listView.performItemClick(null, 1, 0);
        assertEquals(screen.getString(R.string.msg_network_need), ShadowToast.getTextOfLatestToast());
        assertTrue(session.backend.received("/validar_cobertura").isEmpty());
    }

    @Test
    public void aPromoLinkShowsItsPromoWhereItDeliversAndTheNoCoverageDialogElsewhere() throws Exception {
        DeepLinkOrPushResultActivity screen = land("promo_id=71", CASA);
        // Promo 71 is described on the screen; choosing an address starts the menu with
        // startActivity and passes both restaurant_id and promo_id.
        assertEquals("2x1 en hamburguesa cl\u00e1sica", ((TextView) screen.findViewById(R.id.text_promo_desc)).getText().toString());
        screen.listView.performItemClick(null, 1, 0);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent menu = shadowOf(screen).getNextStartedActivity();
        assertEquals(MenuRestaurantActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("11", menu.getStringExtra("restaurant_id"));
        assertEquals("71", menu.getStringExtra("promo_id"));

        // Pizza Chapinero's promo doesn't reach Ana's home
        DeepLinkOrPushResultActivity elsewhere = land("promo_id=72", CASA);
        // The no-promo dialog is awaited because it appears only after the coverage reply.
        waitFor(() -> elsewhere.getSupportFragmentManager().findFragmentByTag("noPromoDialog") != null);
        assertEquals(elsewhere.getString(R.string.text_this_promo_no_coverage), title(dialog(elsewhere, "noPromoDialog")));
    }

    @Test
    public void aLandingWithoutALocationListsEverySavedAddressToPickFrom() throws Exception {
        Intent landing = landing("restaurant_id=11", CASA);
        // Without GPS_LOCATION, addresses are requested with an empty latlong and every saved
        // address is listed.
        landing.removeExtra("GPS_LOCATION");
        DeepLinkOrPushResultActivity screen =
                Robolectric.buildActivity(DeepLinkOrPushResultActivity.class, landing).setup().get();
        waitFor(() -> screen.listView.getCount() > 1);
        List<Received> lists = session.backend.received("/direcciones");
        assertEquals("", lists.get(lists.size() - 1).params.get("latlong"));
        // the last row, under the header, is Ana's office
        assertEquals(3, screen.listView.getCount());
        // an address that the page cannot place opens the map, which then looks for the user's location
        screen.onResultJavaScript("false");
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapForLocationActivity.class.getName(), map.getComponent().getClassName());
        assertFalse(map.hasExtra("GPS_LOCATION"));
        // Row 2 is the office, whose point is then the latlong sent for coverage.
        screen.listView.performItemClick(null, 2, 0);
        waitFor(() -> !session.backend.received("/validar_cobertura").isEmpty());
        assertEquals("4.6200,-74.0690", session.backend.received("/validar_cobertura").get(0).params.get("latlong"));
    }

    /** The landing intent as WhereAreYouActivity builds it from the link and its coverage reply. */
    private DeepLinkOrPushResultActivity land(String linkQuery, String gps) throws Exception {
        Intent landing = landing(linkQuery, gps);
        DeepLinkOrPushResultActivity screen =
                Robolectric.buildActivity(DeepLinkOrPushResultActivity.class, landing).setup().get();
        // More than one row means a header plus at least one address; any fragment means a dialog
        // was shown instead.
        waitFor(() -> screen.listView.getCount() > 1 || screen.getSupportFragmentManager().getFragments().size() > 0);
        return screen;
    }

    private Intent landing(String linkQuery, String gps) throws Exception {
        // Opening home sets CITY_ID, so it runs only on the first landing of a test.
        if (!session.settings.contains("CITY_ID")) {
            session.openHome();
        }
        // The global location is set before resolving, because the resolved intent copies it as
        // GPS_LOCATION.
        AppConfig.setGps(gps);
        WhereAreYouActivity where = Robolectric.buildActivity(WhereAreYouActivity.class).get();
        where.settingsPreferences = session.settings;
        where.resolveDeepLink(Uri.parse("https://food-orders.example/l?" + linkQuery));
        // Runs the check chosen by resolveDeepLink at gps; the landing intent is started when its
        // reply arrives.
        DeliveryUtils.dispatchDeepLinkTask(where.deepLinkIntent, where.deepLinkTask, gps, where);
        waitFor(() -> shadowOf(where).peekNextStartedActivity() != null);
        Intent landing = shadowOf(where).getNextStartedActivity();
        assertEquals(DeepLinkOrPushResultActivity.class.getName(), landing.getComponent().getClassName());
        shadowOf(where).clearNextStartedActivities();
        return landing;
    }

    private static View dialog(DeepLinkOrPushResultActivity screen, String tag) {
        // Fails if the dialog is not showing, then returns its view for the title and button
        // checks.
        NoCoveragePromoDialog dialog = (NoCoveragePromoDialog) screen.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(dialog.getDialog().isShowing());
        return dialog.getView();
    }

    private static String title(View dialog) {
        return ((TextView) dialog.findViewById(R.id.title_no_coverage)).getText().toString();
    }
}
