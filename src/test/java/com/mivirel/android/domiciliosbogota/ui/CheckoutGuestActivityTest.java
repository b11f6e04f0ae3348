/*
 * Exercises CheckoutGuestActivity end to end against the backend that a GuestSession starts.
 * openCheckout seeds the "settings" preferences with Burger Norte's four server forms (restaurant
 * 11) and the searched address. It then opens the screen with one 18000 burger plus a 3000 fee and
 * waits until the form fields are built. Tests fill those fields through the field and find
 * helpers, which locate views by the name in the JSONObject each generated view carries as its
 * tag. Results are read back from the requests the backend received, mainly /pedido_atomico, and
 * from the orders it stored. Some tests rebuild the screen, either from the same intent after
 * changing settings or from the intent MenuRestaurantActivity starts.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.models.coupons.DiscountManager;
import com.mivirel.android.domiciliosbogota.ui.dialogs.AlertDeliveryDialog;
import com.mivirel.android.peru.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.card.payment.CardIOActivity;

/**
 * J15, J19, J20 and J21 on the guest checkout, against the backend stand-in: the screen opens with
 * the extras and settings the menu leaves (Burger Norte, one burger, the address the guest searched),
 * and once from that menu itself, with its upselling offer; a pick-up restaurant's menu opens it
 * without the address form; the server's form fields show what the chosen option or box asks for,
 * and the phone's length is checked.
 */
public class CheckoutGuestActivityTest extends AppTest {
    /**
     * Used as the delivery point both in the settings and in the intent; applyCoupon also answers
     * the geolocation step with it, so that step returns where the guest already is.
     */
    private static final String POINT = "4.6765,-74.0482";
    @Rule
    public final GuestSession session = new GuestSession();
    private CheckoutGuestActivity checkout;

    @Before
    public void openCheckout() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Restaurant 11's info as the backend state holds it; its payment, coupon and checkout
        // forms are copied into the settings below.
        JSONObject burgerNorte = session.backend.state().restaurantInfo("11", "", "").getJSONObject("Establecimiento");
        session.settings.edit().putString("gps", POINT)
                .putString("VALUES_FROM_SEARCH", "{\"calle\":\"Calle 93\",\"numero\":\"11-20\"}")
                .putBoolean("pago_casa", true).putBoolean("pago_online", true)
                .putBoolean("couponInHousePayment", true).putBoolean("couponOnlinePayment", true)
                .putString("JSON_CONFIG_RESTAURANT_HOME_PAY", burgerNorte.getJSONArray("formulario_pago_casa").toString())
                .putString("JSON_CONFIG_RESTAURANT_ONLINE_PAY", burgerNorte.getJSONArray("formulario_pago_online").toString())
                .putString("JSON_CONFIG_RESTAURANT_COUPON", burgerNorte.getJSONArray("formulario_cupon").toString())
                .putString("JSON_CONFIG_RESTAURANT_CHECKOUT", burgerNorte.getJSONArray("formulario_checkout").toString())
                .commit();
        JSONObject burger = new JSONObject().put("id", "1001").put("nombre", "Hamburguesa cl\u00e1sica").put("descripcion", "Carne")
                .put("precio", "18000").put("CATEGORY", "Hamburguesas").put("total", 18000.0)
                .put("details", new JSONArray().put(new JSONObject().put("extras", new JSONArray())));
        // The amounts agree with each other: subtotal 18000 plus domicilio 3000 gives the 21000
        // total that the tests expect before any discount.
        Intent intent = new Intent(context, CheckoutGuestActivity.class)
                .putExtra("takeout", false).putExtra("id_establecimiento", "11").putExtra("establecimiento_id", "11")
                .putExtra("destacado", "0").putExtra("Campaigns", "[]").putExtra("DiscountManager", new DiscountManager())
                .putExtra("metodos_de_pago", burgerNorte.getString("metodos_de_pago")).putExtra("subtotal", 18000.0)
                .putExtra("domicilio", 3000.0).putExtra("total", 21000.0).putExtra("nombre_establecimiento", "Burger Norte")
                .putExtra("ITEMS", new JSONArray().put(burger).toString()).putExtra("ITEMS_COUNT", 1)
                .putExtra("funcion_domicilio", burgerNorte.getString("funcion_domicilio")).putExtra("gps", POINT)
                .putExtra("address", "Calle 93 # 11-20").putExtra("categorias", "Hamburguesas");
        checkout = Robolectric.buildActivity(CheckoutGuestActivity.class, intent).setup().get();
        // The server-driven fields appear after setup() returns, so every test waits for the
        // celular field; field() returns null until then.
        waitFor(() -> field(R.id.layout_additional_data, "celular") != null);
    }

    @Test
    public void guestRegistersAndPlacesTheOrderInOneCall() throws Exception {
        fillAccount("nuevo@example.com");
        send();
        // The single /pedido_atomico call both creates the account and places the order; the wait
        // ends when the screen starts its next activity.
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);

        Intent postOrder = shadowOf(checkout).getNextStartedActivity();
        assertEquals(PostOrderActivity.class.getName(), postOrder.getComponent().getClassName());
        JSONObject user = session.backend.state().userByEmail("nuevo@example.com");
        assertEquals("Marta Ruiz", user.getString("nombre"));
        assertEquals(user.getString("id"), session.settings.getString("User", ""));
        assertFalse(session.settings.getBoolean("IS_GUEST", true));
        JSONObject placed = placedOrder();
        assertEquals(placed.getString("numero_orden"), postOrder.getStringExtra("numero_orden"));
        // The sent address joins the searched street and number with a space: Calle 93 and 11-20
        // give Calle 93 11-20, not the # form of the address extra.
        assertEquals("Calle 93 11-20", placed.getString("direccion"));
        assertEquals("Efectivo", placed.getString("forma_pago"));
        assertSessionOpenedAs("nuevo@example.com");
    }

    @Test
    public void missingOrWrongDataSendsNothingAndMarksTheField() throws Exception {
        // With nothing typed, the name field gets the first error; each later step fixes the
        // previous fault and breaks one other thing, so each send stops at exactly that check.
        send();
        assertEquals(checkout.getString(R.string.msg_type_address_data_continue), error(checkout.findViewById(R.id.txt_name)));

        fillAccount("marta@example.com");
        EditText street = field(R.id.layout_address_build_order_guest, "calle");
        // Clearing the street of the seeded address makes the address form fail even though the
        // account is now complete.
        street.setText("");
        send();
        assertEquals(checkout.getString(R.string.msg_validate_input_text), error(street));

        street.setText("Calle 93");
        // marta.example.com has no @, so the email check refuses it.
        fillAccount("marta.example.com");
        send();
        assertEquals(checkout.getString(R.string.msg_invalid_email), error(checkout.findViewById(R.id.txt_email)));

        fillAccount("marta@example.com");
        ((EditText) checkout.findViewById(R.id.txt_confirm_password)).setText("otra");
        send();
        assertEquals(checkout.getString(R.string.msg_password_not_match), error(checkout.findViewById(R.id.txt_password)));

        fillAccount("marta@example.com");
        ((CheckBox) checkout.findViewById(R.id.check_box_terms)).setChecked(false);
        send();
        assertTrue(ShadowToast.showedToast(checkout.getString(R.string.msg_must_accept_terms)));
        // Across all five sends, not one order request reached the backend.
        assertTrue(session.backend.received("/pedido_atomico").isEmpty());
    }

    @Test
    public void changedAddressIsCheckedAgainForFeeAndCoverage() throws Exception {
        fillAccount("marta@example.com");
        EditText street = field(R.id.layout_address_build_order_guest, "calle");
        // A street that differs from the searched one makes the screen geolocate the new address
        // before sending.
        street.setText("Carrera 7");
        send();
        // the geolocation script (a web page that cannot be reached here) finds nothing: the map opens
        checkout.onResultJavaScript("false");
        Intent map = shadowOf(checkout).getNextStartedActivity();
        assertEquals(MapForLocationActivity.class.getName(), map.getComponent().getClassName());
        // the map's pick lies where another branch of the chain delivers, at a higher fee
        String picked = session.backend.state().geocode("4.6200,-74.0690").getJSONArray("results").getJSONObject(0).toString();
        // Hands back the map's pick as a geocoder result under map_result_search.
        shadowOf(checkout).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("map_result_search", picked));
        waitFor(() -> redirect() != null);
        // The redirect dialog carries REDIRECT_TYPE 19 here together with the fee text, while
        // shopId already names restaurant 12.
        assertEquals(19, redirect().getArguments().getInt("REDIRECT_TYPE"));
        assertEquals("El costo del domicilio cambia de $3.000 a $3.500",
                ((TextView) redirect().getView().findViewById(R.id.text_sure_alert)).getText().toString());
        assertEquals("12", checkout.shopId);
        // Cancelling keeps the guest on the screen, so the same activity takes a second address.
        redirect().getView().findViewById(R.id.but_cancel_alert).performClick();

        street.setText("Calle 127");
        send();
        // the script's point: no branch reaches it
        checkout.onResultJavaScript("4.7100,-74.0300");
        waitFor(() -> redirect() != null);
        // With no branch covering the point, the dialog carries REDIRECT_TYPE 17; cancelling it
        // finishes the screen with result code 17 and no order sent.
        assertEquals(17, redirect().getArguments().getInt("REDIRECT_TYPE"));
        redirect().getView().findViewById(R.id.but_cancel_alert).performClick();
        assertEquals(17, shadowOf(checkout).getResultCode());
        assertTrue(checkout.isFinishing());
        assertTrue(session.backend.received("/pedido_atomico").isEmpty());
    }

    @Test
    public void cardIsScannedOrTypedWithThePickedExpiry() throws Exception {
        // radioButtonPago2 picks online payment, which brings up the card form and the but_card_io
        // button.
        checkout.findViewById(R.id.radioButtonPago2).performClick();
        checkout.findViewById(R.id.but_card_io).performClick();
        // the scanner (no camera here) ends as a cancelled scan
        Intent scan = shadowOf(checkout).getNextStartedActivity();
        // CardIOActivity is built from the intent the screen started, and its result code and
        // result intent are handed back to the checkout as the scan's answer.
        CardIOActivity scanner = Robolectric.buildActivity(CardIOActivity.class, scan).create().get();
        shadowOf(checkout).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("Scan was canceled.", ShadowToast.getTextOfLatestToast());

        EditText expiry = field(R.id.layout_build_online_pay, "fecha_expira");
        // An ACTION_UP touch opens the expiry picker dialog, tagged selectdatecc, once the main
        // looper idles.
        expiry.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        View picker = checkout.getSupportFragmentManager().findFragmentByTag("selectdatecc").getView();
        ((DatePicker) picker.findViewById(R.id.date_picker_cc)).updateDate(2030, 4, 1);
        picker.findViewById(R.id.but_confirm_alert).performClick();
        assertEquals("05/2030", expiry.getText().toString());

        fillAccount("marta@example.com");
        EditText number = field(R.id.layout_build_online_pay, "numero_tarjeta");
        number.setText("1234567812345678");
        field(R.id.layout_build_online_pay, "codigo_seguridad").setText("123");
        send();
        // The number is refused with msg_error_f at send time, before any order request.
        assertEquals(checkout.getString(R.string.msg_error_f), error(number));
        assertTrue(session.backend.received("/pedido_atomico").isEmpty());
    }

    @Test
    public void thePickedExpiryReachesTheCardFormOfTheRecreatedScreen() throws Exception {
        // a restaurant paid online only: the card form is built as the screen opens
        session.settings.edit().putBoolean("pago_casa", false).commit();
        ActivityController<CheckoutGuestActivity> controller =
                Robolectric.buildActivity(CheckoutGuestActivity.class, checkout.getIntent()).setup();
        checkout = controller.get();
        field(R.id.layout_build_online_pay, "fecha_expira").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        View picker = checkout.getSupportFragmentManager().findFragmentByTag("selectdatecc").getView();
        ((DatePicker) picker.findViewById(R.id.date_picker_cc)).updateDate(2030, 4, 1);

        // recreate() destroys the activity while the picker is open and builds a new one; the
        // restored dialog's confirm must write into the new screen's expiry field, not the old
        // one's.
        checkout = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The date set before recreation survives in the restored picker, so confirming yields
        // 05/2030.
        checkout.getSupportFragmentManager().findFragmentByTag("selectdatecc").getView().findViewById(R.id.but_confirm_alert).performClick();
        assertEquals("05/2030", field(R.id.layout_build_online_pay, "fecha_expira").getText().toString());
    }

    @Test
    public void cardFieldsHaveAWidthAndTheCardsBankCampaignLowersTheTotalPaidOnline() throws Exception {
        checkout.findViewById(R.id.radioButtonPago2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText number = field(R.id.layout_build_online_pay, "numero_tarjeta");
        // Generated fields must get a positive layout width.
        assertTrue(number.getLayoutParams().width > 0);
        // Banco Andino's BIN gives 15% in Bogotá; the other card has no campaign here
        typeCard(number, "4111111111111111", "$17.850");
        assertEquals("Hemos agregado un descuento del 15% a tu pedido", text(R.id.subtitle_bank_discount));
        // A card with no campaign puts the total back to 21000 and hides the subtitle, so the
        // earlier discount is removed, not kept.
        typeCard(number, "5500000000000004", "$21.000");
        assertEquals(View.GONE, checkout.findViewById(R.id.subtitle_bank_discount).getVisibility());

        fillAccount("marta@example.com");
        field(R.id.layout_build_online_pay, "fecha_expira").setText("05/2030");
        field(R.id.layout_build_online_pay, "codigo_seguridad").setText("123");
        send();
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        JSONObject paid = sentOrder().getJSONObject("info_pago").getJSONObject("pago_online");
        // The card sent is the last one typed, not the one with the campaign.
        assertEquals("5500000000000004", paid.getString("numero_tarjeta"));
        assertEquals("Tarjeta Cr\u00e9dito", placedOrder().getString("forma_pago"));
    }

    @Test
    public void couponIsAskedForRefusedWithTheServersReasonOrAppliedAndSent() throws Exception {
        EditText code = field(R.id.layout_build_set_coupon, "cupon");
        assertTrue(code.getLayoutParams().width > 0);
        Button apply = checkout.findViewById(R.id.layout_build_set_coupon).findViewById(R.id.but_build);
        // Clicking apply with an empty code only shows a toast.
        apply.performClick();
        assertEquals("completa el campo del cup\u00f3n ", ShadowToast.getTextOfLatestToast());

        code.setText("BIENVENIDO10");
        // The backend refuses BIENVENIDO10, and its reason shows under the field while the total
        // stays at 21000.
        applyCoupon(apply);
        waitFor(() -> text(R.id.response_coupon).equals("El pedido m\u00ednimo para este cup\u00f3n es 20000"));
        assertEquals("$21.000", text(R.id.total));

        code.setText("BURGER2000");
        applyCoupon(apply);
        // BURGER2000 takes 2000 off: 21000 - 2000 = 19000, which is also the total the stored
        // order carries.
        waitFor(() -> text(R.id.total).equals("$19.000"));
        fillAccount("marta@example.com");
        send();
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        assertEquals("BURGER2000", sentOrder().getJSONObject("cupon").getString("codigo"));
        assertEquals(19000, placedOrder().getInt("total"));
    }

    @Test
    public void cashBelowTheTotalIsRefusedAndEnoughCashIsSent() throws Exception {
        fillAccount("marta@example.com");
        // The cash field asks which note the guest pays with; 20000 is below the 21000 total and
        // is refused, while 50000 covers it and is sent unchanged as billete.
        EditText cash = field(R.id.layout_pay_home, "billete");
        cash.setText("20000");
        send();
        assertEquals(checkout.getString(R.string.msg_cash_not_enough), error(cash));
        assertTrue(session.backend.received("/pedido_atomico").isEmpty());

        cash.setText("50000");
        send();
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        assertEquals("50000", sentOrder().getJSONObject("info_pago").getJSONObject("pago_casa").getString("billete"));
    }

    @Test
    public void pickUpRestaurantsCheckoutAsksNoAddressAndPlacesAPickUpOrder() throws Exception {
        // Restaurant 14's menu, with its first product in the cart, supplies the intent; that
        // checkout hides the address form and shows txt_food_truck.
        checkout = Robolectric.buildActivity(CheckoutGuestActivity.class, checkoutFromMenu("14", POINT)).setup().get();
        waitFor(() -> field(R.id.layout_additional_data, "celular") != null);
        assertEquals(View.GONE, checkout.findViewById(R.id.layout_components_how_to_save).getVisibility());
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.txt_food_truck).getVisibility());
        assertNull(field(R.id.layout_address_build_order_guest, "calle"));
        // one margarita and no delivery fee
        assertEquals("$32.000", text(checkout.getWindow().getDecorView(), R.id.total));

        fillAccount("marta@example.com");
        send();
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        // para_llevar travels both as its own request parameter and in the stored order, whose
        // address is empty.
        assertEquals("true", session.backend.received("/pedido_atomico").get(0).params.get("para_llevar"));
        assertTrue(placedOrder().getBoolean("para_llevar"));
        assertEquals("", placedOrder().getString("direccion"));
        assertEquals(32000, placedOrder().getInt("total"));
    }

    @Test
    public void formFieldsFollowTheChosenOptionAndTheBoxAndThePhoneHasItsLength() throws Exception {
        // cash asks what the guest pays with, the card terminal does not; the invoice box reveals the NIT; the CVV is masked
        EditText cash = field(R.id.layout_pay_home, "billete");
        // The cash field is visible while cash is the chosen method; selecting the card terminal
        // at position 0 hides it once the looper has run the spinner's callback.
        assertTrue(cash.isShown());
        ((Spinner) find(checkout.findViewById(R.id.layout_pay_home), "forma_pago")).setSelection(0); // Dat\u00e1fono, sorted first
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cash.isShown());
        EditText nit = field(R.id.layout_additional_data, "nit");
        assertFalse(nit.isShown());
        // Clicking the factura box, found by its form name, shows the nit field.
        find(checkout.findViewById(R.id.layout_additional_data), "factura").performClick();
        assertTrue(nit.isShown());
        checkout.findViewById(R.id.radioButtonPago2).performClick();
        // The CVV field combines the number class with the password variation, so its digits are
        // masked.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                field(R.id.layout_build_online_pay, "codigo_seguridad").getInputType());
        // Switching back to home payment before sending keeps the terminal chosen in the spinner,
        // which the stored order shows.
        checkout.findViewById(R.id.radioButtonPago1).performClick();

        fillAccount("marta@example.com");
        EditText phone = field(R.id.layout_additional_data, "celular");
        // Five digits fall outside the 7 to 10 range given to msg_error_b, so nothing is sent; ten
        // digits then pass.
        phone.setText("31576");
        nit.setText("900123456");
        send();
        assertEquals(checkout.getString(R.string.msg_error_b, 7, 10), error(phone));
        assertTrue(session.backend.received("/pedido_atomico").isEmpty());
        phone.setText("3157654321");
        send();
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        // The phone and the NIT travel in the Recibe block of info_usuario.
        JSONObject receiver = sentOrder().getJSONObject("info_usuario").getJSONObject("Recibe");
        assertEquals("3157654321", receiver.getString("celular"));
        assertEquals("900123456", receiver.getString("nit"));
        assertEquals("Dat\u00e1fono", placedOrder().getString("forma_pago"));
    }

    @Test
    public void sendThatFailsBeforeTheServerClosesItsDialogAndTheOrderCanBeSentAgain() throws Exception {
        // a city whose config has no estructura_geolocalizacion: the changed address cannot be geocoded
        JSONObject city = new JSONObject(session.settings.getString("JSON_INIT_CONFIG_CITY", ""));
        // Without estructura_geolocalizacion, the screen cannot geolocate the changed street; it
        // shows msg_error_loading_delivery and closes its progress dialog.
        city.remove("estructura_geolocalizacion");
        session.settings.edit().putString("JSON_INIT_CONFIG_CITY", city.toString()).commit();
        fillAccount("marta@example.com");
        field(R.id.layout_address_build_order_guest, "calle").setText("Carrera 7");
        send();
        assertTrue(ShadowToast.showedToast(checkout.getString(R.string.msg_error_loading_delivery)));
        assertFalse(checkout.progressDialog.isShowing());

        // a restaurant whose cash form asks nothing but the bill: a cash order cannot be built, a card order can
        session.settings.edit().putString("JSON_CONFIG_RESTAURANT_HOME_PAY", new JSONArray()
                .put(session.backend.state().restaurantInfo("11", "", "").getJSONObject("Establecimiento")
                        .getJSONArray("formulario_pago_casa").getJSONObject(1)).toString()).commit();
        // Rebuilt from the same intent so that the trimmed cash form is read at creation.
        checkout = Robolectric.buildActivity(CheckoutGuestActivity.class, checkout.getIntent()).setup().get();
        waitFor(() -> field(R.id.layout_additional_data, "celular") != null);
        fillAccount("marta@example.com");
        send();
        // The cash order stops before any request and leaves no dialog open; the card order after
        // it goes through on the same screen.
        assertFalse(checkout.progressDialog.isShowing());
        assertTrue(session.backend.received("/pedido_atomico").isEmpty());
        checkout.findViewById(R.id.radioButtonPago2).performClick();
        field(R.id.layout_build_online_pay, "numero_tarjeta").setText("5500000000000004");
        field(R.id.layout_build_online_pay, "fecha_expira").setText("05/2030");
        field(R.id.layout_build_online_pay, "codigo_seguridad").setText("123");
        send();
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        assertEquals("Tarjeta Cr\u00e9dito", placedOrder().getString("forma_pago"));
    }

    @Test
    public void hiddenFieldThatOpensTheRestaurantsFormTravelsWithTheOrder() throws Exception {
        // A hidden field named origen with value app is put first in the checkout form, ahead of
        // the seeded fields.
        JSONArray form = new JSONArray().put(new JSONObject().put("id", "origen").put("name", "origen")
                .put("type", "hidden").put("value", "app"));
        JSONArray seedForm = new JSONArray(session.settings.getString("JSON_CONFIG_RESTAURANT_CHECKOUT", ""));
        for (int i = 0; i < seedForm.length(); i++) form.put(seedForm.get(i));
        session.settings.edit().putString("JSON_CONFIG_RESTAURANT_CHECKOUT", form.toString()).commit();
        // Rebuilt so the screen builds its form from the changed settings.
        checkout = Robolectric.buildActivity(CheckoutGuestActivity.class, checkout.getIntent()).setup().get();
        waitFor(() -> field(R.id.layout_additional_data, "celular") != null);
        fillAccount("marta@example.com");
        send();
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        // The hidden field's value reaches Recibe along with the visible fields.
        assertEquals("app", sentOrder().getJSONObject("info_usuario").getJSONObject("Recibe").getString("origen"));
    }

    @Test
    public void loginInCheckoutRefusesAWrongPasswordAndGoesOnAsTheUser() throws Exception {
        // but_login opens the login dialog, tagged login, once the looper idles.
        checkout.findViewById(R.id.but_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View login = checkout.getSupportFragmentManager().findFragmentByTag("login").getView();
        ((EditText) login.findViewById(R.id.txt_username)).setText("ana@example.com");
        ((EditText) login.findViewById(R.id.txt_password)).setText("otra");
        login.findViewById(R.id.but_account_login).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(checkout.getString(R.string.msg_ivalid_data_login), ShadowToast.getTextOfLatestToast());
        // A refused login leaves the guest state untouched.
        assertTrue(session.settings.getBoolean("IS_GUEST", true));

        ((EditText) login.findViewById(R.id.txt_password)).setText("secreto123");
        login.findViewById(R.id.but_account_login).performClick();
        waitFor(checkout::isFinishing);
        // A good login ends the checkout with result code 6 and a result intent for
        // CheckoutRegisterActivity, flagged CAME_FROM_LOGIN and carrying the restaurant id.
        assertEquals(6, shadowOf(checkout).getResultCode());
        Intent next = shadowOf(checkout).getResultIntent();
        assertEquals(CheckoutRegisterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("CAME_FROM_LOGIN", false));
        assertEquals("11", next.getStringExtra("establecimiento_id"));
        // Ana's stored id 101 becomes the User setting.
        assertEquals("101", session.settings.getString("User", ""));
        assertFalse(session.settings.getBoolean("IS_GUEST", true));
        assertSessionOpenedAs("ana@example.com");
    }

    @Test
    public void menuOfferAddsItsProductUntilUsedUpAndTheOrderCarriesIt() throws Exception {
        // Starts from the menu itself so that the cart's upselling offer is shown.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuRestaurantActivity.class)
                .putExtra("restaurant_id", "11").putExtra("gps", POINT).putExtra("address", "Calle 93 # 11-20");
        MenuRestaurantActivity menu = Robolectric.buildActivity(MenuRestaurantActivity.class, intent).setup().get();
        ExpandableListView products = menu.findViewById(R.id.list_menu);
        waitFor(() -> products.getExpandableListAdapter() != null);
        // the 2x1 burger (after the category's own products) to the cart, which opens with the offer
        View twoForOne = products.getExpandableListAdapter().getChildView(0, 2, false, null, products);
        assertEquals("Hamburguesa cl\u00e1sica 2x1", text(twoForOne, R.id.lab_product_name));
        // Adding the 2x1 and then opening the cart brings up the offer list.
        twoForOne.findViewById(R.id.but_plus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewById(R.id.layout_cart).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView offer = menu.findViewById(R.id.list_upselling);
        // getChildAt reads the laid-out rows: 0 is the fries and 1 is the shake.
        View fries = offer.getChildAt(0);
        View shake = offer.getChildAt(1);
        assertEquals("Papas a la francesa $5.000", text(fries, R.id.upselling_name) + " " + text(fries, R.id.upselling_price));
        assertEquals("Malteada de vainilla $8.000", text(shake, R.id.upselling_name) + " " + text(shake, R.id.upselling_price));
        // Both offer images have been fetched from the backend before the test goes on.
        waitFor(() -> !session.backend.received("/img/u1101.png").isEmpty() && !session.backend.received("/img/u1102.png").isEmpty());

        // the fries (cantidad 1) go to the cart and slide out of the offer
        fries.findViewById(R.id.upselling_add).performClick();
        // The cart now holds the 2x1 and the fries, 2 items, and 23000 - 5000 leaves 18000 for the
        // 2x1.
        assertEquals("2", text(menu.getWindow().getDecorView(), R.id.lab_cart_count));
        assertEquals("$23.000", text(menu.getWindow().getDecorView(), R.id.lab_cart_total));
        // The fries row slides out; 400 ms of simulated time lets that finish before the adapter
        // is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, offer.getAdapter().getCount());

        // A second click on the open cart starts the checkout, whose intent builds the screen
        // under test.
        menu.findViewById(R.id.layout_cart).performClick();
        checkout = Robolectric.buildActivity(CheckoutGuestActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        waitFor(() -> field(R.id.layout_additional_data, "celular") != null);
        fillAccount("marta@example.com");
        send();
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        JSONArray items = placedOrder().getJSONArray("items");
        // The order lists the 2x1 (id 1004) first and then the fries (id 1101), in the order they
        // were added.
        assertEquals("1004", items.getJSONObject(0).getString("id"));
        assertEquals("1101", items.getJSONObject(1).getString("id"));
    }

    /** The signed session is opened again as the stored user, with the verifier the chat sends. */
    private void assertSessionOpenedAs(String email) throws Exception {
        String token = session.backend.state().userByEmail(email).getString("authorization_token");
        // Two token requests must have reached the backend; index 1, the second, carries the
        // user's authorization_token as oauth_verifier, and the same token is kept in the
        // settings.
        waitFor(() -> session.backend.received("/oauth/access_token").size() == 2);
        assertEquals(token, session.backend.received("/oauth/access_token").get(1).params.get("oauth_verifier"));
        assertEquals(token, session.settings.getString("oauth_verifier", ""));
    }

    private AlertDeliveryDialog redirect() {
        // Idles the main looper so that a pending dialog transaction commits; returns null while
        // no dialog tagged redirect is shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDeliveryDialog) checkout.getSupportFragmentManager().findFragmentByTag("redirect");
    }

    /** Types a card number and leaves the field, which asks the stand-in for the BIN's campaign; waits for the total. */
    private void typeCard(EditText number, String digits, String total) throws InterruptedException {
        number.requestFocus();
        number.setText(digits);
        // Moving focus to the CVV field is what takes it off the number field.
        field(R.id.layout_build_online_pay, "codigo_seguridad").requestFocus();
        waitFor(() -> text(R.id.total).equals(total));
    }

    /** The coupon's button checks the address again (the geolocation page answers the same point) and asks the stand-in. */
    private void applyCoupon(Button apply) {
        apply.performClick();
        checkout.onResultJavaScript(POINT);
    }

    private JSONObject sentOrder() throws Exception {
        // Parses the pedido parameter of the first /pedido_atomico request; get(0) throws when no
        // order was sent, so callers wait for the next activity first.
        return new JSONObject(session.backend.received("/pedido_atomico").get(0).params.get("pedido"));
    }

    /** The last order the stand-in stored for the user the checkout signed in. */
    private JSONObject placedOrder() throws Exception {
        // Reads the first entry of the data array the backend returns for that user's last orders.
        return session.backend.state().lastOrders(session.settings.getString("User", ""), "1").getJSONArray("data").getJSONObject(0);
    }

    private String text(int id) {
        return ((TextView) checkout.findViewById(id)).getText().toString();
    }

    /** The checkout intent that the restaurant's menu starts with its first product in the cart. */
    static Intent checkoutFromMenu(String restaurantId, String gps) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuRestaurantActivity.class)
                .putExtra("restaurant_id", restaurantId).putExtra("gps", gps).putExtra("destacado", "0");
        MenuRestaurantActivity menu = Robolectric.buildActivity(MenuRestaurantActivity.class, intent).setup().get();
        ExpandableListView list = menu.findViewById(R.id.list_menu);
        waitFor(() -> list.getExpandableListAdapter() != null);
        // Adds the first product of the first category.
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.but_plus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first cart click opens the cart and the second starts the checkout, whose intent is
        // returned without being run.
        menu.findViewById(R.id.layout_cart).performClick();
        menu.findViewById(R.id.layout_cart).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Fills every account field validly, sets a ten-digit phone and accepts the terms, so a test
     * can then break exactly one of them.
     */
    private void fillAccount(String email) {
        ((EditText) checkout.findViewById(R.id.txt_name)).setText("Marta");
        ((EditText) checkout.findViewById(R.id.txt_lastname)).setText("Ruiz");
        ((EditText) checkout.findViewById(R.id.txt_email)).setText(email);
        ((EditText) checkout.findViewById(R.id.txt_password)).setText("clave789");
        ((EditText) checkout.findViewById(R.id.txt_confirm_password)).setText("clave789");
        field(R.id.layout_additional_data, "celular").setText("3157654321");
        ((CheckBox) checkout.findViewById(R.id.check_box_terms)).setChecked(true);
    }

    private void send() {
        // Idling after the click runs the checks and shows errors, toasts or dialogs before the
        // test reads them; answers from the network still need waitFor.
        checkout.findViewById(R.id.but_send_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String error(View field) {
        CharSequence error = ((EditText) field).getError();
        // Gives null when the field carries no error.
        return error == null ? null : error.toString();
    }

    /** The field the screen built at run time from the server's form, by its name. */
    private EditText field(int layout, String name) {
        return (EditText) find(checkout.findViewById(layout), name);
    }

    /**
     * Searches depth-first over the children in order: a child whose tag is a JSONObject with a
     * matching name wins, otherwise its own subtree is searched; null when nothing matches.
     */
    static View find(ViewGroup group, String name) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getTag() instanceof JSONObject
                    && name.equals(((JSONObject) child.getTag()).optString("name"))) return child;
            View inside = child instanceof ViewGroup ? find((ViewGroup) child, name) : null;
            if (inside != null) return inside;
        }
        return null;
    }
}
