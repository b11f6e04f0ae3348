/*
 * Walks from the order history into one order's detail and drives its "contact us" dialog: the
 * call to the restaurant, the chat about the order and the mail to the call centre. Every detail
 * screen is reached through the history screen's row click, so the extras come from the app's own
 * row handler. Calling goes through the CALL_PHONE request with code 2, and the tests deliver its
 * result by hand. Seeded orders without chat or without calls show which dialog rows are left out.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivirel.android.peru.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J28: an order of the history shows its status; "contact us" calls the restaurant (after the
 * CALL_PHONE request), opens the chat about the order, or mails the call centre when chat is off
 * (Ana's seeded orders: one without chat, one at a restaurant that takes no calls).
 */
public class OrderDetailActivityTest extends AppTest {
    @Rule
    public final GuestSession session = new GuestSession();
    /**
     * The newest of the user's seeded orders. It is the one that offers both the call and the
     * chat.
     */
    private JSONObject order;

    @Before
    public void start() throws Exception {
        // lastOrders("101", "1") reads the backend state directly, so this order is the same
        // object the app would list.
        order = session.backend.state().lastOrders("101", "1").getJSONArray("data").getJSONObject(0);
    }

    @Test
    public void confirmedOrderCallsTheRestaurantOnceAllowedAndOpensTheChat() throws Exception {
        OrderDetailActivity detail = openFromHistory(order);
        assertEquals(detail.getString(R.string.msg_order_confirmed), text(detail.findViewById(R.id.txt_result)));
        assertEquals("Burger Norte", text(detail.findViewById(R.id.lab_establecimiento)));
        // This order is not paid online, so the voucher block is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.layout_pay_online_voucher).getVisibility());

        View dialog = contactUs(detail);
        askToCall(detail, dialog);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric does not answer permission requests, so the granted result is delivered by
        // hand with the same code 2 that askToCall checked. Only after this does the app dial.
        detail.onRequestPermissionsResult(2, new String[] {Manifest.permission.CALL_PHONE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The phone number is the restaurant's number from the order's data, in a tel: URI for
        // ACTION_CALL.
        assertEquals("tel:6011234567", call.getDataString());

        dialog.findViewById(R.id.layout_chat).performClick();
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is tied to the order by its numero_orden extra.
        assertEquals(order.getString("numero_orden"), chat.getStringExtra("numero_orden"));
    }

    @Test
    public void refusedCallDialsNothingAndWithoutChatTheCallCentreIsMailed() throws Exception {
        OrderDetailActivity detail = openFromHistory(order);
        askToCall(detail, contactUs(detail));
        detail.onRequestPermissionsResult(2, new String[] {Manifest.permission.CALL_PHONE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denied request starts nothing and only shows the toast that asks for the permission.
        assertEquals(detail.getString(R.string.we_need_call_permission), ShadowToast.getTextOfLatestToast());
        // a later grant does not dial the refused number
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.onRequestPermissionsResult(2, new String[] {Manifest.permission.CALL_PHONE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // After a refusal, a later grant does not dial, even when the result carries the same
        // request code 2.
        assertNull(shadowOf(detail).getNextStartedActivity());

        // Ana's older orders: one without chat, one where Pizza Chapinero takes no calls
        JSONArray orders = session.backend.state().lastOrders("101", "1").getJSONArray("data");
        // For this order the dialog has no call row at all, so findViewById returns null.
        assertNull(contactUs(openFromHistory(orders.getJSONObject(1))).findViewById(R.id.layout_call_restaurant));
        detail = openFromHistory(orders.getJSONObject(2));
        View dialog = contactUs(detail);
        assertNull(dialog.findViewById(R.id.layout_chat));
        dialog.findViewById(R.id.layout_call_center_mail).performClick();
        // The app starts a chooser, and the mail itself travels inside it as EXTRA_INTENT.
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"soporte@food-orders.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is "Orden Numero: " followed by the order's numero_orden.
        assertEquals("Orden Numero: " + orders.getJSONObject(2).getString("numero_orden"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // no mail app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dialog.findViewById(R.id.layout_call_center_mail).performClick();
        assertEquals("No tienes una aplicacion de correo electronico disponible.", ShadowToast.getTextOfLatestToast());
    }

    /** The history screen with the user's orders, and the detail its row of this order starts. */
    private static OrderDetailActivity openFromHistory(JSONObject order) {
        // The history is given a JSON array holding only this order, so row 0 is that order.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoricalOrderActivity.class)
                .putExtra("historical", "[" + order + "]");
        HistoricalOrderActivity history = Robolectric.buildActivity(HistoricalOrderActivity.class, intent).setup().get();
        ListView rows = history.findViewById(R.id.list_historical_orders);
        // The row view comes from the adapter because the list is not laid out in the test. The
        // click makes the history start the detail intent that is used next.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        return Robolectric.buildActivity(OrderDetailActivity.class, shadowOf(history).getNextStartedActivity()).setup().get();
    }

    private static View contactUs(OrderDetailActivity detail) {
        detail.findViewById(R.id.but_contact_us).performClick();
        // Idling the main looper lets the dialog fragment's pending transaction run, so the
        // fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("contactUs")).getView();
    }

    /** Taps "call restaurant" without CALL_PHONE: the app asks for it (request 2). */
    private static void askToCall(OrderDetailActivity detail, View dialog) {
        dialog.findViewById(R.id.layout_call_restaurant).performClick();
        assertEquals(2, shadowOf(detail).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, shadowOf(detail).getLastRequestedPermission().requestedPermissions);
        // Clearing the started activities here means the next getNextStartedActivity only sees
        // what the permission result or a dialog tap starts.
        shadowOf(detail).clearNextStartedActivities();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
