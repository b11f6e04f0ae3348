/*
 * Runs the guest checkout screen, which collects a new account's name, email and password, the
 * delivery address, the payment data and an optional coupon, then sends a single request that
 * creates the user and places the order. onCreate reads the order values from the intent extras.
 * On the first onResume the progress view fades out, and when that animation ends onAnimationEnd
 * builds the dynamic form and fades the content in. The send button runs validateCheckoutForm,
 * then confirmOrder, which either submits directly or first re-checks the GPS position.
 * Asynchronous results come back through onDataChanged, keyed by operation name, and the shared
 * busy flag blocks a second submission until a result or a failure clears it.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.android.domiciliosbogota.ClickDeliveryApplication;
import com.mivirel.android.domiciliosbogota.experiments.Feature;
import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.model.CartStore;
import com.mivirel.android.domiciliosbogota.models.coupons.Campaign;
import com.mivirel.android.domiciliosbogota.models.coupons.DiscountManager;
import com.mivirel.android.domiciliosbogota.tasks.CouponValidateTask;
import com.mivirel.android.domiciliosbogota.tasks.CoverageCheckTask;
import com.mivirel.android.domiciliosbogota.tasks.OrderSubmitTask;
import com.mivirel.android.domiciliosbogota.tracking.adjust.AdjustTracker;
import com.mivirel.android.domiciliosbogota.tracking.adjust.EventParam;
import com.mivirel.android.domiciliosbogota.tracking.adjust.ParamMap;
import com.mivirel.android.domiciliosbogota.screen.GtmTracker;
import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.ui.dialogs.AlertMessageDialog;
import com.mivirel.android.domiciliosbogota.ui.dialogs.LoginAccountDialog;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.domiciliosbogota.util.NetworkUtils;
import com.mivirel.android.domiciliosbogota.util.ViewAnimations;
import com.mivirel.android.peru.R;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tagmanager.DataLayer;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import io.card.payment.CreditCard;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields used here but not declared here, such as settings, extras, shopId, currency,
 * campaignManager, progressDialog, couponEditText and couponApplied, come from the superclass
 * chain. This activity registers itself as the listener for clicks, animations, spinner selection,
 * the terms checkbox and alert dialogs.
 */
public class CheckoutGuestActivity extends AbstractLoginActivity implements View.OnClickListener, Animation.AnimationListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, AlertMessageDialog.Listener {
    /**
     * Holds the coupon input and its button. It starts hidden when the "has coupon" link is shown,
     * and the link cross-fades into it.
     */
    private View couponLayout;

    /**
     * Link that reveals couponLayout. It is shown only when setUpCouponField enables the coupon
     * feature.
     */
    private TextView hasCouponText;
    /**
     * Built in submitAtomicOrder and later handed to PostOrderActivity as "infoUsuario". It still
     * holds the previous attempt's data until the next submission overwrites it.
     */
    private JSONObject userInfo;
    /**
     * Shop, items, delivery fee and totals JSON built in submitAtomicOrder, and nested into
     * orderData by buildOrderSummaryJson.
     */
    private JSONObject establishmentInfo;
    private JSONObject orderData;
    private SharedPreferences pushSettings;
    /**
     * Delivery address JSON. For takeout orders it is an empty object, so later calls to
     * toString() still work.
     */
    private JSONObject addressData;

    /**
     * Guest account payload: full name, email, password (encrypted when possible) and city id.
     */
    private JSONObject userData;

    /**
     * Combined order payload, extended with "info_pago", "info_campaign" and, when a coupon was
     * applied, "cupon" before it is sent.
     */
    private JSONObject deliveryData;
    private JSONObject couponData;
    /**
     * The last entry stands for a custom name typed into txt_addres_name, while any other entry's
     * label is used as the address name.
     */
    private Spinner addressSpinner;

    /**
     * The end of fadeOutAnimation triggers the form build, and the end of fadeInAnimation makes
     * the scroll content visible.
     */
    Animation fadeOutAnimation, fadeInAnimation;

    private Button sendOrderButton;

    /**
     * From the "destacado" extra, defaulting to "". It is copied into orderData's establecimiento
     * object on submit.
     */
    private String featuredTag;
    /**
     * Raw JSON array text from the "Campaigns" extra. It is parsed only at submit time, and a
     * parse failure sends null campaigns.
     */
    private String campaigns;
    /**
     * Set by checkCouponAddress so that the next GPS result validates the coupon instead of
     * running a coverage check. handleGpsResult clears it.
     */
    private boolean pendingGpsAddress = false;

    /**
     * When true, the address fields are never built, the GPS re-check is skipped and an empty
     * address is sent.
     */
    private boolean takeout = false;
    private boolean firstResume = true;
    /**
     * Mirrors the terms checkbox. It is read only in validateAccountData.
     */
    private boolean termsAccepted = false;
    /**
     * Guards onSendOrderClicked against double taps. It is set on send and cleared by every
     * onDataChanged, onActivityResult, failed validation and JSON failure during submission.
     */
    private boolean busy = false;
    /**
     * Last picked location as "lat,lng", taken from the map result.
     */
    private String lastGps = "";
    /**
     * Holds the password as it will be sent: encrypted when encryption succeeds, otherwise the
     * typed text. It is persisted to PASS_ENCRYPT after a successful order.
     */
    String auxPass = "";
    /**
     * Ensures the checkout.loaded event fires only once per activity instance, even across several
     * resumes.
     */
    private boolean checkoutLoadedTracked = false;

    /**
     * Wires the views and reads the order values from the extras. The form itself is built later,
     * when the progress fade-out ends.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_guest);
        // Keeps the soft keyboard closed when the screen opens, so the progress view and form are
        // not covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run before the listeners below, because it creates sendOrderButton, the animations
        // and the preference handles that the rest of onCreate uses.
        bindViews();
        findViewById(R.id.but_login).setOnClickListener(this);
        sendOrderButton.setOnClickListener(this);
        // Registering this activity on both animations is what drives loadCheckoutConfig through
        // onAnimationEnd. Without it the form would never be built.
        fadeOutAnimation.setAnimationListener(this);
        fadeInAnimation.setAnimationListener(this);
        ((CheckBox) findViewById(R.id.check_box_terms)).setOnCheckedChangeListener(this);
        // Without extras, no order values are read. onResume later calls extras.getDouble, so the
        // screen expects to be started with these extras.
        if (getIntent().getExtras() != null) {
            extras = getIntent().getExtras();

            // Bundle.getBoolean returns false when the key is missing, so a missing flag means a
            // delivery order.
            takeout = extras.getBoolean("takeout");

            shopId = extras.getString("establecimiento_id");
            featuredTag = getIntent().getExtras().getString("destacado", "");
            campaigns = getIntent().getExtras().getString("Campaigns");
            // The discount state arrives serialized. submitAtomicOrder reads its selected campaign
            // for online payments.
            campaignManager = (DiscountManager) getIntent().getExtras().getSerializable("DiscountManager");

            // The restaurant's payment methods arrive as one comma-separated string, so "a,b"
            // becomes two spinner items.
            String[] items = extras.getString("metodos_de_pago").split(",");
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            try {
                // The city config JSON stored in preferences supplies the Currency object used by
                // formatMoney. A missing or invalid config falls back to an empty object, so the
                // totals are still formatted.
                currency = (JSONObjectInstrumentation.init(settings.getString("JSON_INIT_CONFIG_CITY", ""))).getJSONObject("Currency");
            } catch (JSONException e1) {
                currency = new JSONObject();
                e1.printStackTrace();
            }
            totalView.setText(DeliveryUtils.formatMoney(extras.getDouble("total"), currency));
            // AppConfig keeps the total as text. For example, a total of 25000.0 is stored as
            // "25000.0".
            AppConfig.setOrderTotal("" + extras.getDouble("total"));
            totalAmount = extras.getDouble("total");
        }
        trackScreen();
        findViewById(R.id.text_terms_link).setOnClickListener(this);
        findViewById(R.id.text_policy_data).setOnClickListener(this);
        // The form stays invisible until fadeInAnimation ends, so partially built fields are never
        // shown.
        findViewById(R.id.scroll_all_data_guest).setVisibility(View.INVISIBLE);

        ((CheckBox) findViewById(R.id.check_box_terms)).setButtonDrawable(R.drawable.custom_checkbox);

        // The boolean result is ignored here, because failures are already logged inside.
        trackAdjustCheckout();

    }

    /**
     * Called from onAnimationEnd after the form is built. The "has coupon" link appears only when
     * the guest coupon feature toggle is on, both coupon views exist and no coupon is saved. With
     * a saved coupon, the link stays hidden and the input stays visible, prefilled with that
     * coupon.
     */
    private void setUpCouponField() {
        couponLayout = findViewById(R.id.layout_build_set_coupon);
        hasCouponText = (TextView) findViewById(R.id.txt_has_coupon);
        couponEditText = (EditText) couponLayout.findViewById(R.id.filter_edit_text);
        couponButton = (Button) couponLayout.findViewById(R.id.but_build);
        String coupon = getSavedCoupon();
        boolean couponEnabled = ((ClickDeliveryApplication) getApplication()).getFeatureToggles().isFeatureOn(Feature.COUPON_LINK_FOR_GUEST) && couponEditText != null && couponButton != null && coupon == null;
        hasCouponText.setVisibility(couponEnabled ? View.VISIBLE : View.GONE);
        hasCouponText.setOnClickListener(this);
        // Hides the input only when the link is shown, so the link can later cross-fade into it.
        if (couponEnabled) couponLayout.setVisibility(View.GONE);
        if (couponEditText != null) couponEditText.setText(coupon);
    }

    /**
     * Reads from the same "settings" preference file that bindViews opens, and returns null when
     * no coupon was stored.
     */
    private String getSavedCoupon() {
        return getSharedPreferences("settings", MODE_PRIVATE).getString("coupon", null);
    }

    /**
     * Resolves the country and city names from the application's lookup tables using COUNTRY_ID
     * and CITY_ID, stores the city currency code in CartStore, then sends the checkout event with
     * two parameter maps holding vendor, products and payment methods. Any failure, such as an
     * empty id (Integer.valueOf("") throws), a missing map entry or a JSON error, is caught,
     * logged and returns false.
     */
    private boolean trackAdjustCheckout() {
        try {
            JSONObject country = ((ClickDeliveryApplication) getApplicationContext()).getCountries().get(Integer.valueOf(settings.getString("COUNTRY_ID", "")).intValue());
            String countryName = country.getString("nombre");
            SparseArray<JSONObject> cities = ((ClickDeliveryApplication) getApplicationContext()).getCitiesByCountry().get(settings.getString("COUNTRY_ID", ""));
            String cityName = cities.get(Integer.valueOf(settings.getString("CITY_ID", "")).intValue()).getString("nombre");
            JSONObject cityConf = JSONObjectInstrumentation.init(settings.getString("JSON_INIT_CONFIG_CITY", ""));
            // Sets CartStore's currency as a side effect before the event is sent. A config
            // without "code" stores "".
            CartStore.setCurrency(cityConf.getJSONObject("Currency").optString("code", ""));
            ParamMap beginsessionParam = new ParamMap(), checkoutParam = new ParamMap();
            beginsessionParam.put(EventParam.VENDOR_ID, AppConfig.getRestaurant().optString("id"));
            beginsessionParam.put(EventParam.VENDOR_NAME, AppConfig.getRestaurant().optString("nombre"));
            beginsessionParam.put(EventParam.PRODUCTS, CartStore.buildCartPayload().toString());
            beginsessionParam.put(EventParam.PAYMENT_METHODS, CartStore.getRestaurant().optString("metodos_de_pago"));

            checkoutParam.put(EventParam.VENDOR_ID, AppConfig.getRestaurant().optString("id"));
            checkoutParam.put(EventParam.VENDOR_NAME, AppConfig.getRestaurant().optString("nombre"));
            checkoutParam.put(EventParam.PAYMENT_METHODS, CartStore.getRestaurant().optString("metodos_de_pago"));
            checkoutParam.put(EventParam.PRODUCTS, CartStore.buildCartPayload().toString());
            AdjustTracker.trackAppEventWithRevenue(this, "m177ax", countryName, cityName, CartStore.getAddress().optString("gps"), beginsessionParam, checkoutParam, null);
        } catch (Exception e) {
            Logger.error("LOG DELIVERY", "Adjust error: " + e.getMessage());
            e.getStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Opens both preference files. It has to run before anything reads settings, including the
     * currency lookup in onCreate.
     */
    private void bindViews() {
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        pushSettings = getSharedPreferences("push_settings", MODE_PRIVATE);
        totalView = (TextView) findViewById(R.id.total);
        subtotalView = (TextView) findViewById(R.id.subtotal);
        discountView = (TextView) findViewById(R.id.discount);
        subtotalLayout = findViewById(R.id.ln_subtotal);
        discountLayout = findViewById(R.id.ln_discount);
        sendOrderButton = (Button) findViewById(R.id.but_send_order);
        addressSpinner = (Spinner) findViewById(R.id.spin_address_name);
        // Lets onItemSelected show or hide the custom address name field.
        addressSpinner.setOnItemSelectedListener(this);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    }

    /**
     * Sends a Google Analytics screen view under the fixed name "CheckoutGuest".
     */
    private void trackScreen() {
        Tracker mTracker = ((ClickDeliveryApplication) getApplication()).getTracker();
        mTracker.setScreenName("CheckoutGuest");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Starts the progress fade-out only on the first resume, so the form is built once and is not
     * rebuilt when the user returns from the map or card scanner.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            findViewById(R.id.progress_guest_checkout).startAnimation(fadeOutAnimation);
            firstResume = false;
        }
        if (!checkoutLoadedTracked) {
            checkoutLoadedTracked = true;
            trackCheckoutLoaded(extras.getDouble("total"));
        }
    }

    @Override
    protected ScreenName getScreenName() {
        return ScreenName.checkout;
    }

    /**
     * Builds the payment section from the pago_online and pago_casa flags. With both flags, the
     * radio group is shown and home payment starts active. With one flag, only that mode is
     * activated and the radios are hidden. With neither, nothing is activated. Address fields come
     * from the city config's "estructura_direccion", except for takeout, and extra fields come
     * from the restaurant checkout config. Any JSON error shows a toast and closes the screen.
     */
    private void loadCheckoutConfig() {
        try {
            JSONObject objectInputAddress;
            JSONArray objectInputAdditionalData;
            objectInputAddress = (JSONObjectInstrumentation.init(settings.getString("JSON_INIT_CONFIG_CITY", "")));
            Logger.debug("LOG DELIVERY", "objectInputAddress: " + objectInputAddress.toString());
            findViewById(R.id.but_card_io).setOnClickListener(this);
            if (settings.getBoolean("pago_online", false) && settings.getBoolean("pago_casa", false)) {
                findViewById(R.id.rgpay).setVisibility(View.VISIBLE);
                findViewById(R.id.radioButtonPago1).setOnClickListener(this);
                findViewById(R.id.radioButtonPago2).setOnClickListener(this);
                activatePayHome(findViewById(R.id.layout_build_order_guest));

            } else if (settings.getBoolean("pago_online", false)) {
                activatePayOnline(findViewById(R.id.layout_build_order_guest));
                findViewById(R.id.rgpay).setVisibility(View.GONE);
            } else if (settings.getBoolean("pago_casa", false)) {
                activatePayHome(findViewById(R.id.layout_build_order_guest));
                findViewById(R.id.rgpay).setVisibility(View.GONE);
            }
            // Takeout replaces the address and "how to save" section with the pickup notice, so
            // the address layout stays empty.
            if (takeout) {
                findViewById(R.id.layout_components_how_to_save).setVisibility(View.GONE);
                findViewById(R.id.txt_food_truck).setVisibility(View.VISIBLE);
            } else {
                buildInputFields(objectInputAddress.getJSONArray("estructura_direccion"), (LinearLayout) findViewById(R.id.layout_address_build_order_guest), "checkout");
                findViewById(R.id.layout_components_how_to_save).setVisibility(View.VISIBLE);
                findViewById(R.id.txt_food_truck).setVisibility(View.GONE);
            }

            objectInputAdditionalData = (JSONArrayInstrumentation.init(settings.getString("JSON_CONFIG_RESTAURANT_CHECKOUT", "")));
            Logger.debug("LOG DELIVERY", "objectInputAdditionalData: " + objectInputAdditionalData.toString());
            // Must run before buildInputFields, because it writes the stored document into the
            // field definition that the build then reads.
            fillIdDocument(objectInputAdditionalData);
            buildInputFields(objectInputAdditionalData, (LinearLayout) findViewById(R.id.layout_additional_data), "checkout");
            // Runs last, because it works on the address layout that has only just been filled
            // with fields.
            restoreSearchValues((LinearLayout) findViewById(R.id.layout_address_build_order_guest));
        } catch (JSONException e1) {
            e1.printStackTrace();
            Toast.makeText(this, R.string.msg_error_loading_delivery, Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Edits the field definitions in place. Only entries whose id is "cedula" get the stored
     * document as sections.movil.checkout.value. With an empty stored document nothing changes. An
     * entry missing that nested path throws, is logged and is skipped without stopping the loop.
     */
    private void fillIdDocument(JSONArray fields) {
        String code = AppConfig.getDocument();
        if (code.isEmpty()) return;
        for (int i = 0; i < fields.length(); i++) {
            try {
                JSONObject obj = fields.getJSONObject(i);
                String id = obj.optString("id", "no");
                if (id.equals("cedula"))
                    obj.getJSONObject("sections").getJSONObject("movil").getJSONObject("checkout").put("value", code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels a dialog that is still showing, because a dialog left open on a destroyed activity
     * leaks its window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the screen, and the item is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks all five guest fields independently rather than stopping at the first, so every empty
     * field gets an error and a code at once. For example, an empty name and email return false
     * and add NAME_EMPTY and EMAIL_EMPTY. Only emptiness is tested, so whitespace counts as
     * filled.
     */
    public boolean validateGuestFields(List<String> validators) {
        boolean fullInfo = true;

        if (((EditText) findViewById(R.id.txt_name)).getText().toString().isEmpty()) {
            showFieldError((EditText) findViewById(R.id.txt_name), getString(R.string.msg_type_address_data_continue));
            fullInfo = false;
            addValidationError(validators, "NAME_EMPTY");
        }

        if (((EditText) findViewById(R.id.txt_lastname)).getText().toString().isEmpty()) {
            showFieldError((EditText) findViewById(R.id.txt_lastname), getString(R.string.msg_type_address_data_continue));
            fullInfo = false;
            addValidationError(validators, "LAST_NAME_EMPTY");
        }

        if (((EditText) findViewById(R.id.txt_email)).getText().toString().isEmpty()) {
            showFieldError((EditText) findViewById(R.id.txt_email), getString(R.string.msg_type_address_data_continue));
            fullInfo = false;
            addValidationError(validators, "EMAIL_EMPTY");

        }

        if (((EditText) findViewById(R.id.txt_password)).getText().toString().isEmpty()) {
            showFieldError((EditText) findViewById(R.id.txt_password), getString(R.string.msg_type_address_data_continue));
            fullInfo = false;
            addValidationError(validators, "PASSWORD_EMPTY");
        }

        if (((EditText) findViewById(R.id.txt_confirm_password)).getText().toString().isEmpty()) {
            showFieldError((EditText) findViewById(R.id.txt_confirm_password), getString(R.string.msg_type_address_data_continue));
            fullInfo = false;
            addValidationError(validators, "CONFIRM_PASSWORD_EMPTY");
        }
        return fullInfo;
    }

    /**
     * Joins first and last name with one space, for example "A" and "B" give "A B". An empty last
     * name leaves a trailing space.
     */
    private String getFullName() {
        return (((EditText) findViewById(R.id.txt_name)).getText()) + " " + (((EditText) findViewById(R.id.txt_lastname)).getText());
    }

    /**
     * Uses the same last-entry rule as onItemSelected. With three entries, position 2 returns the
     * typed name and positions 0 and 1 return the spinner label.
     */
    private String getAddressName() {
        return addressSpinner.getSelectedItemPosition() == addressSpinner.getCount() - 1 ? ((EditText) findViewById(R.id.txt_addres_name)).getText().toString() : addressSpinner.getSelectedItem().toString();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Choosing the last entry reveals and focuses the custom name field, and any other entry
        // hides it again.
        if (position == addressSpinner.getCount() - 1) {
            findViewById(R.id.txt_addres_name).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_addres_name).requestFocus();
        } else {
            findViewById(R.id.txt_addres_name).setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Exact, case-sensitive comparison. The error is shown on the password field, not the
     * confirmation field. Two empty strings match, so emptiness is reported by validateGuestFields
     * instead.
     */
    private boolean passwordsMatch() {
        String s_pass = ((EditText) findViewById(R.id.txt_password)).getText().toString();
        String c_pass = ((EditText) findViewById(R.id.txt_confirm_password)).getText().toString();

        if (s_pass.compareTo(c_pass) == 0) {
            return true;
        } else {
            showFieldError(
                    (EditText) findViewById(R.id.txt_password)
                    , getString(R.string.msg_password_not_match));
            return false;
        }
    }

    private void addValidationError(List<String> validators, String code) {
        validators.add(code);
    }

    /**
     * When offline, it reports INTERNET_CONNECTION and returns false without marking any field.
     * Otherwise it runs every check, collects failure codes in validators and sends them all in
     * one checkout.error event. The first checks always run. The deeper address, payment and
     * address-name checks run only while the earlier ones have passed, which keeps error messages
     * from piling up.
     */
    public boolean validateCheckoutForm() {
        boolean result = false;
        focusAvailable = true;
        // Compruebe la conexión a Internet
        if (!NetworkUtils.isOnline(this))
            trackCheckoutError("INTERNET_CONNECTION");
        else {
            List<String> validators = new ArrayList<>();

            // Runs first so that its codes (cash, email, password, terms) lead the reported list.
            boolean validator_mainValidate = validateAccountData(validators);
            boolean validator_paymentValidate = true;
            if (!validateGroup((LinearLayout) findViewById(R.id.layout_address_build_order_guest), "checkout")) {
                addValidationError(validators, "ADDRESS_DATA_EMPTY");
                validator_mainValidate = false;
            }

            // Comprobar datos de registro
            validator_mainValidate = validateGuestFields(validators) && validator_mainValidate;
            // Also on the left of &&, so the extra fields are always validated and marked.
            validator_mainValidate = validateChildren((LinearLayout) findViewById(R.id.layout_additional_data), "checkout") && validator_mainValidate;

            if (!validateGroup((LinearLayout) findViewById(R.id.layout_build_order_guest), "checkout")) {
                addValidationError(validators, "PAYMENT_DATA_EMPTY");
                // A false value here also disables the address validity check below.
                validator_paymentValidate = false;
                validator_mainValidate = false;
            }

            // The address is only checked for validity once the payment fields are filled
            if (validator_paymentValidate && !validateChildren((LinearLayout) findViewById(R.id.layout_address_build_order_guest), "checkout")) {
                addValidationError(validators, "ADDRESS_DATA_INVALID");
                validator_mainValidate = false;
            }

            // The payment field contents are checked only when everything before has passed. For
            // example, a missing email skips this check, so PAYMENT_DATA_INVALID cannot be
            // reported together with EMAIL_INVALID.
            if (validator_mainValidate && !validateChildren((LinearLayout) findViewById(R.id.layout_build_order_guest), "checkout")) {
                addValidationError(validators, "PAYMENT_DATA_INVALID");
                validator_mainValidate = false;
            }

            // When the required custom address name is empty, result stays false and
            // NEW_ADDRESS_NAME_EMPTY is recorded. When mainValidate is already false, the else
            // branch also yields false.
            if (validator_mainValidate && !validateRequired((EditText) findViewById(R.id.txt_addres_name), getString(R.string.place_holder_other_address))) {
                addValidationError(validators, "NEW_ADDRESS_NAME_EMPTY");
            } else {
                result = validator_mainValidate;
            }
            // Sends nothing when every check passed, so a successful validation produces no error
            // event.
            if (!validators.isEmpty()) trackCheckoutError(validators.toArray(new String[0]));
        }

        return result;
    }


    /**
     * Joins the codes with commas, so ("NAME_EMPTY", "EMAIL_EMPTY") becomes
     * "NAME_EMPTY,EMAIL_EMPTY". Latitude and longitude come from the intent's "gps" extra and are
     * filled only when it splits into exactly two parts, for example "4.6,-74.1". An empty value
     * splits into one part and both stay "". Every exception is swallowed, so tracking never
     * breaks validation.
     */
    protected void trackCheckoutError(String... items) {
        try {
            double total = extras.getDouble("total");
            String gpstmp = getIntent().getExtras().getString("gps", "");
            String[] latlng = gpstmp.split(",");

            String locationCountry = getCountryName();
            String locationCity = getCityName();
            String locationCurrency = (JSONObjectInstrumentation.init(settings.getString("JSON_INIT_CONFIG_CITY", ""))).getJSONObject("Currency").optString("code", "");
            boolean first = true;
            StringBuilder errorMsg = new StringBuilder();
            for (String item : items) {
                if (!first) {
                    errorMsg.append(",");
                } else {
                    first = false;
                }
                errorMsg.append(item);
            }

            GtmTracker.pushEventWithParams(this, "checkout.error"
                    , DataLayer.mapOf(
                            "locationAddress", getIntent().getExtras().getString("address", "")
                            , "locationLat", latlng.length == 2 ? latlng[0] : ""
                            , "locationLon", latlng.length == 2 ? latlng[1] : ""
                            , "locationCity", locationCity
                            , "locationCountry", locationCountry
                            , "shopId", shopId
                            , "currencyCode", locationCurrency
                            , "cartValue", total
                            , "checkoutErrorMessage", errorMsg.toString()
                    ));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each failing check adds one code. The terms check runs only when cash payment, email and
     * passwords all passed, so the terms toast appears only once the rest is correct.
     */
    private boolean validateAccountData(List<String> validators) {
        boolean fullInfo = true;
        Logger.debug("LOG DELIVERY", "jdoe mainValidate");

        // Cash validation receives the parent of the payment layout and the extras bundle, so it
        // can see the whole payment area and the order values.
        ViewGroup parent = (ViewGroup) findViewById(R.id.layout_build_order_guest).getParent();
        if (!validateCashPayment(parent, extras)) {
            addValidationError(validators, "USER_PAYMENT_INVALID");
            fullInfo = false;
        }

        if (!validateEmail((EditText) findViewById(R.id.txt_email))) {
            addValidationError(validators, "EMAIL_INVALID");
            fullInfo = false;
        }

        if (!passwordsMatch()) {
            addValidationError(validators, "PASSWORD_INVALID");
            fullInfo = false;
        }

        if (fullInfo && !termsAccepted) {
            Toast.makeText(this, R.string.msg_must_accept_terms, Toast.LENGTH_SHORT).show();
            fullInfo = false;
            addValidationError(validators, "TERMS_AND_CONDITIONS_EMPTY");
        }

        return fullInfo;
    }

    /**
     * Shows the progress dialog only once, then submits directly for takeout or when the address
     * fields still match the values saved from the search. Any other case re-checks the GPS
     * position, and the resulting coverage check decides what follows. busy stays true until a
     * result arrives through onDataChanged.
     */
    public void confirmOrder() {
        // confirm and send order
        progressDialog.setMessage(getString(R.string.msg_doing_atomic_delivery));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        if (takeout) { // If it is in-store pickup, carry out the order, there is no need to validate the gps
            submitAtomicOrder();
        } else if (valuesMatchSearch((LinearLayout) findViewById(R.id.layout_address_build_order_guest))) {
            submitAtomicOrder();
        } else {
            // Validate gps again
            recheckGps();
        }
    }

    /**
     * Builds the full order in steps (user info, payment, establishment and summary, address,
     * account, attribution, campaigns, coupon), stores the pieces in CartStore and starts
     * OrderSubmitTask with the address, user and delivery JSON and the city id as string
     * parameters. Any JSONException dismisses the dialog and clears busy, so the user can send
     * again.
     */
    private void submitAtomicOrder() {
        try {
            // 1. Build the user info JSON
            userInfo = DeliveryUtils.buildOrderJson(getFullName(), (LinearLayout) findViewById(R.id.layout_additional_data), pushSettings.getString("PUSH_TOKEN", ""), "", "", null, takeout);
            // 2. Selected payment method
            JSONObject paySelected = new JSONObject();
            LinearLayout layout;
            // isShown is true only when the view and all its ancestors are visible, so the online
            // layout is chosen only if online payment is currently displayed.
            if (findViewById(R.id.layout_pay_online).isShown()) layout = (LinearLayout) findViewById(R.id.layout_build_online_pay);
            else layout = (LinearLayout) findViewById(R.id.layout_pay_home);
            if (layout == findViewById(R.id.layout_build_online_pay)) {
                JSONObject value = DeliveryUtils.collectFormValues(layout, new JSONObject(), false);
                addPaymentDefaults(userInfo.getJSONObject("Recibe"), value);
                // Only the first discount of the selected campaign is sent, and only for online
                // payment.
                if (campaignManager.getSelectedCampaign() != null && campaignManager.getSelectedCampaign().getDiscounts().size() > 0)
                    paySelected.put("campania_id", campaignManager.getSelectedCampaign().getDiscounts().get(0).getDiscountId());
                // The installments value is sent as the spinner's selected text, and only when the
                // spinner is visible.
                if (findViewById(R.id.num_cuotas).isShown())
                    value.put("numero_cuotas", ((String) ((Spinner) findViewById(R.id.num_cuotas)).getSelectedItem()));
                paySelected.put("pago_online", value);
            } else {
                // The home payment form must contain "forma_pago", otherwise getString throws and
                // the whole submission stops in the catch below.
                String form = DeliveryUtils.collectFormValues(layout, new JSONObject(), false).getString("forma_pago");
                paySelected.put("pago_casa", DeliveryUtils.collectFormValues(layout, new JSONObject(), false));
                userInfo.getJSONObject("Recibe").put("forma_pago", form);
            }
            // ITEMS is a JSON array string from the extras. Invalid JSON throws here and aborts
            // the submission through the outer catch.
            establishmentInfo = DeliveryUtils.buildItemJson(shopId
                    , extras.getString("nombre_establecimiento")
                    , extras.getDouble("domicilio")
                    , DeliveryUtils.formatMoney(extras.getDouble("total"), currency)
                    , buildProductsJson(JSONArrayInstrumentation.init(extras.getString("ITEMS"))), ((EditText) findViewById(R.id.txt_comments_new_address)).getText().toString()
                    , extras.getDouble("subtotal")
            );

            orderData = DeliveryUtils.buildOrderSummaryJson(establishmentInfo, extras.getDouble("total"), extras.getDouble("subtotal"), extras.getInt("ITEMS_COUNT"), "0", DeliveryUtils.formatMoney(extras.getDouble("total"), currency));
            // Must run after buildOrderSummaryJson, which creates the "establecimiento" key that
            // this line writes into.
            orderData.getJSONObject("establecimiento").put("destacado", featuredTag);
            //3. JSON for address
            if (!takeout)
                addressData = DeliveryUtils.buildAddressJson(
                        settings.getString("gps", "")
                        , getAddressName()
                        , (LinearLayout) findViewById(R.id.layout_address_build_order_guest));
            else addressData = new JSONObject();

            // Encrypts the password with the key file from the app assets. passwordEncrypted is
            // saved next to auxPass after a successful order, so whatever reads PASS_ENCRYPT can
            // tell which form it holds.
            try {
                auxPass = ((EditText) findViewById(R.id.txt_password)).getText().toString();
                auxPass = DeliveryUtils.encryptWithPemKey(auxPass, getApplicationContext().getAssets().open("api4.pem"));
                passwordEncrypted = true;
            } catch (Exception e) {
                auxPass = ((EditText) findViewById(R.id.txt_password)).getText().toString();
            }
            //4. JSON for usuario
            userData = DeliveryUtils.buildUserJson(getFullName()
                    , ((EditText) findViewById(R.id.txt_email)).getText().toString()
                    , auxPass
                    , settings.getString("CITY_ID", ""));
            //5. JSON Order
            JSONObject extras = new JSONObject();
            // Each missing attribution value becomes "", so all seven keys are always present in
            // info_campaign.
            extras.put("installNetwork", ClickDeliveryApplication.attribution.network == null ? "" : ClickDeliveryApplication.attribution.network);
            extras.put("installAdgroup", ClickDeliveryApplication.attribution.adgroup == null ? "" : ClickDeliveryApplication.attribution.adgroup);
            extras.put("installCampaign", ClickDeliveryApplication.attribution.campaign == null ? "" : ClickDeliveryApplication.attribution.campaign);
            extras.put("installCreative", ClickDeliveryApplication.attribution.creative == null ? "" : ClickDeliveryApplication.attribution.creative);
            extras.put("installClickLabel", ClickDeliveryApplication.attribution.clickLabel == null ? "" : ClickDeliveryApplication.attribution.clickLabel);
            extras.put("installTrackerName", ClickDeliveryApplication.attribution.trackerName == null ? "" : ClickDeliveryApplication.attribution.trackerName);
            extras.put("installTrackerToken", ClickDeliveryApplication.attribution.trackerToken == null ? "" : ClickDeliveryApplication.attribution.trackerToken);
            // A missing or invalid campaigns string leaves this null, because every parse
            // exception is ignored.
            JSONArray campaigns = null;
            try {
                campaigns = JSONArrayInstrumentation.init(this.campaigns);
            } catch (Exception e) {
            }
            deliveryData = DeliveryUtils.buildUserInfoJson(userInfo, orderData, campaigns, this);
            deliveryData.put("info_pago", paySelected);
            deliveryData.put("info_campaign", extras);
            couponData = new JSONObject();

            // couponData is attached only when a coupon was applied, otherwise the payload has no
            // "cupon" key.
            if (couponApplied) {
                couponData = buildCouponData();
                deliveryData.put("cupon", couponData);
            } else {
                Logger.debug("LOG DELIVERY: ", addressData.toString());
                Logger.debug("LOG DELIVERY: ", deliveryData.toString());
                Logger.debug("LOG DELIVERY: ", paySelected.toString());
                Logger.debug("LOG DELIVERY", "no cupon no cupon " + couponData);
            }

            //6. Store the order data and run the task
            CartStore.setAddress(addressData);
            CartStore.setTakeout(takeout);
            CartStore.setUser(userData);
            CartStore.setOrder(deliveryData.getJSONObject("info_pedido"));
            CartStore.setPayment(paySelected);
            CartStore.setExtras(extras);
            OrderSubmitTask oat = new OrderSubmitTask(this
                    , takeout
            );
            AsyncTaskInstrumentation.execute(oat, addressData.toString(), userData.toString(), deliveryData.toString(),
                    settings.getString("CITY_ID", ""));
        } catch (JSONException e) {
            Logger.error("Error in atomic delivery Guest", e.getMessage());
            e.printStackTrace();
            progressDialog.dismiss();
            busy = false;
        }
    }

    /**
     * Hands the address layout to the superclass GPS check, whose result comes back through
     * handleGpsResult.
     */
    private void recheckGps() {
        Logger.debug("LOG DELIVERY", "different address, running GPS validation again");
        checkGPSAgain(findViewById(R.id.layout_address_build_order_guest));
    }


    public void openMapForLocation() {
        // Request code 16 is the value onActivityResult matches to read the map result.
        startActivityForResult(new Intent(this, MapForLocationActivity.class), 16);
    }

    /**
     * Saves the position first, then either validates the coupon, when checkCouponAddress started
     * this check, or runs a coverage check for this shop, city and position.
     */
    public void handleGpsResult(String gps) {
        Logger.debug("LOG DELIVERY", "locationGPS again! " + gps);
        saveGpsAddress(gps);

        if (pendingGpsAddress) {
            validateCoupon();
            // Cleared after the coupon validation starts, so the next GPS result goes back to the
            // coverage check.
            this.pendingGpsAddress = false;
        } else {
            CoverageCheckTask cct = new CoverageCheckTask(this);
            AsyncTaskInstrumentation.execute(cct
                    , shopId
                    , settings.getString("CITY_ID", "")
                    , gps);
        }
    }

    /**
     * Stores the new position, clears DELIVERY_ADDRESS and sets NEW_ADDRESS, then saves a snapshot
     * of the current address fields as VALUES_FROM_SEARCH. commit writes synchronously, so the
     * values are stored before the coverage task starts. A JSON error skips only the snapshot,
     * because the first commit has already been written.
     */
    private void saveGpsAddress(String gps) {
        try {
            settings.edit().putString("gps", gps).putString("DELIVERY_ADDRESS", "").putBoolean("NEW_ADDRESS", true).commit();
            // This local variable hides the userData field, so the account payload is not touched
            // here.
            JSONObject userData = new JSONObject();
            userData = DeliveryUtils.collectFormValues((LinearLayout) findViewById(R.id.layout_address_build_order_guest), userData, true);
            settings.edit().putString("VALUES_FROM_SEARCH", userData.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set only after a successful encryption, and saved as PASS_IS_ENCRYPT with the password.
     */
    boolean passwordEncrypted = false;

    /**
     * Ignores taps while busy. A successful validation leaves busy set until the asynchronous
     * result arrives, and a failed validation clears it right away so the user can fix the fields
     * and send again.
     */
    private void onSendOrderClicked() {
        if (busy) return;
        busy = true;
        // The payment method event is skipped while the address must be refreshed.
        if (!mustRefreshAddress) trackPaymentMethod(selectedOption, defaultPaymentMethod, false, selectedOption);
        if (validateCheckoutForm()) {
            trackTransactionClicked();
            confirmOrder();
        } else {
            Toast.makeText(this, R.string.msg_validate_data, Toast.LENGTH_SHORT).show();
            busy = false;
        }
    }

    /**
     * Uses the "gps" value from preferences, not the intent extra used by trackCheckoutError. When
     * no option was chosen, it reports the default payment method.
     */
    private void trackTransactionClicked() {
        try {
            String gpstmp = settings.getString("gps", "");
            String[] latlng = gpstmp.split(",");
            Log.d("latlng", latlng.toString() + " / " + String.valueOf(latlng.length));

            String locationCountry = getCountryName();
            String locationCity = getCityName();

            GtmTracker.pushEventWithParams(this, "transaction.clicked"
                    , DataLayer.mapOf(
                            "locationAddress", getPlainAddress()
                            , "locationLat", latlng.length == 2 ? latlng[0] : ""
                            , "locationLon", latlng.length == 2 ? latlng[1] : ""
                            , "locationCity", locationCity
                            , "locationCountry", locationCountry
                            , "shopId", shopId
                            , "orderPaymentMethod", (selectedOption.isEmpty() ? defaultPaymentMethod : selectedOption)
                    ));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Switching payment mode also turns the card-field focus listeners off for home payment
        // and on for online payment, and home payment resets the chosen card.
        switch (v.getId()) {
            case R.id.but_login:
                showLoginDialog();
                break;
            case R.id.radioButtonPago1:
                attachCardFocusListeners((ViewGroup) findViewById(R.id.layout_build_order_guest), false);
                activatePayHome(findViewById(R.id.layout_build_order_guest));
                resetCardSelection();
                break;
            case R.id.radioButtonPago2:
                attachCardFocusListeners((ViewGroup) findViewById(R.id.layout_build_order_guest), true);
                activatePayOnline(findViewById(R.id.layout_build_order_guest));
                validateCardNumber(couponEditText, true, this);
                break;

            case R.id.but_card_io:
                startCardScanner();
                break;

            case R.id.txt_has_coupon:
                showCouponField();
                break;
            case R.id.text_terms_link:
                openTermsConditions();
                break;
            case R.id.text_policy_data:
                openPrivacyPolicy();
                break;
            case R.id.but_send_order:
                onSendOrderClicked();
                break;
        }
    }

    private void showCouponField() {
        // The link and the coupon input swap over 200 ms.
        ViewAnimations.crossFade(hasCouponText, couponLayout, 200);
    }

    /**
     * The login outcome returns through onDataChanged as OPERATION_LOGIN_EMAIL or
     * OPERATION_LOGIN_FACEBOOK.
     */
    private void showLoginDialog() {
        loginDialog = new LoginAccountDialog();
        loginDialog.show(getSupportFragmentManager(), "login");
        GtmTracker.trackScreen(this, ScreenName.login);
    }



    /**
     * Routes each result by operation name: "pedido_atomico" and "validar_cobertura" must match
     * exactly, while the login and bank campaign names match case-insensitively. busy is cleared
     * after any operation, including unknown ones, and here the progress dialog is dismissed only
     * for the coupon result.
     */
    @Override
    public void onDataChanged(Object data, String operation, int resultCode) {
        super.onDataChanged(data, operation, resultCode);
        if (operation.compareTo("pedido_atomico") == 0) onAtomicOrderResult((JSONObject) data, resultCode);
        else if (operation.compareTo("validar_cobertura") == 0) handleCoverageResponse((JSONObject) data, resultCode);
        else if (operation.compareTo("aplicar_cupon") == 0) {
            onCouponResponse((JSONObject) data, resultCode);
            progressDialog.dismiss();
        }
        else if (operation.equalsIgnoreCase("OPERATION_LOGIN_EMAIL")) onLoginResponse((JSONObject) data, operation, resultCode);
        else if (operation.equalsIgnoreCase("OPERATION_LOGIN_FACEBOOK")) onFacebookLoginResponse((JSONObject) data, operation, resultCode);
        else if (operation.equalsIgnoreCase("validar_campania_banco")) handleValidationResponse((JSONObject) data, resultCode);
        busy = false;
    }


    /**
     * Code 0 shows the server's "msg" when present, otherwise a default text, and records a failed
     * sign-up. Code 1 saves the new user to preferences and AppConfig, records the sign-up, opens
     * PostOrderActivity with the whole order, and closes this screen. Any other code only
     * dismisses the dialog and clears busy.
     */
    private void onAtomicOrderResult(JSONObject data, int resultCode) {
        switch (resultCode) {
            case 0:
                String errorMessage = getResources().getText(R.string.text_error_user_create).toString();
                if (data != null && data.has("msg")) {
                    try {
                        errorMessage = data.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // If the error dialog or the event throws, a toast still tells the user that
                // account creation failed.
                try {
                    DeliveryUtils.showErrorDialog(this, errorMessage);
                    GtmTracker.pushSignUpEvent(this, false, "email", errorMessage);
                } catch (Exception exc) {
                    Toast.makeText(this, R.string.text_error_user_create, Toast.LENGTH_LONG).show();
                }
                break;
            case 1:
                try {

                    JSONObject crearUsuario = data.getJSONObject("crear_usuario");
                    String documento = "";
                    // A JSON null document is stored as "", so AppConfig never receives the text
                    // "null".
                    if (!crearUsuario.getJSONObject("User").isNull("documento"))
                        documento = crearUsuario.getJSONObject("User").getString("documento");
                    settings.edit().
                            putString("User", crearUsuario.getJSONObject("User").getString("id")).
                            putString("nombre", crearUsuario.getJSONObject("User").getString("nombre")).
                            putBoolean("IS_GUEST", false).
                            putString("documento", documento).
                            putString("email", crearUsuario.getJSONObject("User").getString("email")).
                            putString("celular", crearUsuario.getJSONObject("User").getString("celular")).
                            putBoolean("ALREADY_FORCED_LOGOUT", true).
                            putInt("COUNT_SHOW_FORCED_LOGIN", 3).
                            commit();
                    AppConfig.setUserId(crearUsuario.getJSONObject("User").getString("id"));
                    AppConfig.setUserName(crearUsuario.getJSONObject("User").getString("nombre"));
                    AppConfig.setDocument(documento);
                    AppConfig.setEmail(crearUsuario.getJSONObject("User").optString("email", ""));
                    AppConfig.setPhone(crearUsuario.getJSONObject("User").optString("celular", ""));
                    AppConfig.setOrderCount(crearUsuario.getJSONObject("User").optInt("pedidos", 0));
                    trackAdjustRegistration();
                    GtmTracker.pushSignUpEvent(this, true, "email", "");
                    // The first-purchase event is sent only when some cart item carries an
                    // "ordenes" count.
                    if (hasRecurringItems()) trackFirstPurchase();
                    Intent orderIntent;
                    orderIntent = new Intent(this, PostOrderActivity.class);
                    orderIntent.putExtra("ORDER", data.toString());
                    orderIntent.putExtra("from_guest", true);
                    orderIntent.putExtra("money_spent", String.valueOf(extras.getDouble("total")));
                    orderIntent.putExtra("pedido_id", data.getJSONObject("hacer_pedido").getString("pedido_id"));
                    orderIntent.putExtra("categorias", extras.getString("categorias", "no category"));
                    orderIntent.putExtra("address_user", settings.getString("PLAIN_ADDRESS", ""));
                    orderIntent.putExtra("numero_orden", data.getJSONObject("hacer_pedido").getString("numero_orden"));
                    orderIntent.putExtra("infoUsuario", userInfo.toString());
                    orderIntent.putExtra("datosPedido", orderData.toString());
                    orderIntent.putExtra("establishment", establishmentInfo.toString());
                    orderIntent.putExtra(("datosPaddressedido"), addressData.toString());
                    orderIntent.putExtra(("user"), userData.toString());
                    orderIntent.putExtra(("delivery"), deliveryData.toString());
                    startActivity(orderIntent);
                    // finish only schedules the close, so the preference writes below still run.
                    setResult(RESULT_OK);
                    finish();
                    settings.edit()
                            .putString("LATEST_GPS_USED", settings.getString("gps", ""))
                            .putString("LATEST_CITY_ID_USED", settings.getString("CITY_ID", ""))
                            .putString("PASS_ENCRYPT", auxPass)
                            .putBoolean("PASS_IS_ENCRYPT", passwordEncrypted)
                            .putBoolean("SHOW_SURVEY", true)
                            .commit();

                } catch (Exception exc) {
                    Logger.debug("LOG DELIVERY", "Error saving in preferences from AtomicRegister");
                    exc.printStackTrace();
                }
                break;
        }
        if (progressDialog != null) progressDialog.dismiss();
        busy = false;
    }

    /**
     * Returns true as soon as one item has "ordenes" as a number other than -1. For example,
     * [{"ordenes":2}] gives true, while [{}] or invalid JSON give false.
     */
    private boolean hasRecurringItems() {
        try {
            JSONArray recurringItems = JSONArrayInstrumentation.init(extras.getString("ITEMS"));
            for (int i = 0, length = recurringItems.length(); i < length; i++) {
                if (recurringItems.getJSONObject(i).optInt("ordenes", -1) != -1) return true;
            }
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * The user id is parsed as a long for the Analytics event value, so a non-numeric id throws.
     * The same event is also logged to Answers with the id as text.
     */
    private void trackFirstPurchase() {
        long userId = Long.parseLong(AppConfig.getUserId());
        ((ClickDeliveryApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("firstPromoPurchase")
                .setAction("newUser")
                .setLabel(shopId)
                .setValue(userId)
                .build());
        CustomEvent customPurchaseEvent = new CustomEvent("firstPromoPurchase")
                .putCustomAttribute("userType", "newUser")
                .putCustomAttribute("restaurantId", shopId)
                .putCustomAttribute("userId", "" + userId);
        Answers.getInstance().logCustom(customPurchaseEvent);
    }

    /**
     * Reads geometry.location from the map result and joins it as "lat,lng", so lat 4.65 and lng
     * -74.05 give "4.65,-74.05". It then saves the position and runs a coverage check, and a
     * missing key stops before either step.
     */
    private void onLocationPicked(JSONObject data) {
        try {
            JSONObject location = data.getJSONObject("geometry").getJSONObject("location");
            lastGps = location.getString("lat") + "," + location.getString("lng");
            saveGpsAddress(lastGps);
            CoverageCheckTask cct = new CoverageCheckTask(this);

            AsyncTaskInstrumentation.execute(cct
                    , shopId
                    , settings.getString("CITY_ID", "")
                    , lastGps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.check_box_terms:
                // Keeps termsAccepted equal to the checkbox state on every change.
                if (isChecked) termsAccepted = true;
                else termsAccepted = false;
                break;
        }

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The fade-in end makes the content visible, because the animation alone does not change
        // the view's INVISIBLE state.
        if (animation == fadeInAnimation) findViewById(R.id.scroll_all_data_guest).setVisibility(View.VISIBLE);
        else if (animation == fadeOutAnimation) {
            // Runs once, after the progress view has faded out: builds the form, sets up the
            // coupon, removes the progress view and fades the content in.
            loadCheckoutConfig();
            setUpCouponField();
            findViewById(R.id.progress_guest_checkout).setVisibility(View.GONE);
            findViewById(R.id.scroll_all_data_guest).startAnimation(fadeInAnimation);
            // Move scroll to top
            ((ScrollView) findViewById(R.id.scroll_all_data_guest)).post(new Runnable() {
                @Override
                public void run() {
                    ((ScrollView) findViewById(R.id.scroll_all_data_guest)).fullScroll(ScrollView.FOCUS_UP);
                }
            });
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Clears busy for any returning activity. A card scan result is handled whatever its result
     * code, while the map result is read only with RESULT_OK and request code 16.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        busy = false;
        if (requestCode == CARD_IO_REQUEST) onCardScanResult(data);
        else if (resultCode == RESULT_OK && requestCode == 16) {
            try {
                onLocationPicked(JSONObjectInstrumentation.init(data.getStringExtra("map_result_search")));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The address must be complete before a coupon is checked. The GPS re-check then reaches
     * handleGpsResult with pendingGpsAddress set, which validates the coupon.
     */
    @Override
    protected void checkCouponAddress() {
        if (validateGroup((LinearLayout) findViewById(R.id.layout_address_build_order_guest), "checkout")) {
            this.pendingGpsAddress = true;
            checkGPSAgain(findViewById(R.id.layout_address_build_order_guest));
        } else
            Toast.makeText(this, "Es necesario agregar la dirección", Toast.LENGTH_LONG).show();
    }

    /**
     * The alert dialog callbacks need no action on this screen.
     */
    @Override
    public void onConfirmTag(String tag) {
    }

    @Override
    public void onCancelTag(String tag) {
    }

    @Override
    public void onNeutralTag(String tag) {
    }

    /**
     * Puts the scanned number into the online payment layout. A valid expiry is written as
     * MM/yyyy, an invalid one clears the expiry field, and a cancelled scan or missing extra shows
     * a toast.
     */
    private void onCardScanResult(Intent resultIntent) {
        String resultDisplayStr;
        if (resultIntent != null && resultIntent.hasExtra("io.card.payment.scanResult")) {
            CreditCard scanResult = resultIntent
                    .getParcelableExtra("io.card.payment.scanResult");
            // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
            resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
            fillCardNumber(findViewById(R.id.layout_build_online_pay), scanResult.cardNumber);// guarda numero real y memoria aplicacion;
            if (scanResult.isExpiryValid()) {
                resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                int year = scanResult.expiryYear;
                int month = scanResult.expiryMonth;
                Calendar cal = Calendar.getInstance();
                // Calendar months start at 0, so scanned month 3 is set as 2 and formatted back as
                // "03" followed by the four-digit year.
                cal.set(year, month - 1, 1);
                Date today = new Date();
                today.setYear(year);
                DateFormat timeFormat = new DateFormat();
                String expiry = "" + DateFormat.format("MM/yyyy", cal);
                fillExpiryDate(findViewById(R.id.layout_build_online_pay), expiry);    // guarda date real y solo memoria aplicacion
            } else fillExpiryDate(findViewById(R.id.layout_build_online_pay), "");
            if (scanResult.cvv != null) {
                // Never log or display a CVV
                resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
            }
            if (scanResult.postalCode != null) {
                resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
            }
        } else Toast.makeText(this, "Scan was canceled.", Toast.LENGTH_LONG).show();

    }

    /**
     * Called once from onResume. Unlike trackCheckoutError, it takes latitude from the first part
     * even without a comma, so "4.6" gives lat "4.6" and an empty longitude. Exceptions are
     * swallowed.
     */
    private void trackCheckoutLoaded(double total) {
        try {
            String gpstmp = settings.getString("gps", "");
            String[] latlng = gpstmp.split(",");
            String locationCountry = getCountryName();
            String locationCity = getCityName();
            String locationCurrency = (JSONObjectInstrumentation.init(settings.getString("JSON_INIT_CONFIG_CITY", ""))).getJSONObject("Currency").optString("code", "");
            GtmTracker.pushEventWithParams(this, "checkout.loaded"
                    , DataLayer.mapOf(
                            "locationAddress", getIntent().getExtras().getString("address", "")
                            , "locationLat", latlng.length > 0 && latlng[0] != null ? latlng[0] : ""
                            , "locationLon", latlng.length > 1 && latlng[1] != null ? latlng[1] : ""
                            , "locationCity", locationCity
                            , "locationCountry", locationCountry
                            , "shopId", shopId
                            , "currencyCode", locationCurrency
                            , "cartValue", total
                    ));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same country and city lookup as trackAdjustCheckout, with the "gps" value from
     * preferences. It returns false on any failure, and its caller ignores the result.
     */
    public boolean trackAdjustRegistration() {
        try {
            JSONObject country;
            String countryName;
            country = ((ClickDeliveryApplication) getApplicationContext()).getCountries().get(Integer.valueOf(settings.getString("COUNTRY_ID", "")).intValue());
            countryName = country.getString("nombre");
            SparseArray<JSONObject> cities = ((ClickDeliveryApplication) getApplicationContext()).getCitiesByCountry().get(settings.getString("COUNTRY_ID", ""));
            String cityName = cities.get(Integer.valueOf(settings.getString("CITY_ID", "")).intValue()).getString("nombre");
            AdjustTracker.trackAppEvent(this, "tjhdji", countryName, cityName, settings.getString("gps", ""));
        } catch (Exception e) {
            Logger.error("LOG DELIVERY", "Adjust error: " + e.getMessage());
            e.getStackTrace();
            return false;
        }
        return true;
    }
}
