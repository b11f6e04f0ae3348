/*
 * Collects a logged-in user's checkout form and sends the order in one pedido_atomico call through
 * OrderSubmitTask, then opens PostOrderActivity with the built order. The form is built after
 * layout from JSON kept in the settings: the payment choice from the pago_online and pago_casa
 * flags, address fields from the city's estructura_direccion, and the restaurant's extra checkout
 * fields. A send click passes a busy guard, a network check and field validation. A typed address
 * that no longer matches the last search is first geocoded again and its coverage checked before
 * the order goes out. Server answers come back to onDataChanged, keyed by operation name.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.model.CartStore;
import com.mivirel.android.domiciliosbogota.models.coupons.DiscountManager;
import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.tasks.CardDeleteTask;
import com.mivirel.android.domiciliosbogota.tasks.CoverageCheckTask;
import com.mivirel.android.domiciliosbogota.tasks.OrderSubmitTask;
import com.mivirel.android.domiciliosbogota.ui.dialogs.RemoveCardDialog;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.domiciliosbogota.util.NetworkUtils;
import com.mivirel.android.peru.R;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout of a logged-in user: the profile comes from the settings, the address is the saved one
 * chosen before the list (DELIVERY_ADDRESS with NEW_ADDRESS false) or typed here, and online payment
 * can use a saved card. Started by the menu, or by the menu after the guest checkout returned
 * result 6 with this intent (same extras plus CAME_FROM_LOGIN).
 */
public class CheckoutRegisterActivity extends AbstractLoginActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Non-null only when the settings hold NEW_ADDRESS false and a DELIVERY_ADDRESS that parses;
     * in that case the address form is never built and typedAddress() is false.
     */
    private JSONObject savedAddress;
    /**
     * userInfo through deliveryData are filled by submitOrder and read again by onOrderResult,
     * which puts them all into the extras of PostOrderActivity; they always hold the last
     * submitted order.
     */
    private JSONObject userInfo;
    private JSONObject orderData;
    private JSONObject establishmentInfo;
    private JSONObject addressData;
    private JSONObject userData;
    private JSONObject deliveryData;
    /**
     * Id of the chosen saved card, or "" when a new card is typed; while the saved-card list is
     * shown, an empty id makes areFieldsValid fail.
     */
    private String selectedCardId = "";
    private boolean takeout = false;
    /**
     * Set by a send click and cleared on each early exit, on the order and coverage answers, in
     * openMap and on any activity result, so a second tap while a request is pending does nothing.
     */
    private boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_register);

        // A missing extras bundle becomes an empty one, so every later read falls back to its
        // default (false, 0.0, null or the given string).
        extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        takeout = extras.getBoolean("takeout");
        shopId = extras.getString("id_establecimiento", "");
        campaignManager = (DiscountManager) extras.getSerializable("DiscountManager");
        try {
            // Amounts are formatted with the city config's Currency object; a missing or
            // unparsable config leaves an empty object.
            currency = new JSONObject(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", "")).getJSONObject("Currency");
        } catch (JSONException e) {
            currency = new JSONObject();
        }
        // A saved address chosen on Home is used as it is; a new address is typed (or restored from
        // the search) in the address form.
        if (!settingsPreferences.getBoolean("NEW_ADDRESS", true)) {
            try {
                savedAddress = new JSONObject(settingsPreferences.getString("DELIVERY_ADDRESS", ""));
            } catch (JSONException e) {
                // An unparsable saved address counts as none, so the address is typed in the form
                // instead.
                savedAddress = null;
            }
        }
        ((TextView) findViewById(R.id.lab_user_name)).setText(settingsPreferences.getString("nombre", ""));
        ((TextView) findViewById(R.id.lab_user_email)).setText(settingsPreferences.getString("email", ""));
        settings = settingsPreferences;
        totalView = (TextView) findViewById(R.id.total);
        subtotalView = (TextView) findViewById(R.id.subtotal);
        discountView = (TextView) findViewById(R.id.discount);
        subtotalLayout = findViewById(R.id.ln_subtotal);
        discountLayout = findViewById(R.id.ln_discount);
        // The total also goes to AppConfig as a string, e.g. 25000.0 becomes "25000.0".
        totalAmount = extras.getDouble("total");
        totalView.setText(DeliveryUtils.formatMoney(totalAmount, currency));
        AppConfig.setOrderTotal("" + extras.getDouble("total"));

        findViewById(R.id.but_send_order).setOnClickListener(this);
        findViewById(R.id.radioButtonPago1).setOnClickListener(this);
        findViewById(R.id.radioButtonPago2).setOnClickListener(this);
        findViewById(R.id.but_card_io).setOnClickListener(this);
        // The forms take their widths from the laid out containers, so they are built after layout.
        findViewById(R.id.scroll_checkout_register).post(new Runnable() {
            @Override
            public void run() {
                loadCheckoutConfig();
            }
        });
    }

    @Override
    protected ScreenName getScreenName() {
        return ScreenName.checkout;
    }

    /**
     * With both payment flags set, the radio group is shown and cash payment starts active; with
     * one flag only that form is used; with neither, no payment form is activated. A JSON failure,
     * such as a missing city config when the address must be typed, shows an error and closes the
     * screen.
     */
    private void loadCheckoutConfig() {
        try {
            View payLayout = findViewById(R.id.layout_build_order_register);
            if (settingsPreferences.getBoolean("pago_online", false) && settingsPreferences.getBoolean("pago_casa", false)) {
                findViewById(R.id.rgpay).setVisibility(View.VISIBLE);
                activatePayHome(payLayout);
            } else if (settingsPreferences.getBoolean("pago_online", false)) {
                activatePayOnline(payLayout);
            } else if (settingsPreferences.getBoolean("pago_casa", false)) {
                activatePayHome(payLayout);
            }
            if (takeout) {
                findViewById(R.id.txt_food_truck).setVisibility(View.VISIBLE);
            } else if (savedAddress != null) {
                ((TextView) findViewById(R.id.lab_saved_address)).setText(savedAddress.optString("direccion"));
                findViewById(R.id.lab_saved_address).setVisibility(View.VISIBLE);
            } else {
                JSONObject city = new JSONObject(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", ""));
                buildInputFields(city.getJSONArray("estructura_direccion"), getAddressLayout(), "checkout");
                // The typed fields are refilled from the last address search, so they match it
                // until the user edits them.
                restoreSearchValues(getAddressLayout());
                findViewById(R.id.txt_addres_name).setVisibility(View.VISIBLE);
            }
            buildInputFields(new JSONArray(settingsPreferences.getString("JSON_CONFIG_RESTAURANT_CHECKOUT", "[]")),
                    (LinearLayout) findViewById(R.id.layout_additional_data), "checkout");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.msg_error_loading_delivery, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private LinearLayout getAddressLayout() {
        return (LinearLayout) findViewById(R.id.layout_address_build_order_register);
    }

    /**
     * True when the address comes from the form; it decides both whether the address fields are
     * validated and whether a send click geocodes again.
     */
    private boolean typedAddress() {
        return !takeout && savedAddress == null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.but_send_order:
                onSendOrderClicked();
                break;
            case R.id.radioButtonPago1:
                activatePayHome(findViewById(R.id.layout_build_order_register));
                resetCardSelection();
                break;
            case R.id.radioButtonPago2:
                activatePayOnline(findViewById(R.id.layout_build_order_register));
                break;
            case R.id.but_card_io:
                startCardScanner();
                break;
            // Switching to a new card hides the saved-card list, shows the card form and the
            // scanner button.
            case R.id.btn_new_card:
                // A new card is typed in the card form instead of choosing a saved one.
                selectedCardId = "";
                resetCardSelection();
                findViewById(R.id.layout_build_cards).setVisibility(View.GONE);
                findViewById(R.id.layout_build_online_pay).setVisibility(View.VISIBLE);
                findViewById(R.id.but_card_io).setVisibility(View.VISIBLE);
                break;
            case R.id.img_edit_cards:
                toggleRemoveButtons();
                break;
            default:
                // A saved-card row (its tag is the card id) or its remove button.
                if (v.getId() == R.id.layout_remove_card) {
                    // The remove button sits inside a card row, so its parent carries the card-id
                    // tag that onLongClick looks up.
                    onLongClick((View) v.getParent());
                } else if (v.getTag() instanceof String) {
                    selectCard(v);
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The row's tag is looked up among AppConfig's cards by id; an unknown id returns false
        // and opens no dialog, else RemoveCardDialog gets the card's id, alias and marca.
        JSONObject card = AppConfig.getCardsById().get((String) v.getTag());
        if (card == null) return false;
        RemoveCardDialog dialog = new RemoveCardDialog();
        Bundle args = new Bundle();
        args.putString("id", card.optString("id"));
        args.putString("alias", card.optString("alias"));
        args.putString("marca", card.optString("marca"));
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "removeCard");
        return true;
    }

    private void selectCard(View row) {
        // Only the tapped row ends up selected; every other row in the container is unselected.
        ViewGroup container = (ViewGroup) findViewById(R.id.layout_cards_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setSelected(container.getChildAt(i) == row);
        }
        selectedCardId = (String) row.getTag();
        findViewById(R.id.layout_build_online_pay).setVisibility(View.GONE);
        // The card's bank campaign, when the restaurant takes it, is applied as a typed card's is.
        campaignManager.setSelectedCampaign(campaignManager.findCampaignById(selectedCardId));
        onValidationFinished();
    }

    private void toggleRemoveButtons() {
        ViewGroup container = (ViewGroup) findViewById(R.id.layout_cards_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View remove = container.getChildAt(i).findViewById(R.id.layout_remove_card);
            // INVISIBLE rather than GONE keeps the rows' layout from shifting; each remove button
            // routes its clicks back to onClick.
            remove.setVisibility(remove.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            remove.setOnClickListener(this);
        }
    }

    /**
     * Called by RemoveCardDialog once the user confirms: the card is removed at the server, leaves
     * the saved cards and its row goes away.
     */
    public void deleteCard(String cardId, String cardAlias) {
        // The local card list and the row change at once, without waiting for the answer of
        // CardDeleteTask.
        Logger.debug("LOG DELIVERY", "delete card " + cardAlias);
        AsyncTaskInstrumentation.execute(new CardDeleteTask(this), cardId, settingsPreferences.getString("User", ""));
        AppConfig.getCardsById().remove(cardId);
        ViewGroup container = (ViewGroup) findViewById(R.id.layout_cards_container);
        View row = container.findViewWithTag(cardId);
        if (row != null) container.removeView(row);
        // Deleting the selected card clears the selection, so submitOrder cannot send a removed
        // card's id.
        if (cardId.equals(selectedCardId)) {
            selectedCardId = "";
            resetCardSelection();
        }
    }

    private void onSendOrderClicked() {
        // With busy already set, the tap is ignored; when validateForm succeeds, busy stays set
        // until the order answer arrives.
        if (busy) return;
        busy = true;
        if (!NetworkUtils.isOnline(this)) {
            Toast.makeText(this, R.string.msg_network_need, Toast.LENGTH_SHORT).show();
            busy = false;
        } else if (typedAddress() && !valuesMatchSearch(getAddressLayout())) {
            // The typed address differs from the last geocoded one: geocode it again first; the
            // result comes back through handleGpsResult or openMap.
            if (areFieldsValid()) {
                checkGPSAgain(getAddressLayout());
            } else {
                Toast.makeText(this, R.string.msg_validate_data, Toast.LENGTH_SHORT).show();
                busy = false;
            }
        } else if (!validateForm(null)) {
            Toast.makeText(this, R.string.msg_validate_data, Toast.LENGTH_SHORT).show();
            busy = false;
        }
    }

    /**
     * The non-short-circuit & makes every group validate, so all its errors show at once and not
     * only the first.
     */
    private boolean areFieldsValid() {
        ViewGroup payLayout = (ViewGroup) findViewById(R.id.layout_build_order_register);
        boolean valid = validateGroup(payLayout, "checkout") & validateChildren(payLayout, "checkout");
        ViewGroup additional = (ViewGroup) findViewById(R.id.layout_additional_data);
        valid = validateGroup(additional, "checkout") & validateChildren(additional, "checkout") & valid;
        if (typedAddress()) {
            valid = validateGroup(getAddressLayout(), "checkout") & validateChildren(getAddressLayout(), "checkout") & valid;
        }
        // An online payment with the saved-card list on screen needs a chosen card.
        if (findViewById(R.id.layout_pay_online).isShown() && findViewById(R.id.layout_build_cards).isShown() && selectedCardId.isEmpty()) {
            valid = false;
        }
        // The cash-payment check runs only when everything else passed, since && stops at a false
        // valid.
        return valid && validateCashPayment(payLayout, extras);
    }

    /**
     * Validates the form and, when it is complete, sends the order; the base calls it again with
     * null once an address change passed the coverage and fee checks.
     */
    public boolean validateForm(View view) {
        if (!areFieldsValid()) {
            return false;
        }
        progressDialog.setMessage(getString(R.string.msg_doing_atomic_delivery));
        // The dialog is shown only when not already showing, so a repeated call does not show it
        // twice.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        submitOrder();
        return true;
    }

    /**
     * The typed address could not be geocoded: the user points it on the map (result 16).
     */
    public void openMap() {
        // The geocoding step is over, so the send button works again; the map's answer comes to
        // onActivityResult under request 16.
        busy = false;
        startActivityForResult(new Intent(this, MapForLocationActivity.class), 16);
    }

    /**
     * The typed address was geocoded to latLng: it becomes the order's point, and its coverage by
     * this restaurant is checked (validar_cobertura).
     */
    public void handleGpsResult(String latLng) {
        Logger.debug("LOG DELIVERY", "locationGPS again! " + latLng);
        saveGps(latLng);
        // With NEW_ADDRESS true, a later onCreate builds the address form instead of reading
        // DELIVERY_ADDRESS.
        settingsPreferences.edit().putBoolean("NEW_ADDRESS", true).commit();
        CoverageCheckTask task = new CoverageCheckTask(this);
        // Params are shop id, city id and point; the answer returns to onDataChanged as
        // validar_cobertura.
        AsyncTaskInstrumentation.execute(task, shopId, settingsPreferences.getString("CITY_ID", ""), latLng);
    }

    /**
     * Builds, in order, the receiver info, the payment choice, the establishment with its
     * products, the order summary, the address, the user and the delivery JSON, stores them in
     * CartStore and starts OrderSubmitTask. A JSONException stops before the request, hides the
     * progress dialog and releases busy.
     */
    private void submitOrder() {
        try {
            String name = settingsPreferences.getString("nombre", "");
            userInfo = DeliveryUtils.buildOrderJson(name, (LinearLayout) findViewById(R.id.layout_additional_data),
                    pushPreferences.getString("PUSH_TOKEN", ""), "", "", null, takeout);
            JSONObject paySelected = new JSONObject();
            if (findViewById(R.id.layout_pay_online).isShown()) {
                JSONObject value = DeliveryUtils.collectFormValues((LinearLayout) findViewById(R.id.layout_build_online_pay), new JSONObject(), false);
                // A chosen saved card replaces the typed card values with only its id, e.g.
                // {"tarjeta_id":"42"}.
                if (!selectedCardId.isEmpty()) value = new JSONObject().put("tarjeta_id", selectedCardId);
                addPaymentDefaults(userInfo.getJSONObject("Recibe"), value);
                // Only the first discount of the selected campaign is sent, and only when it has
                // at least one.
                if (campaignManager.getSelectedCampaign() != null && campaignManager.getSelectedCampaign().getDiscounts().size() > 0)
                    paySelected.put("campania_id", campaignManager.getSelectedCampaign().getDiscounts().get(0).getDiscountId());
                // The installments count is sent only while its spinner is on screen.
                if (findViewById(R.id.num_cuotas).isShown())
                    value.put("numero_cuotas", (String) ((Spinner) findViewById(R.id.num_cuotas)).getSelectedItem());
                paySelected.put("pago_online", value);
            } else {
                JSONObject value = DeliveryUtils.collectFormValues((LinearLayout) findViewById(R.id.layout_pay_home), new JSONObject(), false);
                paySelected.put("pago_casa", value);
                // The cash form's forma_pago is copied into Recibe as well.
                userInfo.getJSONObject("Recibe").put("forma_pago", value.optString("forma_pago"));
            }
            String formattedTotal = DeliveryUtils.formatMoney(extras.getDouble("total"), currency);
            establishmentInfo = DeliveryUtils.buildItemJson(shopId, extras.getString("nombre_establecimiento"),
                    extras.getDouble("domicilio"), formattedTotal, buildProductsJson(new JSONArray(extras.getString("ITEMS", "[]"))),
                    ((EditText) findViewById(R.id.txt_comments_new_address)).getText().toString(), extras.getDouble("subtotal"));
            orderData = DeliveryUtils.buildOrderSummaryJson(establishmentInfo, extras.getDouble("total"),
                    extras.getDouble("subtotal"), extras.getInt("ITEMS_COUNT"), "0", formattedTotal);
            orderData.getJSONObject("establecimiento").put("destacado", extras.getString("destacado", ""));
            // Takeout sends an empty address, a saved address is parsed anew from its text, and a
            // typed one is built from the stored gps and the form.
            if (takeout) {
                addressData = new JSONObject();
            } else if (savedAddress != null) {
                addressData = new JSONObject(savedAddress.toString());
            } else {
                String addressName = ((EditText) findViewById(R.id.txt_addres_name)).getText().toString();
                addressData = DeliveryUtils.buildAddressJson(settingsPreferences.getString("gps", ""), addressName, getAddressLayout());
            }
            userData = DeliveryUtils.buildUserJson(name, settingsPreferences.getString("email", ""),
                    settingsPreferences.getString("PASS_ENCRYPT", ""), settingsPreferences.getString("CITY_ID", ""));
            userData.put("usuario_id", settingsPreferences.getString("User", ""));
            JSONArray campaigns = null;
            // Campaigns stays null when the extra is missing or is not a JSON array, and
            // buildUserInfoJson gets that null.
            try {
                campaigns = new JSONArray(extras.getString("Campaigns"));
            } catch (Exception e) {
            }
            deliveryData = DeliveryUtils.buildUserInfoJson(userInfo, orderData, campaigns, this);
            deliveryData.put("info_pago", paySelected);
            // The coupon data is added only when a coupon was applied.
            if (couponApplied) deliveryData.put("cupon", buildCouponData());

            CartStore.setAddress(addressData);
            CartStore.setTakeout(takeout);
            CartStore.setUser(userData);
            CartStore.setOrder(deliveryData.getJSONObject("info_pedido"));
            CartStore.setPayment(paySelected);
            OrderSubmitTask task = new OrderSubmitTask(this, takeout);
            // The order of the strings must match the params of OrderSubmitTask: address, user,
            // delivery, city id; takeout goes through its constructor.
            AsyncTaskInstrumentation.execute(task, addressData.toString(), userData.toString(), deliveryData.toString(),
                    settingsPreferences.getString("CITY_ID", ""));
        } catch (JSONException e) {
            Logger.error("Error in atomic delivery Register", e.getMessage());
            e.printStackTrace();
            progressDialog.dismiss();
            busy = false;
        }
    }

    @Override
    public void onDataChanged(Object data, String operation, int resultCode) {
        // The base handles each answer first; names are compared exactly, except
        // validar_campania_banco, which ignores case.
        super.onDataChanged(data, operation, resultCode);
        if (operation.compareTo("pedido_atomico") == 0) {
            onOrderResult((JSONObject) data, resultCode);
        } else if (operation.compareTo("validar_cobertura") == 0) {
            progressDialog.dismiss();
            busy = false;
            handleCoverageResponse((JSONObject) data, resultCode);
        } else if (operation.equalsIgnoreCase("validar_campania_banco")) {
            handleValidationResponse((JSONObject) data, resultCode);
        } else if (operation.compareTo("aplicar_cupon") == 0) {
            onCouponResponse((JSONObject) data, resultCode);
        }
    }

    /**
     * A failed order shows the server's msg when present, else a generic text, and leaves the
     * screen open for another try.
     */
    private void onOrderResult(JSONObject data, int resultCode) {
        progressDialog.dismiss();
        busy = false;
        if (resultCode != 1) {
            String message = getString(R.string.text_error_user_create);
            if (data != null && data.has("msg")) message = data.optString("msg");
            DeliveryUtils.showErrorDialog(this, message);
            return;
        }
        try {
            // On success pedido_id and numero_orden come from hacer_pedido; if either is missing,
            // the JSONException is only logged and the screen stays open.
            JSONObject order = data.getJSONObject("hacer_pedido");
            Intent orderIntent = new Intent(this, PostOrderActivity.class);
            orderIntent.putExtra("ORDER", data.toString());
            orderIntent.putExtra("from_guest", false);
            orderIntent.putExtra("money_spent", String.valueOf(extras.getDouble("total")));
            orderIntent.putExtra("pedido_id", order.getString("pedido_id"));
            orderIntent.putExtra("numero_orden", order.getString("numero_orden"));
            orderIntent.putExtra("categorias", extras.getString("categorias", "no category"));
            orderIntent.putExtra("address_user", settingsPreferences.getString("PLAIN_ADDRESS", ""));
            orderIntent.putExtra("infoUsuario", userInfo.toString());
            orderIntent.putExtra("datosPedido", orderData.toString());
            orderIntent.putExtra("establishment", establishmentInfo.toString());
            orderIntent.putExtra("user", userData.toString());
            orderIntent.putExtra("delivery", deliveryData.toString());
            // The gps and city of this order are kept as the latest used before the next screen
            // opens.
            settingsPreferences.edit()
                    .putString("LATEST_GPS_USED", settingsPreferences.getString("gps", ""))
                    .putString("LATEST_CITY_ID_USED", settingsPreferences.getString("CITY_ID", ""))
                    .commit();
            startActivity(orderIntent);
            // RESULT_OK tells the screen that started this one that the order went through.
            setResult(RESULT_OK);
            finish();
        } catch (JSONException e) {
            Logger.error("LOG DELIVERY", "Error reading the order answer " + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // busy is cleared for any returning activity, including a cancelled map or scanner.
        busy = false;
        if (resultCode == RESULT_OK && requestCode == 16) {
            try {
                // The map result's geometry.location gives the point as "lat,lng", e.g.
                // "4.65,-74.05", which goes through the same coverage path as a geocoded address.
                JSONObject location = new JSONObject(data.getStringExtra("map_result_search"))
                        .getJSONObject("geometry").getJSONObject("location");
                handleGpsResult(location.getString("lat") + "," + location.getString("lng"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == CARD_IO_REQUEST && data != null && data.hasExtra("io.card.payment.scanResult")) {
            io.card.payment.CreditCard card = data.getParcelableExtra("io.card.payment.scanResult");
            // A scanned card fills only the card number field of the online payment form.
            fillCardNumber(findViewById(R.id.layout_build_online_pay), card.cardNumber);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; the item still goes to the base handler.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
