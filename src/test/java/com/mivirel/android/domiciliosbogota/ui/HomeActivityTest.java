/*
 * Drives HomeActivity under Robolectric against the test backend that RegisteredSession seeds,
 * covering the address list, the current-location search, deleting an address, logging out and the
 * online-payments list. Each test opens Home through the session rule and acts on views, dialogs
 * or the options menu. It then runs the main looper with idle, idleFor or waitFor so that queued
 * tasks and fragment transactions settle. Only after that does it assert on started intents, on
 * the session's SharedPreferences and on the requests the backend recorded. The payment helper
 * seeds the backend before it opens Home, so seeding always has to come first.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mivirel.android.domiciliosbogota.ui.dialogs.NearbyAddressDialog;
import com.mivirel.android.domiciliosbogota.ui.dialogs.RemoveAddressDialog;
import com.mivirel.android.peru.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Home for a registered user (Ana, who has two saved addresses in Bogotá): J8 choosing a saved or
 * nearby address, J10 deleting one, J35 logging out and J30 her online payments.
 */
public class HomeActivityTest extends AppTest {
    /**
     * The rule runs before each test, so every test starts with a freshly seeded backend and
     * stored session; later asserts read session.settings and session.backend.
     */
    @Rule
    public final RegisteredSession session = new RegisteredSession();

    @Test
    public void savedAndNearbyAddressesOpenTheRestaurantList() throws Exception {
        HomeActivity home = session.openHome();
        ListView list = home.findViewById(R.id.list_address_home);
        // The label is compared exactly, trailing comma and space included, so any change to how
        // the city line is built fails here.
        assertEquals("Bogotá, ", ((TextView) home.findViewById(R.id.txt_city_home)).getText().toString());
        // The adapter counts 3 rows for the two saved addresses, which sit at positions 1 and 2;
        // clicks and getView calls therefore use those positions.
        assertEquals(3, list.getAdapter().getCount());
        View casa = list.getAdapter().getView(1, null, list);
        assertEquals("Casa", text(casa, R.id.lab_address_name));
        assertEquals("Carrera 7 # 32-16", text(list.getAdapter().getView(2, null, list), R.id.lab_address));

        // Picking the row at position 1 starts the restaurant list with that address's coordinates
        // as "gps". It also stores the address: PLAIN_ADDRESS joins street and city, and
        // DELIVERY_ADDRESS holds its JSON with id 501.
        list.performItemClick(casa, 1, 0);
        Intent restaurants = shadowOf(home).getNextStartedActivity();
        assertEquals(RestaurantsListActivity.class.getName(), restaurants.getComponent().getClassName());
        assertEquals("4.6765,-74.0482", restaurants.getStringExtra("gps"));
        assertEquals("Calle 93 # 11-20, Bogotá", session.settings.getString("PLAIN_ADDRESS", ""));
        assertEquals("501", new JSONObject(session.settings.getString("DELIVERY_ADDRESS", "")).getString("id"));
        // NEW_ADDRESS is read with a default of true, so false shows that the click really wrote
        // the key.
        assertFalse(session.settings.getBoolean("NEW_ADDRESS", true));

        // current location: a fix next to the office lists it alone as nearby (within 0.3 km)
        home.findViewById(R.id.layout_button_current_loc).performClick();
        // setTime gives the fix the current clock, and simulateLocation delivers it to listeners
        // registered on the shadowed LocationManager.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(4.6201);
        fix.setLongitude(-74.0691);
        fix.setTime(System.currentTimeMillis());
        shadowOf(home.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The dialog appears only after the fix arrives and nearby addresses are worked out, so
        // the test polls for its tag instead of asserting at once.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("NearbyAddress") != null);
        NearbyAddressDialog nearby = (NearbyAddressDialog) home.getSupportFragmentManager().findFragmentByTag("NearbyAddress");
        ListView rows = nearby.getView().findViewById(R.id.list_addrress);
        // The fix at 4.6201,-74.0691 is about 0.01 km from the office at 4.6200,-74.0690. The
        // other address at 4.6765,-74.0482 is about 6 km north, far outside 0.3 km, so one row
        // remains.
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, 0);
        restaurants = shadowOf(home).getNextStartedActivity();
        assertEquals(RestaurantsListActivity.class.getName(), restaurants.getComponent().getClassName());
        // The extra carries the saved address's own coordinates to four decimals (4.6200), not the
        // fix's 4.6201.
        assertEquals("4.6200,-74.0690", restaurants.getStringExtra("gps"));
        assertEquals("Carrera 7 # 32-16", restaurants.getStringExtra("address"));
        assertEquals("502", new JSONObject(session.settings.getString("DELIVERY_ADDRESS", "")).getString("id"));
    }

    @Test
    public void withoutAFixTheSearchEndsInTheFormWhichNeedsItsRequiredFields() throws Exception {
        // The permission is denied before Home opens, so the first search already meets the
        // refusal.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = session.openHome();
        // location permission refused: the search ends at once with a toast
        home.findViewById(R.id.layout_button_current_loc).performClick();
        waitFor(() -> home.getString(R.string.msg_cant_reach_location).equals(ShadowToast.getTextOfLatestToast()));

        // permission given but no fix within 15 s: a toast and the new-address form
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.findViewById(R.id.layout_button_current_loc).performClick();
        // idleFor moves the looper clock 15 s ahead, firing the search timeout without real
        // waiting; no fix is simulated in this test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(home.getString(R.string.msg_time_out_reach_gps_home), ShadowToast.getTextOfLatestToast());
        // Child 1 of the flipper is the new-address form.
        assertEquals(1, ((ViewFlipper) home.findViewById(R.id.flipper_home)).getDisplayedChild());
        ViewGroup form = home.findViewById(R.id.layout_input_new_address);
        // The form's fields may be filled in after the flip, so the test waits for exactly two
        // visible ones.
        waitFor(() -> edits(form).size() == 2);

        edits(form).get(0).setText("Calle 93");
        home.findViewById(R.id.layout_button_search_restaurant).performClick();
        // With only the first field filled, the search stores nothing, because the second field is
        // required.
        assertFalse(session.settings.contains("VALUES_FROM_SEARCH"));
        edits(form).get(1).setText("11-20");
        home.findViewById(R.id.layout_button_search_restaurant).performClick();
        // With both fields filled, the search saves them as JSON, and the second field lands under
        // "numero".
        assertEquals("11-20", new JSONObject(session.settings.getString("VALUES_FROM_SEARCH", "")).getString("numero"));
    }

    @Test
    public void deletingASavedAddressRemovesItThereAndOnTheServer() throws Exception {
        HomeActivity home = session.openHome();
        RemoveAddressDialog confirm = openDeleteDialogOfFirstRow(home);
        // The dialog names the address being deleted, here the one at list position 1.
        assertEquals("Casa", text(confirm.getView(), R.id.lab_address_name));
        confirm.getView().findViewById(R.id.but_confirm_delete).performClick();
        // The backend records the request as soon as it arrives, which happens before the answer
        // reaches the app.
        waitFor(() -> !session.backend.received("/eliminar_direccion").isEmpty());
        // the stand-in records the call before it answers: its state and the list change once the task ends
        finishBackgroundWork();
        // The request's direccion_id is the deleted address's id, 501.
        assertEquals("501", session.backend.received("/eliminar_direccion").get(0).params.get("direccion_id"));
        // The backend now holds one address for user 101 in city 1, down from two.
        assertEquals(1, session.backend.state().addresses("101", "1").getJSONArray("data").length());
        ListView list = home.findViewById(R.id.list_address_home);
        // The list drops from 3 rows to 2, and position 1 now shows the remaining address.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Oficina", text(list.getAdapter().getView(1, null, list), R.id.lab_address_name));
    }

    @Test
    public void editModeShowsTheDeleteButtonOfARowDrawnDuringTheSwap() throws Exception {
        HomeActivity home = session.openHome();
        ListView list = home.findViewById(R.id.list_address_home);
        // getView is called right after the click, before the swap ends. Its null convertView
        // inflates a fresh row, which must already show the edit-mode state.
        home.findViewById(R.id.layout_edit_address).performClick();
        // a row the list draws before the arrow/delete swap ends, e.g. while scrolling
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Casa", text(row, R.id.lab_address_name));
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_remove_address).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.img_arrow_address_list).getVisibility());
    }

    @Test
    public void cancellingTheDeleteKeepsTheAddress() throws Exception {
        HomeActivity home = session.openHome();
        openDeleteDialogOfFirstRow(home).getView().findViewById(R.id.but_cancel_delete).performClick();
        // Two seconds of looper time let the dialog's dismissal run before the tag lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("confirmDelete"));
        // No request was sent and all 3 rows remain, so cancelling only closes the dialog.
        assertTrue(session.backend.received("/eliminar_direccion").isEmpty());
        assertEquals(3, ((ListView) home.findViewById(R.id.list_address_home)).getAdapter().getCount());
    }

    @Test
    public void loggingOutClearsTheSessionAndRestartsTheApp() throws Exception {
        HomeActivity home = session.openHome();
        SharedPreferences push = home.getSharedPreferences("push_settings", Context.MODE_PRIVATE);
        // Waiting until the push token is stored makes its later absence prove that logout removed
        // it.
        waitFor(() -> push.contains("PUSH_TOKEN"));
        DialogFragment confirm = openLogoutDialog(home);
        assertEquals(home.getString(R.string.msg_logout), text(confirm.getView(), R.id.text_sure_alert));
        confirm.getView().findViewById(R.id.but_confirm_alert).performClick();
        // Confirming finishes Home and restarts at the splash screen.
        assertTrue(home.isFinishing());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(session.settings.contains("User"));
        assertFalse(session.settings.contains("authorization_token"));
        // PREFERENCE_FIRST_RUN is read with a default of true, so false shows that logout wrote
        // the key rather than removing it.
        assertFalse(session.settings.getBoolean("PREFERENCE_FIRST_RUN", true));
        assertFalse(push.contains("PUSH_TOKEN"));
    }

    @Test
    public void answeringNoKeepsTheUserLoggedIn() throws Exception {
        HomeActivity home = session.openHome();
        openLogoutDialog(home).getView().findViewById(R.id.but_cancel_alert).performClick();
        // idle runs the dismissal so the dialog's tag is gone before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());
        // The stored user id 101 survives, so answering no leaves the session untouched.
        assertEquals("101", session.settings.getString("User", ""));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("logout"));
    }

    @Test
    public void aPaidOrderInMyPaymentsOpensItsReceipt() throws Exception {
        HomeActivity home = openHomeWithTwoPayments();
        ListView rows = openMyPayments(home);
        // The list puts the later payment first: the refused one, created a day after the paid
        // one, is row 0, and the paid one is row 1.
        View paid = rows.getAdapter().getView(1, null, rows);
        assertEquals("PAGADA", text(paid, R.id.lab_order_state));
        assertEquals("2024-03-01 12:00:00", text(paid, R.id.lab_order_date));
        rows.performItemClick(paid, 1, 0);
        // The receipt screen gets the uuid and the HTML receipt of the paid payment seeded with n
        // = 1.
        Intent voucher = shadowOf(home).getNextStartedActivity();
        assertEquals(VoucherPayOnline.class.getName(), voucher.getComponent().getClassName());
        assertEquals("uuid-1", voucher.getStringExtra("uuid"));
        assertEquals("<p>Pago 1</p>", voucher.getStringExtra("comprobante_pago"));

        // the refused payment's card brand has no icon; its row, reused for the paid one, shows the VISA icon
        View reused = rows.getAdapter().getView(1, rows.getAdapter().getView(0, null, rows), rows);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.lab_order_card).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.lab_order_card_text).getVisibility());
    }

    @Test
    public void aPaymentNotMadeOpensNoReceipt() throws Exception {
        HomeActivity home = openHomeWithTwoPayments();
        ListView rows = openMyPayments(home);
        // Clicking the refused row at position 0 starts nothing and shows an "error" dialog
        // instead.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        DialogFragment notAvailable = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("error");
        assertEquals(home.getString(R.string.payment_not_available), text(notAvailable.getView(), R.id.text_sure_alert));
    }

    /** Home, where Ana has two online payments, the later one refused, paid with a brand that has no icon. */
    private HomeActivity openHomeWithTwoPayments() throws Exception {
        // n picks the fields. n = 1 gives order 9001, paid, uuid-1, "Pago 1"; n = 2 gives order
        // 9002, refused, a brand without an icon, and a creation time one day later.
        for (int n = 1; n <= 2; n++) {
            session.backend.state().recordPayment(new JSONObject().put("usuario_id", "101").put("ciudad_id", "1")
                    .put("pedido_id", "900" + n).put("estado", n == 1 ? "PAGADA" : "NEGADO").put("marca", n == 1 ? "VISA" : "CODENSA")
                    .put("alias", "************1111").put("creado", "2024-03-0" + n + " 12:00:00").put("total", "27000")
                    .put("uuid", "uuid-" + n).put("comprobante_pago", "<p>Pago " + n + "</p>"));
        }
        // Home opens only after seeding, so its load of the payments sees both records.
        return session.openHome();
    }

    /** Home's menu shows "my payments" once they load; picks it. */
    private static ListView openMyPayments(HomeActivity home) throws Exception {
        // The menu item turns visible only once the payments have loaded, so the test polls for
        // that before picking it.
        waitFor(() -> shadowOf(home).getOptionsMenu().findItem(R.id.action_my_pay).isVisible());
        shadowOf(home).getOptionsMenu().performIdentifierAction(R.id.action_my_pay, 0);
        // idle commits the fragment transaction, so the lookup by tag finds the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment payments = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("OrdersDetail");
        ListView rows = payments.getView().findViewById(R.id.list_orders);
        assertEquals(2, rows.getAdapter().getCount());
        return rows;
    }

    /** Picks "log out" in Home's options menu. */
    private static DialogFragment openLogoutDialog(HomeActivity home) {
        shadowOf(home).getOptionsMenu().performIdentifierAction(R.id.action_logout, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("logout");
    }

    /** Long-presses the first saved address and taps the delete button that slides in. */
    private static RemoveAddressDialog openDeleteDialogOfFirstRow(HomeActivity home) {
        ListView list = home.findViewById(R.id.list_address_home);
        // idle lets the list lay out its children, which getChildAt needs.
        shadowOf(Looper.getMainLooper()).idle();
        // The list starts at the top, so child index 1 matches adapter position 1, the first saved
        // address.
        View row = list.getChildAt(1);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
        // Two seconds of looper time let the delete button finish sliding in; isShown checks that
        // it and its parents are visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(row.findViewById(R.id.layout_remove_address).isShown());
        row.findViewById(R.id.layout_remove_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (RemoveAddressDialog) home.getSupportFragmentManager().findFragmentByTag("confirmDelete");
    }

    /** The visible text fields of the form, in order. */
    private static List<EditText> edits(View view) {
        // The walk is depth first, so fields come in layout order and index 0 is the first field.
        List<EditText> found = new ArrayList<>();
        // Only the field's own visibility is checked, not its parents'.
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) {
            found.add((EditText) view);
        }
        // For a view that is not a ViewGroup the condition fails at once, which ends the
        // recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(edits(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    private static String text(View row, int id) {
        // A missing id makes findViewById return null, and the test then fails with a
        // NullPointerException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
