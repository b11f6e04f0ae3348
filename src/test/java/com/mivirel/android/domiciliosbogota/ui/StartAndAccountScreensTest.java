/*
 * Runs three screens against the backend that BackendSession provides to each test, then reads
 * back what they leave in session.settings or in the backend's recorded state. The splash test
 * checks both the intent started next and the start-up data stored. The history test feeds the
 * orders from lastOrders into HistoricalOrderActivity and drives its ListView adapter directly.
 * The reminder test types two emails into RememberPasswordActivity, then checks the toast and the
 * backend's list of reminders.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.network.HttpApiClient;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.peru.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The launcher (J1), the order history (J27) and the password reminder (J22), against the backend stand-in. */
public class StartAndAccountScreensTest extends AppTest {
    /**
     * As a JUnit rule, it sets up a fresh backend and settings before each test.
     */
    @Rule
    public final BackendSession session = new BackendSession();

    @Test
    public void splashSendsANewUserToPickCountryAndCityWithTheStartUpDataStored() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ChangeLocationActivity.class.getName(), next.getComponent().getClassName());
        // The read defaults to 0 when the extra is absent, so a missing CALL_FROM_ACTIVITY fails
        // against 9.
        assertEquals(9, next.getIntExtra("CALL_FROM_ACTIVITY", 0));
        // countries is stored as a JSON object keyed by id strings, for example "2" maps to
        // "Perú". cities nests one level deeper: city ids sit inside their country's id.
        assertEquals("Perú", new JSONObject(session.settings.getString("countries", "")).getString("2"));
        assertEquals("Lima", new JSONObject(session.settings.getString("cities", "")).getJSONObject("2").getString("2"));
        // Only the presence of "difference" is checked, since the test does not fix its value.
        assertTrue(session.settings.contains("difference"));
        assertEquals("1", session.settings.getString("CITY_ID", ""));
    }

    @Test
    public void historyRowOpensThatOrdersDetail() throws Exception {
        // The orders of user 101 in city 1, as the backend returns them under "data".
        JSONArray orders = session.backend.state().lastOrders("101", "1").getJSONArray("data");
        // and an order still waiting for the restaurant (estado_id 5)
        orders.put(new JSONObject(orders.getJSONObject(0).toString()).put("estado_id", "5"));
        // The screen takes its orders as a JSON string extra, so the edited array is serialized
        // here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoricalOrderActivity.class)
                .putExtra("historical", orders.toString());
        HistoricalOrderActivity history = Robolectric.buildActivity(HistoricalOrderActivity.class, intent).setup().get();
        ListView list = (ListView) history.findViewById(R.id.list_historical_orders);
        // A null convertView makes the adapter inflate a new row, so no layout pass over the
        // ListView is needed.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(orders.getJSONObject(0).getString("establecimiento_nombre"),
                ((TextView) row.findViewById(R.id.lab_name)).getText().toString());
        assertEquals("CONFIRMADO", ((TextView) row.findViewById(R.id.lab_status)).getText().toString());
        // The click goes through the list's item listener with position 0, which starts
        // OrderDetailActivity with that order as a JSON string under "order".
        list.performItemClick(row, 0, 0);
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(orders.getJSONObject(0).getString("numero_orden"),
                new JSONObject(detail.getStringExtra("order")).getString("numero_orden"));

        // the first row reused for the waiting order shows no status, not the first one's
        list.getAdapter().getView(orders.length() - 1, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.lab_status)).getText().toString());
    }

    @Test
    public void reminderIsSentForAKnownEmailAndRefusedForAnUnknownOne() throws Exception {
        // Both are set before the screen is built, so the reminder request it sends has a context
        // and a token taken from the settings.
        HttpApiClient.setContext(RuntimeEnvironment.getApplication());
        DeliveryUtils.refreshOAuthToken(session.settings);
        RememberPasswordActivity screen = Robolectric.buildActivity(RememberPasswordActivity.class).setup().get();
        EditText email = (EditText) screen.findViewById(R.id.txt_remember_email);

        email.setText("nadie@example.com");
        screen.findViewById(R.id.but_remember_password).performClick();
        // An unknown email ends in a toast rather than a finish, so the test waits on the toast
        // instead of racing the background request.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Ese correo no está registrado", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        email.setText("ana@example.com");
        screen.findViewById(R.id.but_remember_password).performClick();
        // A known email ends with the screen finishing. The backend's list then holds only that
        // address, so the refused email above was never recorded.
        waitFor(screen::isFinishing);
        assertEquals(Collections.singletonList("ana@example.com"), session.backend.state().passwordReminders());
    }
}
