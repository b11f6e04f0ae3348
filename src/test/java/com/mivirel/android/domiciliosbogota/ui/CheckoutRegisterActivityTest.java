/*
 * Drives the registered-user checkout under Robolectric, from sign-in to a placed order. The
 * @Before step signs a user in against the session's backend and stores the returned identity and
 * a saved home address in the settings. It then refreshes the OAuth token and opens the checkout
 * built from restaurant 11's menu. Each test acts on the checkout's views, waits for asynchronous
 * replies with waitFor, then sends the order and checks both the body posted to /pedido_atomico
 * and the order the backend recorded. The helpers all read the shared checkout field, so
 * openCheckout must run before them, and send must run before sentOrder or placedOrder.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.peru.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J16, J17 and J20 on the registered checkout, against the backend stand-in: Luis, at his saved
 * address, puts one burger of Burger Norte's menu in the cart (whose reply carries his saved cards and
 * Bogotá's bank discounts) and goes on to checkout.
 */
public class CheckoutRegisterActivityTest extends AppTest {
    /**
     * Point of the saved home address; it is stored as the address gps and also used to build the
     * checkout intent, so both refer to the same place.
     */
    private static final String HOME = "4.6560,-74.0560";
    /**
     * The rule supplies the settings and the backend, and JUnit creates it anew for each test
     * instance.
     */
    @Rule
    public final GuestSession session = new GuestSession();
    /**
     * Replaced whenever openCheckout runs, including the reopening in the card-removal test.
     */
    private CheckoutRegisterActivity checkout;

    @Before
    public void signInAsLuis() throws Exception {
        // The password is encrypted with the key in the app's api4.pem asset before login, and the
        // same encrypted string is later saved as PASS_ENCRYPT.
        String password = DeliveryUtils.encryptWithPemKey("clave456", RuntimeEnvironment.getApplication().getAssets().open("api4.pem"));
        // The login reply's data.User object supplies the id, name, email and token copied into
        // the settings below.
        JSONObject luis = session.backend.state().login("luis@example.com", password).getJSONObject("data").getJSONObject("User");
        JSONObject home = new JSONObject().put("id", "503").put("nombre", "Casa").put("direccion", "Calle 72 # 10-34").put("gps", HOME);
        // IS_GUEST false and NEW_ADDRESS false describe a registered user at a saved address;
        // commit writes synchronously, so the values are in place before the token refresh and the
        // activity read them.
        session.settings.edit().putBoolean("IS_GUEST", false).putString("User", luis.getString("id"))
                .putString("nombre", luis.getString("nombre")).putString("email", luis.getString("email"))
                .putString("authorization_token", luis.getString("authorization_token")).putString("PASS_ENCRYPT", password)
                .putBoolean("NEW_ADDRESS", false).putString("DELIVERY_ADDRESS", home.toString()).putString("gps", HOME).commit();
        // Takes the settings just committed, so it has to come after the write above.
        DeliveryUtils.refreshOAuthToken(session.settings);
        // Opening here means every test starts on a loaded checkout.
        openCheckout();
    }

    @Test
    public void couponIsAskedForRefusedAppliedRemovedAndSent() throws Exception {
        EditText code = field(R.id.layout_build_set_coupon, "cupon");
        Button apply = checkout.findViewById(R.id.layout_build_set_coupon).findViewById(R.id.but_build);
        // With the coupon field empty the click only shows the toast, which is checked at once
        // without waiting.
        apply.performClick();
        assertEquals("completa el campo del cup\u00f3n ", ShadowToast.getTextOfLatestToast());

        code.setText("BIENVENIDO10");
        apply.performClick();
        // BIENVENIDO10 is refused with the minimum-order message, and the total stays as it was.
        waitFor(() -> text(R.id.response_coupon).equals("El pedido m\u00ednimo para este cup\u00f3n es 20000"));
        code.setText("BURGER2000");
        apply.performClick();
        // BURGER2000 is accepted: $21.000 minus 2.000 gives $19.000.
        waitFor(() -> text(R.id.total).equals("$19.000"));
        // A second click on the same button with a coupon applied removes it, so the total is back
        // to $21.000 without waiting; the third click applies it again and needs the wait.
        apply.performClick();
        assertEquals("$21.000", text(R.id.total));
        apply.performClick();
        waitFor(() -> text(R.id.total).equals("$19.000"));

        send();
        // Both the request and the stored order are checked: the coupon code travels in the cupon
        // object and the recorded total is 19000.
        assertEquals("BURGER2000", sentOrder().getJSONObject("cupon").getString("codigo"));
        assertEquals(19000, placedOrder().getInt("total"));
    }

    @Test
    public void typedCardsBankCampaignLowersTheTotalAndTravelsWithTheOrder() throws Exception {
        // Online payment shows the saved cards; btn_new_card opens the form for typing a new card.
        payOnline();
        checkout.findViewById(R.id.btn_new_card).performClick();
        assertEquals("$21.000", text(R.id.total));
        EditText number = field(R.id.layout_build_online_pay, "numero_tarjeta");
        // The first number earns the bank campaign: 21000 × 0.85 = 17850, matching the 15%
        // message.
        typeCard(number, "4539771234567806", "$17.850");
        assertEquals("Hemos agregado un descuento del 15% a tu pedido", text(R.id.subtitle_bank_discount));
        // A number without a campaign drops the discount and hides the label; typing the first
        // number again restores both.
        typeCard(number, "5105105105105100", "$21.000");
        assertEquals(View.GONE, checkout.findViewById(R.id.subtitle_bank_discount).getVisibility());
        typeCard(number, "4539771234567806", "$17.850");

        // Expiry and security code complete the card form before sending.
        field(R.id.layout_build_online_pay, "fecha_expira").setText("05/2030");
        field(R.id.layout_build_online_pay, "codigo_seguridad").setText("123");
        send();
        // Campaign 311 is sent in info_pago, and the recorded alias masks all but the last four
        // digits.
        assertEquals(311, sentOrder().getJSONObject("info_pago").getInt("campania_id"));
        assertEquals("************7806", placedOrder().getString("alias"));
        assertEquals(17850, placedOrder().getInt("total"));
    }

    @Test
    public void savedCardsAreListedAndTheCampaignCardPaysWithItsDiscount() throws Exception {
        ViewGroup cards = payOnline();
        // The two saved cards are tagged with their ids, 601 and 602.
        assertEquals(2, cards.getChildCount());
        View andino = cards.findViewWithTag("601");
        View master = cards.findViewWithTag("602");
        assertEquals("************7806", ((TextView) andino.findViewById(R.id.text_card_line1)).getText().toString());
        // Logos are identified through the shadow drawable's source resource id.
        assertEquals(R.drawable.visa, shadowOf(((ImageView) andino.findViewById(R.id.img_card_logo)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.mastercard, shadowOf(((ImageView) master.findViewById(R.id.img_card_logo)).getDrawable()).getCreatedFromResId());
        // Only the card with a campaign shows the discount label.
        assertEquals(View.VISIBLE, andino.findViewById(R.id.credit_card_discount_label).getVisibility());
        assertEquals(View.GONE, master.findViewById(R.id.credit_card_discount_label).getVisibility());
        // Choosing card 602 keeps $21.000; choosing 601 applies the 15% and gives $17.850.
        master.performClick();
        assertEquals("$21.000", text(R.id.total));
        andino.performClick();
        assertEquals("$17.850", text(R.id.total));

        send();
        JSONObject payment = sentOrder().getJSONObject("info_pago");
        // A saved card is sent by its tarjeta_id rather than by its number.
        assertEquals("601", payment.getJSONObject("pago_online").getString("tarjeta_id"));
        assertEquals(311, payment.getInt("campania_id"));
        assertEquals("VISA", placedOrder().getString("marca"));
        assertEquals(17850, placedOrder().getInt("total"));
        assertEquals("************7806", placedOrder().getString("alias"));
    }

    @Test
    public void aSavedCardIsKeptOnCancelAndRemovedOnConfirm() throws Exception {
        ViewGroup cards = payOnline();
        // Edit mode shows a remove control on each card.
        checkout.findViewById(R.id.img_edit_cards).performClick();
        View remove = cards.findViewWithTag("602").findViewById(R.id.layout_remove_card);
        assertEquals(View.VISIBLE, remove.getVisibility());
        // Cancelling keeps both rows and sends no /eliminar_tarjeta request.
        confirmRemoval(remove, R.id.but_cancel_delete);
        assertEquals(2, cards.getChildCount());
        assertTrue(session.backend.received("/eliminar_tarjeta").isEmpty());

        // Confirming removes the row at once; the request is then awaited separately.
        confirmRemoval(remove, R.id.but_confirm_delete);
        assertEquals(1, cards.getChildCount());
        waitFor(() -> !session.backend.received("/eliminar_tarjeta").isEmpty());
        // Reopening rebuilds the checkout from the backend, so finding only card 601 shows the
        // deletion reached the server.
        openCheckout();
        assertEquals("601", payOnline().getChildAt(0).getTag());
        assertEquals(1, ((ViewGroup) checkout.findViewById(R.id.layout_cards_container)).getChildCount());
    }

    /** From Burger Norte's menu, with one burger in the cart, to the checkout it opens. */
    private void openCheckout() throws Exception {
        // The guest test's helper builds the checkout intent from restaurant 11's menu at HOME;
        // setup runs create, start and resume.
        checkout = Robolectric.buildActivity(CheckoutRegisterActivity.class, CheckoutGuestActivityTest.checkoutFromMenu("11", HOME)).setup().get();
        // The phone field appearing is taken as the sign that the checkout finished loading.
        waitFor(() -> field(R.id.layout_additional_data, "celular") != null);
    }

    private ViewGroup payOnline() {
        // radioButtonPago2 selects online payment; idling the main looper runs the posted work
        // that fills the cards container.
        checkout.findViewById(R.id.radioButtonPago2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return checkout.findViewById(R.id.layout_cards_container);
    }

    private void confirmRemoval(View remove, int button) {
        remove.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation dialog is found by its removeCard tag; idling after the click lets the
        // dismissal and the list update happen before any assertion.
        checkout.getSupportFragmentManager().findFragmentByTag("removeCard").getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a card number and leaves the field, which asks the stand-in for the BIN's campaign; waits for the total. */
    private void typeCard(EditText number, String digits, String total) throws InterruptedException {
        // The number is typed with focus on it, then focus moves to the security code, and that
        // loss of focus starts the campaign lookup.
        number.requestFocus();
        number.setText(digits);
        field(R.id.layout_build_online_pay, "codigo_seguridad").requestFocus();
        waitFor(() -> text(R.id.total).equals(total));
    }

    private void send() throws InterruptedException {
        // Fills the phone field before each send.
        field(R.id.layout_additional_data, "celular").setText("3109876543");
        checkout.findViewById(R.id.but_send_order).performClick();
        // The next started activity is the signal that the order was accepted.
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
    }

    private JSONObject sentOrder() throws Exception {
        // Parses the pedido parameter of the first /pedido_atomico request.
        return new JSONObject(session.backend.received("/pedido_atomico").get(0).params.get("pedido"));
    }

    private JSONObject placedOrder() throws Exception {
        // Takes the first entry of the data list the backend returns for lastOrders with these
        // arguments.
        return session.backend.state().lastOrders("102", "1").getJSONArray("data").getJSONObject(0);
    }

    private String text(int id) {
        return ((TextView) checkout.findViewById(id)).getText().toString();
    }

    private EditText field(int layout, String name) {
        // Finds the EditText by its name with the guest test's lookup inside the given layout.
        return (EditText) CheckoutGuestActivityTest.find((ViewGroup) checkout.findViewById(layout), name);
    }
}
