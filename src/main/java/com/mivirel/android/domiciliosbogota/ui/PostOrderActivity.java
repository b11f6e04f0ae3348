/*
 * Shows the order confirmation screen after checkout and reports the finished order to several
 * analytics and messaging services. onCreate reads the order, user and order-data JSON from the
 * intent extras and fills the support and pay-online views. It then sends the tag-manager and
 * Answers purchase events, the one-off acquisition event and the Adjust order event, and runs a
 * branch for new or returning users. All of these read the cart from CartStore, which onPostCreate
 * resets only after onCreate has returned. The rating-popup counter in preferences decides whether
 * a "like" dialog opens, and the dialog callbacks at the end chain its answers into review or
 * feedback dialogs.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.appboy.models.outgoing.AppboyProperties;
import com.mivirel.android.domiciliosbogota.ClickDeliveryApplication;
import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.model.CartStore;
import com.mivirel.android.domiciliosbogota.tasks.OrderRequestTask;
import com.mivirel.android.domiciliosbogota.tasks.SurveyFetchTask;
import com.mivirel.android.domiciliosbogota.tracking.adjust.AdjustTracker;
import com.mivirel.android.domiciliosbogota.tracking.adjust.EventParam;
import com.mivirel.android.domiciliosbogota.tracking.adjust.ParamMap;
import com.mivirel.android.domiciliosbogota.screen.GtmTracker;
import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.ui.dialogs.AlertMessageDialog;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.domiciliosbogota.util.ImageResizeTransform;
import com.mivirel.android.domiciliosbogota.util.EventTracker;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.peru.R;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onClick serves both the pay-online voucher panel and the finish button. The three
 * AlertMessageDialog.Listener callbacks route the rating dialogs by their tag strings "like",
 * "rate" and "feedback".
 */
public class PostOrderActivity extends CheckoutBaseActivity implements OnClickListener, AlertMessageDialog.Listener {

    /**
     * Stays null when the launching intent carries no extras. The new-or-returning-user branch in
     * onCreate reads it without a check, so in that case the branch ends in its catch block.
     */
    private Bundle extras;
    private JSONObject userInfoJson;
    private JSONObject orderJson;
    private JSONObject orderDataJson;
    private TextView supportNameLabel;
    private TextView supportMessageLabel;
    private TextView messageLabel;
    private ImageView supportPhoto;
    private Button playStoreButton;
    private RelativeLayout payOnlineLayout;
    private TextView payVoucherMsg1;
    private TextView payVoucherMsg2;
    private ImageView cardImage;
    private JSONObject onlinePayInfo;
    private EventTracker eventTracker;
    /**
     * Holds the order amount as text from the "money_spent" extra. Float.parseFloat and new
     * BigDecimal parse it later, and both throw when it is empty or not numeric.
     */
    private String moneySpent = "";
    private String restaurantName = "";
    private String restaurantId = "";
    private String categories = "";
    private String cityName = "";
    /**
     * Keeps "none" when there are no extras at all, and becomes "none extras" when extras exist
     * but lack "address_user".
     */
    private String address = "none";
    private boolean fromGuest;
    private Button finishButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The count goes up before anything reads it. The acquisition check further down therefore
        // sees 1 only on the first order that AppConfig has counted.
        AppConfig.setOrderCount(AppConfig.getOrderCount() + 1);
        setContentView(R.layout.activity_post_order);
        finishButton = (Button) findViewById(R.id.but_finish_order);
        finishButton.setOnClickListener(this);
        supportNameLabel = (TextView) findViewById(R.id.lab_support_name);
        messageLabel = (TextView) findViewById(R.id.lab_mensaje);
        supportMessageLabel = (TextView) findViewById(R.id.lab_support_msg);
        playStoreButton = (Button) findViewById(R.id.but_play_store);
        // Clears the stored search values and the coupon so the next order starts without them.
        // The first write uses commit, which saves at once, and the second uses apply, which saves
        // in the background.
        settingsPreferences.edit().putString("VALUES_FROM_SEARCH", "").commit();
        settingsPreferences.edit().putString("coupon", null).apply();

        GtmTracker.trackScreen(this, ScreenName.order_confirmation);

        // The popup counter cycles through five visits and shows the "like" dialog on two of them.
        // Worked through: 0 becomes 1 with no dialog, 1 shows the dialog and becomes 2, 2 becomes
        // 3, 3 becomes 4, and 4 shows the dialog and resets to 0. Nothing changes once
        // STILL_SHOW_POPUP is false.
        if (settingsPreferences.getBoolean("STILL_SHOW_POPUP", true)) {
            if (settingsPreferences.getInt("COUNT_SHOW_POPUP", 0) == 0) {
                settingsPreferences.edit().putInt("COUNT_SHOW_POPUP", 1).commit();
            } else if (settingsPreferences.getInt("COUNT_SHOW_POPUP", 0) == 1) {
                AlertMessageDialog alertMessageDialog = new AlertMessageDialog();
                alertMessageDialog.setDeliveryActivity(PostOrderActivity.this);
                alertMessageDialog.setMessageText(R.string.text_popup_do_you_like_app);
                alertMessageDialog.setConfirmText(R.string.text_popup_si);
                alertMessageDialog.setCancelText(R.string.text_popup_no);
                alertMessageDialog.show(getSupportFragmentManager(), "like");
                // The count is read again and moved from 1 to 2, so the next visit falls into the
                // plain-increment branch.
                int showPopupCount = (settingsPreferences.getInt("COUNT_SHOW_POPUP", 0) + 1);
                settingsPreferences.edit().putInt("COUNT_SHOW_POPUP", showPopupCount).commit();
            } else if (settingsPreferences.getInt("COUNT_SHOW_POPUP", 0) == 4) {
                AlertMessageDialog alertMessageDialog = new AlertMessageDialog();
                alertMessageDialog.setDeliveryActivity(PostOrderActivity.this);
                alertMessageDialog.setMessageText(R.string.text_popup_do_you_like_app);
                alertMessageDialog.setConfirmText(R.string.text_popup_si);
                alertMessageDialog.setCancelText(R.string.text_popup_no);
                alertMessageDialog.show(getSupportFragmentManager(), "like");
                // Resetting to 0 starts a new cycle, so the next visit only sets the count to 1
                // and shows no dialog.
                settingsPreferences.edit().putInt("COUNT_SHOW_POPUP", 0).commit();
            } else {
                int showPopupCount = (settingsPreferences.getInt("COUNT_SHOW_POPUP", 0) + 1);
                settingsPreferences.edit().putInt("COUNT_SHOW_POPUP", showPopupCount).commit();
            }
        }

        // Opens the app store page with a plain ACTION_VIEW intent. The URL comes from
        // DeliveryUtils.getStoreUrl.
        playStoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(DeliveryUtils.getStoreUrl()));
                startActivity(intent);
            }
        });

        payOnlineLayout = (RelativeLayout) findViewById(R.id.layout_pay_online_voucher);
        payVoucherMsg1 = (TextView) findViewById(R.id.msg_pay_online_voucher1);
        cardImage = (ImageView) findViewById(R.id.lab_order_card);
        payVoucherMsg2 = (TextView) findViewById(R.id.msg_pay_online_voucher2);
        supportPhoto = (ImageView) findViewById(R.id.foto_support);
        // Everything that fills the screen and sends the purchase events sits inside this check,
        // so none of it runs when the intent has no extras.
        if (getIntent().getExtras() != null) {
            extras = getIntent().getExtras();
            fromGuest = extras.getBoolean("from_guest", false);
            moneySpent = extras.getString("money_spent");

            address = extras.getString("address_user", "none extras");

            try {
                // All three extras must hold valid JSON text. If any of them fails to parse, the
                // JSONException skips the rest of this block, including sendPurchaseAnalytics and
                // trackOrder.
                orderJson = new JSONObject(extras.getString("ORDER"));
                userInfoJson = new JSONObject(extras.getString("infoUsuario"));
                orderDataJson = new JSONObject(extras.getString("datosPedido"));
                // Some responses wrap the order in a "hacer_pedido" object. In that case the inner
                // object is used, so later reads of "soporte", "pedido_id" and "numero_orden" work
                // either way.
                if (orderJson.has("hacer_pedido")) {
                    orderJson = orderJson.getJSONObject("hacer_pedido");
                }

                // The name and id come from the "establecimiento" object of the order data. They
                // feed the Appboy properties and the custom attributes.
                restaurantName = orderDataJson.optJSONObject("establecimiento").optString("nombre");
                restaurantId = orderDataJson.optJSONObject("establecimiento").optString("id");

                categories = getIntent().getExtras().getString("categorias", "no category");

                HashMap<String, SparseArray<JSONObject>> citiesByCountry = new HashMap<String, SparseArray<JSONObject>>();
                SparseArray<JSONObject> cities = new SparseArray<JSONObject>();
                JSONObject cityObject = new JSONObject();
                // The city lookup has its own try. A failure here is logged to Crashlytics and
                // leaves cityName empty, and the confirmation screen still gets filled. An empty
                // or non-numeric CITY_ID makes Integer.valueOf throw, and that is caught here too.
                try {
                    citiesByCountry = ((ClickDeliveryApplication) getApplication()).getCitiesByCountry();
                    cities = citiesByCountry.get(settingsPreferences.getString("COUNTRY_ID", ""));
                    cityObject = cities.get(Integer.valueOf(
                            settingsPreferences.getString("CITY_ID", "")).intValue());
                    cityName = cityObject.getString("nombre");
                } catch (Exception e) {
                    e.printStackTrace();
                    // The message records the map, the country's SparseArray and the city object
                    // as they stood when the failure happened, so the log shows which step of the
                    // lookup was null or empty.
                    String message = "Error loading cities: hashmap " + citiesByCountry
                            + " sparseArray " + cities + " object "
                            + (!(cityObject instanceof JSONObject) ? String.valueOf(cityObject) : JSONObjectInstrumentation.toString(cityObject));
                    Crashlytics.logException(new Exception(message));
                }

                // The currency code comes from the cached city config. sendPurchaseAnalytics and
                // trackOrder set it again from the same source, so all events use the same code.
                CartStore.setCurrency(new JSONObject(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", ""))
                        .getJSONObject("Currency").optString("code", ""));
                // "soporte" must hold both "nombre" and "imagen". getString throws a JSONException
                // when either one is missing.
                supportNameLabel.setText(orderJson.getJSONObject("soporte").getString("nombre"));
                messageLabel.setText(R.string.msg_order_delay);

                // The support photo is resized with ImageResizeTransform(120, 0) and fitted to the
                // view. The same placeholder is shown while it loads and when loading fails.
                Picasso.with(this)
                        .load(orderJson.getJSONObject("soporte").getString("imagen"))
                        .transform(new ImageResizeTransform(120, 0))
                        .fit()
                        .placeholder(R.drawable.placeholder_login)
                        .error(R.drawable.placeholder_login)
                        .into(supportPhoto);

                // The status message is HTML and is rendered with Html.fromHtml, so markup in it
                // shows as styled text.
                String spanText = DeliveryUtils.getOrderStatusMessage();
                supportMessageLabel.setText(Html.fromHtml(spanText));

                // The pay-online panel is hidden by default. It becomes visible and clickable only
                // when the order carries "info_pago_online", and onClick relies on onlinePayInfo
                // being set in that case.
                payOnlineLayout.setVisibility(View.GONE);
                if (orderJson.has("info_pago_online")) {
                    payOnlineLayout.setOnClickListener(this);
                    onlinePayInfo = orderJson.getJSONObject("info_pago_online");
                    payOnlineLayout.setVisibility(View.VISIBLE);
                    String brand = onlinePayInfo.optString("marca");
                    payVoucherMsg1.setText(getString(R.string.msg_pay_online_voucher1, ""));
                    // The second voucher line shows the card "alias". The first line is given an
                    // empty argument unless the brand turns out to be unknown below.
                    payVoucherMsg2.setText(getString(R.string.msg_pay_online_voucher2, onlinePayInfo.optString("alias")));
                    int resId = R.drawable.tarjeta_icon;
                    // Known brands are matched without regard to case, so "visa" and "Visa" both
                    // select the Visa image.
                    if (brand.compareToIgnoreCase("VISA") == 0) {
                        resId = R.drawable.visa;
                    } else if (brand.compareToIgnoreCase("MASTERCARD") == 0) {
                        resId = R.drawable.mastercard;
                    } else if (brand.compareToIgnoreCase("DINERS") == 0) {
                        resId = R.drawable.diners;
                    } else if (brand.compareToIgnoreCase("AMEX") ==0) {
                        resId = R.drawable.american;
                    } else {
                        // An unknown or empty brand hides the card image and puts the brand name
                        // into the first voucher message instead.
                        cardImage.setVisibility(View.GONE);
                        payVoucherMsg1.setText(getString(R.string.msg_pay_online_voucher1, brand));
                    }
                    // For an unknown brand resId is still the generic card icon, but the image
                    // view is already hidden.
                    cardImage.setImageResource(resId);
                }

                // The purchase events run before trackOrder. CartStore still holds the finished
                // order at this point, because it is cleared only in onPostCreate.
                sendPurchaseAnalytics();

                // The real-acquisition event needs a guest checkout, an order count of exactly 1,
                // and the CartStore loading flag still off. trackRealAcquisition sets that flag
                // once it succeeds.
                if (fromGuest && AppConfig.getOrderCount() == 1 && !CartStore.isLoading()) {
                    trackRealAcquisition();
                }

                // The result of trackOrder is ignored. A failure inside it is only logged.
                trackOrder();

            } catch (JSONException e) {
                // A JSONException lands here and stops the rest of this block. Exceptions of other
                // types are not caught at this level.
                e.printStackTrace();
                Logger.error("IARL", "Error line 242 PostOrderActivity in OnCreate method");
            }
        }

        // The wasNewUserBeforeCheckOut flag picks one of two analytics paths, and it defaults to
        // true when it was never stored. Each path sets the screen name and sends an Adjust event
        // with its own name and token. It then sends a screen view, reports an AdWords conversion
        // of "0.00", and logs a purchase through a newly started EventTracker.
        Tracker tracker = ((ClickDeliveryApplication) getApplication()).getTracker();
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if(settingsPreferences.getBoolean("wasNewUserBeforeCheckOut", true)){

                //newUserAnalytics
                tracker.setScreenName("SucessOrderGuest");
                // This event takes "pedido_id" and "numero_orden" from the extras. The other
                // trackers take pedido_id from orderJson.
                AdjustTracker.trackAdjustEvent("order", "lx7n19",
                        extras.getString("pedido_id"), moneySpent,
                        CartStore.getCurrency(), settingsPreferences.getString("CITY_ID", ""),
                        pushPreferences.getString("PUSH_TOKEN", ""),
                        settingsPreferences.getString("APP_NAME", DeliveryUtils.getApiClientId()),
                        extras.getString("numero_orden"), AppConfig.getUserId());
                // Send a screen view.
                tracker.send(new HitBuilders.ScreenViewBuilder().build());

                // loginAppboyUser switches the Appboy user before any events are logged, so the
                // "app_finish_registration" event that follows is recorded for that user.
                loginAppboyUser();
                Appboy.getInstance(this).logCustomEvent("app_finish_registration");

                //NEW USER COMPRA GOOGLE
                com.google.ads.conversiontracking.AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
                        DeliveryUtils.getNewUserConversionId(),
                        DeliveryUtils.getNewUserConversionLabel(),
                        "0.00",
                        false);

                // start is called before setUserId and trackPurchase. Float.parseFloat(moneySpent)
                // throws on an empty or non-numeric amount, and by then the Adjust, Analytics,
                // Appboy and AdWords calls have already been made.
                eventTracker = new EventTracker(this, DeliveryUtils.getCollectorHost(getResources()), DeliveryUtils.getTrackingId(getResources()));
                eventTracker.start();
                eventTracker.setUserId(AppConfig.getEmail());
                eventTracker.trackPurchase("order", "ANDROID", orderJson.optString("pedido_id", ""), Float.parseFloat(moneySpent), "");
            }else{

                //oldUserAnalytics
                tracker.setScreenName("SucessOrderRegistered");
                // The returning-user path mirrors the new-user one, but uses the "reorder" event
                // names and logAppboyOrder, which does not switch the Appboy user.
                AdjustTracker.trackAdjustEvent("reorder", "cil4iz",
                        extras.getString("pedido_id"), moneySpent,
                        CartStore.getCurrency(), settingsPreferences.getString("CITY_ID", ""),
                        pushPreferences.getString("PUSH_TOKEN", ""),
                        settingsPreferences.getString("APP_NAME", DeliveryUtils.getApiClientId()),
                        extras.getString("numero_orden"), AppConfig.getUserId());
                // Send a screen view.
                tracker.send(new HitBuilders.ScreenViewBuilder().build());

                logAppboyOrder();

                //ORDER COMPRA GOOGLE
                com.google.ads.conversiontracking.AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
                        DeliveryUtils.getRepeatOrderConversionId(),
                        DeliveryUtils.getRepeatOrderConversionLabel(),
                        "0.00",
                        false);


                eventTracker = new EventTracker(this, DeliveryUtils.getCollectorHost(getResources()), DeliveryUtils.getTrackingId(getResources()));
                eventTracker.start();
                eventTracker.setUserId(AppConfig.getEmail());
                eventTracker.trackPurchase("reorder", "ANDROID", orderJson.optString("pedido_id", ""), Float.parseFloat(moneySpent),"");

            }

        } catch (Exception ex) {
            // This catch covers the version lookup and both paths. An exception skips the
            // remaining calls of the path that was running, but the survey and avatar steps below
            // still run.
            ex.printStackTrace();

            Logger.error("iarl", "Adjust error order in oncreate : " + ex.getMessage());
        }

        // The flag is cleared before the fetch starts, so the survey is requested at most once per
        // time the flag is set.
        if (settingsPreferences.getBoolean("SHOW_SURVEY", false)) {
            settingsPreferences.edit().putBoolean("SHOW_SURVEY", false).commit();
            // SHOW SURVEY
            SurveyFetchTask oTask = new SurveyFetchTask(this);
            String[] params = new String[0];
            if (!(oTask instanceof AsyncTask)) {
                oTask.execute(params);
            }else{
                AsyncTaskInstrumentation.execute(oTask, params);
            }
        }

        TextView nameLabel = ((TextView) findViewById(R.id.text_name_avatar));
        // The avatar name comes from the "nombre" preference. The profile picture loads only when
        // a non-empty facebook_userid is stored.
        nameLabel.setText(settingsPreferences.getString("nombre", ""));
        if (!settingsPreferences.getString("facebook_userid", "").isEmpty()) {
            String facebookId = settingsPreferences.getString("facebook_userid", "");
            String urlString = "https://graph.facebook.com/" + facebookId + "/picture?type=square&height=200&type=normal&width=200";

            Picasso.with(this)
                    .load(urlString)
                    .transform(new ImageResizeTransform(120, 0))
                    .fit()
                    .placeholder(R.drawable.placeholder_login)
                    .error(R.drawable.placeholder_login)
                    .into((ImageView) findViewById(R.id.img_profile_avatar));
        }
        // The plain address preference is removed once the order is shown, so it does not carry
        // over into the next checkout.
        settingsPreferences.edit().remove("PLAIN_ADDRESS").commit();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate has returned, so every CartStore read above sees the
        // finished cart. Code that runs after this point sees the reset store.
        CartStore.reset();
    }

    /**
     * Sends the Adjust order event with revenue, plus a voucher event first when a coupon was
     * applied. Both use the same parameter maps, and true is returned only when every step
     * succeeds.
     */
    private boolean trackOrder() {
        try {
            // The country and city names are looked up by the stored ids. An empty or non-numeric
            // COUNTRY_ID or CITY_ID makes Integer.valueOf throw, which falls through to the catch
            // and returns false before any event is sent.
            String countryName = ((ClickDeliveryApplication) getApplication()).getCountries().get(
                    Integer.valueOf(settingsPreferences.getString("COUNTRY_ID", "")).intValue())
                    .getString("nombre");
            String cityName = ((ClickDeliveryApplication) getApplication()).getCitiesByCountry()
                    .get(settingsPreferences.getString("COUNTRY_ID", "")).get(Integer.valueOf(settingsPreferences.getString("CITY_ID", "")).intValue())
                    .getString("nombre");
            CartStore.setCurrency(new JSONObject(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", ""))
                    .getJSONObject("Currency").optString("code", ""));

            // The payment method stays "pago online" unless the cart payment has a "pago_casa"
            // object, in which case that object's "forma_pago" is used.
            String typePayment = "pago online"; // default value
            if(CartStore.getPayment().has("pago_casa")){
                typePayment = CartStore.getPayment().optJSONObject("pago_casa").optString("forma_pago");
            }

            // The two maps carry the same order fields. Only singularParams gets PAYMENT_METHODS,
            // and only partnerParams gets the three FB_* entries.
            ParamMap singularParams = new ParamMap();
            ParamMap partnerParams = new ParamMap();

            singularParams.put(EventParam.TRANSACTION_ID, orderJson.optString("pedido_id", ""));
            singularParams.put(EventParam.VENDOR_ID, CartStore.getOrder().optJSONObject("establecimiento")
                    .optString("id"));
            singularParams.put(EventParam.VENDOR_NAME, CartStore.getOrder().optJSONObject("establecimiento")
                    .optString("nombre"));
            singularParams.put(EventParam.CUISINE_NAMES, AppConfig.getRestaurant().optJSONArray("categorias_list").toString());
            singularParams.put(EventParam.TOTAL_TRANSACTION, CartStore.getOrder().optString("total"));
            singularParams.put(EventParam.AVG_VENDOR_RATING, AppConfig.getRestaurant().optString("rating").toString());
            singularParams.put(EventParam.PRODUCTS, CartStore.buildItemsPayload().toString());
            singularParams.put(EventParam.NEW_CUSTOMER, ""+fromGuest);
            singularParams.put(EventParam.PAYMENT_METHODS,""+typePayment);

            partnerParams.put(EventParam.TRANSACTION_ID, orderJson.optString("pedido_id", ""));
            partnerParams.put(EventParam.VENDOR_ID, CartStore.getOrder().optJSONObject("establecimiento")
                    .optString("id"));
            partnerParams.put(EventParam.VENDOR_NAME, CartStore.getOrder().optJSONObject("establecimiento")
                    .optString("nombre"));
            partnerParams.put(EventParam.CUISINE_NAMES, AppConfig.getRestaurant().optJSONArray("categorias_list").toString());
            partnerParams.put(EventParam.TOTAL_TRANSACTION, CartStore.getOrder().optString("total"));
            partnerParams.put(EventParam.AVG_VENDOR_RATING, AppConfig.getRestaurant().optString("rating").toString());
            partnerParams.put(EventParam.PRODUCTS, CartStore.buildItemsPayload().toString());
            partnerParams.put(EventParam.NEW_CUSTOMER, ""+fromGuest);
            partnerParams.put(EventParam.FB_CONTENT_ID,
                    CartStore.getOrder().optJSONObject("establecimiento").optString("id"));
            partnerParams.put(EventParam.FB_CONTENT_TYPE, "product");
            partnerParams.put(EventParam.FB_CURRENCY, CartStore.getCurrency());

            // ORDER_NUMBER is added only when the order JSON has "numero_orden", so both maps lack
            // the key otherwise.
            if(orderJson.has("numero_orden")){
                singularParams.put(EventParam.ORDER_NUMBER, orderJson.getString("numero_orden"));
                partnerParams.put(EventParam.ORDER_NUMBER,orderJson.getString("numero_orden"));
            }
            // With a non-empty coupon summary, the voucher event is sent before the order event,
            // and both carry the same revenue. Revenue comes from Double.parseDouble on the cart
            // "total". A missing total parses "" and throws, so neither event goes out and false
            // is returned.
            if(!CartStore.getCouponSummary().isEmpty()){
                singularParams.put(EventParam.VOUCHER, CartStore.getCouponSummary());
                partnerParams.put(EventParam.VOUCHER, CartStore.getCouponSummary());
                //tracking voucher event when a voucher is applied, with revenue
                AdjustTracker.trackAppEventWithRevenue(this,"7w0bxo",
                        countryName, cityName,
                        CartStore.getAddress().optString("gps"), singularParams, partnerParams, Double.parseDouble(CartStore.getOrder().optString("total")));
            }

            //send order event
            AdjustTracker.trackAppEventWithRevenue(this,"lx7n19",
                    countryName, cityName,
                    CartStore.getAddress().optString("gps"), singularParams, partnerParams, Double.parseDouble(CartStore.getOrder().optString("total")));

            return true;
        } catch (Exception e) {
            // On any exception the message is logged and false is returned.
            while (true) {
                Logger.error("LOG DELIVERY", "Adjust error order: " + e.getMessage());
                e.getStackTrace();
                try {
                    return false;
                }catch(Exception ex) {
                    e = ex;
                }
            }
        }
    }
    //send real acquisition event
    private boolean trackRealAcquisition() {
        // Sends the Adjust acquisition event without revenue. After it is sent, the CartStore
        // loading flag is set so that the check in onCreate does not send it again while the flag
        // stays on.
        try {

            // getCountryName and getCityName come from the base activity. They replace the inline
            // map lookups used in trackOrder.
            String countryName = getCountryName();
            String cityName = getCityName();

            ParamMap singularParams = new ParamMap();
            ParamMap partnerParams = new ParamMap();

            singularParams.put(EventParam.TRANSACTION_ID, orderJson.optString("pedido_id", ""));
            singularParams.put(EventParam.VENDOR_ID, CartStore.getOrder().optJSONObject("establecimiento")
                    .optString("id"));
            singularParams.put(EventParam.VENDOR_NAME, CartStore.getOrder().optJSONObject("establecimiento")
                    .optString("nombre"));
            singularParams.put(EventParam.CUISINE_NAMES, AppConfig.getRestaurant().optJSONArray("categorias_list").toString());
            // Unlike trackOrder, VOUCHER is always put here, even when the coupon summary is
            // empty.
            singularParams.put(EventParam.VOUCHER, CartStore.getCouponSummary());
            singularParams.put(EventParam.TOTAL_TRANSACTION, CartStore.getOrder().optString("total"));
            // USUARIO_ID is filled from AppConfig.getUserId(), the same value that loginAppboyUser
            // passes to changeUser.
            singularParams.put(EventParam.USUARIO_ID, AppConfig.getUserId());

            partnerParams.put(EventParam.TRANSACTION_ID, orderJson.optString("pedido_id", ""));
            partnerParams.put(EventParam.USUARIO_ID, AppConfig.getUserId());
            partnerParams.put(EventParam.VENDOR_ID, CartStore.getOrder().optJSONObject("establecimiento")
                    .optString("id"));
            partnerParams.put(EventParam.VENDOR_NAME, CartStore.getOrder().optJSONObject("establecimiento")
                    .optString("nombre"));
            partnerParams.put(EventParam.CUISINE_NAMES, AppConfig.getRestaurant().optJSONArray("categorias_list").toString());
            partnerParams.put(EventParam.VOUCHER, CartStore.getCouponSummary());
            partnerParams.put(EventParam.TOTAL_TRANSACTION, CartStore.getOrder().optString("total"));

            if(orderJson.has("numero_orden")){
                singularParams.put(EventParam.ORDER_NUMBER, orderJson.getString("numero_orden"));
                partnerParams.put(EventParam.ORDER_NUMBER,orderJson.getString("numero_orden"));
            }

            AdjustTracker.trackAppEventWithCallbacks(this, "kdlomh", countryName, cityName,
                    CartStore.getAddress().optString("gps"), singularParams, partnerParams);

            // The flag is set only after the send call returns. If an exception happens earlier,
            // the flag stays off and false is returned.
            CartStore.setLoading(true);
            return true;
        } catch (Exception e) {
            while(true){
                Logger.error("LOG DELIVERY", "Adjust error: real_acquisition_event " + e.getMessage());
                e.getStackTrace();
                try {
                    return false;
                } catch (Exception ex) {
                    e = ex;
                }
            }
        }
    }

    /**
     * Makes the stored user the current Appboy user and copies the user's profile fields onto it.
     * Then it logs the purchase and the order events and sets the last-order attributes. It runs
     * on the new-user path in onCreate.
     */
    private void loginAppboyUser(){
        Logger.info("LOG DELIVERY", "requestAppBoyLogin");

        // The user must be switched before getCurrentUser, because the name, email and phone below
        // are written to whichever user is current.
        Appboy.getInstance(this).changeUser(AppConfig.getUserId());
        AppboyUser currentUser = Appboy.getInstance(this).getCurrentUser();
        currentUser.setFirstName(AppConfig.getUserName());
        currentUser.setEmail(AppConfig.getEmail());
        currentUser.setPhoneNumber(AppConfig.getPhone());

        // Asks Appboy to send the queued profile changes right away rather than waiting for its
        // next scheduled flush.
        Appboy.getInstance(this).requestImmediateDataFlush();

        // The preference is written as true and then read back with a default of true, so the
        // custom attribute is sent as true.
        settingsPreferences.edit().putBoolean("app_pre_appboy_user", true).commit();

        Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("app_pre_appboy_user",
                settingsPreferences.getBoolean("app_pre_appboy_user", true));

        Appboy.getInstance(this).logCustomEvent("app_start_registration");

        // The push token is read from the "push_settings" preferences, the same store that
        // pushPreferences reads in onCreate.
        SharedPreferences pushSettings = getSharedPreferences("push_settings", Context.MODE_PRIVATE);
        Appboy.getInstance(this).registerAppboyPushMessages(pushSettings.getString("PUSH_TOKEN", "123"));

        // The purchase properties combine the fields that onCreate filled from the extras with the
        // user profile from AppConfig.
        AppboyProperties purchaseProperties = new AppboyProperties();
        purchaseProperties.addProperty("first_user_name", AppConfig.getUserName());
        purchaseProperties.addProperty("address", address);
        purchaseProperties.addProperty("restaurant", restaurantName);
        purchaseProperties.addProperty("city", cityName);
        purchaseProperties.addProperty("order_value", moneySpent);

        try{
            // "payment_method" is added only when userInfoJson has a "Recibe" object with
            // "forma_pago". Otherwise the exception is printed and the other properties are still
            // sent.
            purchaseProperties.addProperty("payment_method", userInfoJson.getJSONObject("Recibe").getString("forma_pago"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        purchaseProperties.addProperty("phone_number", AppConfig.getPhone());
        purchaseProperties.addProperty("platform", "Android");

        // new BigDecimal(moneySpent) throws on an empty or non-numeric amount. That exception
        // reaches the catch in onCreate and skips the Appboy calls that come after it.
        Appboy.getInstance(this).logPurchase(orderJson.optString("pedido_id", ""), CartStore.getCurrency(), new BigDecimal(moneySpent), purchaseProperties);
        Appboy.getInstance(this).logCustomEvent("app_order");

        Appboy.getInstance(this).logCustomEvent("app_ordered_city", new AppboyProperties().addProperty("city", cityName));
        Appboy.getInstance(this).logCustomEvent("app_ordered_restaurant", new AppboyProperties().addProperty("restaurant", restaurantName));

        Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("app_last_ordered_city", cityName);
        Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("app_last_ordered_restaurant", restaurantName);
        Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("app_last_ordered_restaurant_id", restaurantId);
        Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("app_last_ordered_cuisine", categories);
        Appboy.getInstance(this).getCurrentUser().unsetCustomUserAttribute("app_last_abandoned_cart_product_name");
        // On this path the phone attribute gets an "(ext)" prefix. logAppboyOrder stores the bare
        // number.
        Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("app_phone_number", "(ext)" + AppConfig.getPhone());
        // The delivery address attribute is a two-element array of city then address.
        String[] userAddress = {cityName, address};
        Appboy.getInstance(this).getCurrentUser().setCustomAttributeArray("app_user_delivery_address", userAddress);
    }

    /**
     * Does the same Appboy purchase logging and attribute updates as loginAppboyUser, but for the
     * user who is already current. It does not change the user or register push.
     */
    private void logAppboyOrder(){
        Logger.info("LOG DELIVERY", "requestAppBoy");

        AppboyProperties purchaseProperties = new AppboyProperties();
        purchaseProperties.addProperty("first_user_name", AppConfig.getUserName());
        purchaseProperties.addProperty("address", address);
        purchaseProperties.addProperty("restaurant", restaurantName);
        purchaseProperties.addProperty("city", cityName);
        purchaseProperties.addProperty("order_value", moneySpent);

        try{
            // Logs the online-payment info next to the payment-method lookup. That lookup reads
            // userInfoJson, not onlinePayInfo.
            Logger.info("IARL", "iarl "+ onlinePayInfo);
            purchaseProperties.addProperty("payment_method", userInfoJson.getJSONObject("Recibe").getString("forma_pago"));
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("LOG DELIVERY", "IARL "+ e.getMessage());
        }

        purchaseProperties.addProperty("phone_number", AppConfig.getPhone());
        purchaseProperties.addProperty("platform", "Android");

        // As in loginAppboyUser, a non-numeric moneySpent throws here, and the exception reaches
        // the catch in onCreate.
        Appboy.getInstance(this).logPurchase(orderJson.optString("pedido_id", ""), CartStore.getCurrency(), new BigDecimal(moneySpent), purchaseProperties);
        Appboy.getInstance(this).logCustomEvent("app_order");

        Appboy.getInstance(this).logCustomEvent("app_ordered_city", new AppboyProperties().addProperty("city", cityName));
        Appboy.getInstance(this).logCustomEvent("app_ordered_restaurant", new AppboyProperties().addProperty("restaurant", restaurantName));

        Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("app_last_ordered_city", cityName);
        Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("app_last_ordered_restaurant", restaurantName);
        Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("app_last_ordered_restaurant_id", restaurantId);
        Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("app_last_ordered_cuisine", categories);
        Appboy.getInstance(this).getCurrentUser().unsetCustomUserAttribute("app_last_abandoned_cart_product_name");
        Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("app_phone_number", AppConfig.getPhone());
        String[] userAddress = {cityName, address};
        Appboy.getInstance(this).getCurrentUser().setCustomAttributeArray("app_user_delivery_address", userAddress);
    }

    /**
     * Pushes a "transaction" event to the tag-manager data layer and logs a purchase to Answers,
     * both built from CartStore. Any exception is sent to Crashlytics, and nothing is rethrown.
     */
    private void sendPurchaseAnalytics() {
        try {
            // The "gps" text is split on commas, and latitude and longitude are filled only when
            // it splits into exactly two parts. For example, "4.65,-74.05" gives lat "4.65" and
            // lon "-74.05", while an empty string gives one part and both values stay "".
            String[] gps = CartStore.getAddress().optString("gps").split(",");
            String countryName = getCountryName();
            String cityName = getCityName();

            // The currency code is taken from the cached city config. It is also stored in
            // CartStore, where the Appboy and Adjust calls read it later.
            JSONObject cityObject = new JSONObject(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", ""));
            String countryCurrency = cityObject.getJSONObject("Currency").optString("code", "");
            CartStore.setCurrency(countryCurrency);
            String paymentMethod = "pago online";
            if(CartStore.getPayment().has("pago_casa")){
                paymentMethod = CartStore.getPayment().optJSONObject("pago_casa").optString("forma_pago");
            }
            // optDouble returns NaN when "total" is missing or not numeric, and that NaN becomes
            // the revenue in both events.
            double orderTotal = CartStore.getOrder().optDouble("total");

            TagManager tagManager = TagManager.getInstance(this);
            DataLayer dataLayer = tagManager.getDataLayer();
            // The nested maps put the order details under ecommerce.purchase. transactionType is
            // "acquisition" for guest checkouts and "reorder" otherwise, and pickup and preorder
            // are always false here.
            GtmTracker.pushEventWithParams(this, "transaction", DataLayer.mapOf(
                    "locationAddress", address,
                    "locationLat", gps.length == 2 ? gps[0]: "",
                    "locationLon", gps.length == 2 ? gps[1]: "",
                    "locationCity", cityName,
                    "locationCountry", countryName,
                    "shopId", CartStore.getOrder().optJSONObject("establecimiento").optInt("id"),
                    "orderPaymentMethod", paymentMethod,
                    "orderPickup", false,
                    "orderPreorder", false,
                    "transactionType", (fromGuest) ? "acquisition" : "reorder",
                    "ecommerce", DataLayer.mapOf(
                            "currencyCode", countryCurrency,
                            "purchase", DataLayer.mapOf(
                                    "actionField", DataLayer.mapOf(
                                            "id", orderJson.optString("pedido_id", ""),
                                            "revenue", orderTotal,
                                            "shipping", CartStore.getOrder().optJSONObject("establecimiento").optString("domicilio"),
                                            "tax", "0",
                                            "coupon", CartStore.getCoupon().optString("cod_cupon")
                                    ),
                                    "products", CartStore.getProductList()
                            )
                    )
            ));

            // Currency.getInstance throws on an empty or unknown code. In that case the Answers
            // event is skipped, but the tag-manager push has already been made.
            Answers.getInstance().logPurchase(new PurchaseEvent()
                    .putItemPrice(BigDecimal.valueOf(orderTotal))
                    .putCurrency(Currency.getInstance(countryCurrency))
                    .putItemType((fromGuest) ? "acquisition" : "reorder")
                    .putItemId(orderJson.optString("pedido_id", ""))
                    .putItemName(CartStore.getOrder().optJSONObject("establecimiento").optString("nombre"))
                    .putSuccess(true)
            );

        } catch (Exception e) {
            // Crashlytics records the exception without rethrowing it, so a tracking failure never
            // stops onCreate.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onClick(View v) {
        // The panel tap opens the voucher screen, and any other view id, including the finish
        // button, returns to HomeActivity.
        Intent myIntent = new Intent();
        switch (v.getId()) {
            case R.id.layout_pay_online_voucher: {
                // The voucher screen gets the "uuid" and "comprobante_pago" of the online payment,
                // each defaulting to "". This activity stays open underneath it.
                myIntent = new Intent(this, VoucherPayOnline.class);
                try {
                    myIntent.putExtra("uuid",
                            onlinePayInfo.optString("uuid", ""));
                    myIntent.putExtra("comprobante_pago",
                            onlinePayInfo.optString("comprobante_pago", ""));
                    startActivity(myIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            }
            case R.id.but_finish_order:
            default: {
                // FLAG_ACTIVITY_CLEAR_TOP together with finish returns to an existing
                // HomeActivity, and clears the activities stacked above it instead of adding a new
                // copy on top.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.setClass(this, HomeActivity.class);
                startActivity(myIntent);
                finish();
            }
        }
    }

    /**
     * Back leads to the same HomeActivity navigation as the finish button, so the user cannot go
     * back into checkout.
     */
    @Override
    public void onBackPressed() {
        Intent myIntent = new Intent();
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.setClass(this, HomeActivity.class);
        startActivity(myIntent);
        finish();
    }

    /**
     * Sends the survey answer for the stored user, the chosen option id and this order's id. The
     * parameter order is user, option id, order id.
     */
    public void answerSurvey(String optionId) {
        // The user preference defaults to "0", and the order id defaults to "" when orderJson
        // lacks "pedido_id".
        String user = settingsPreferences.getString("User", "0");
        OrderRequestTask oTask = new OrderRequestTask(this);
        String[] params = {
                user, optionId,
                orderJson.optString("pedido_id", "")
        };
        if (!(oTask instanceof AsyncTask)) {
            oTask.execute(params);
        } else {
            AsyncTaskInstrumentation.execute(oTask, params);
        }
    }

    /**
     * Results are routed by tag, compared without regard to case. Survey results open the survey
     * dialog, and version results go to handleVersionCheck with its boolean argument set to false.
     */
    @Override
    public void onDataChanged(Object result, String tag, int generic) {
        if (tag.equalsIgnoreCase("get_encuesta")) {
            JSONObject oResult = (JSONObject) result;
            // BUILD THE DIALOG FRAGMENT WITH THE SURVEY OBJECT
            showInfoDialog(oResult);
        } else if (tag.equalsIgnoreCase("get_version")) {
            handleVersionCheck((JSONObject) result, generic, false);
        }
    }

    /**
     * Returns null. This screen's view is instead reported by the GtmTracker.trackScreen call in
     * onCreate.
     */
    @Override
    protected ScreenName getScreenName() {
        return null;
    }

    /**
     * The Adjust and Facebook app-event sessions are resumed here and paused in onPause, so they
     * stay matched to the time the screen is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * The Appboy session opens in onStart and closes in onStop, so each start is paired with one
     * stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Appboy.getInstance(this).openSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Appboy.getInstance(this).closeSession(this);
    }

    /**
     * A "yes" to "like" opens the review dialog tagged "rate". A "yes" to "feedback" or "rate"
     * calls the matching base-activity action.
     */
    @Override
    public void onConfirmTag(String tag) {
        if (tag.compareTo("like") == 0){
            AlertMessageDialog alertMessageDialog = new AlertMessageDialog();
            alertMessageDialog.setDeliveryActivity(PostOrderActivity.this);
            alertMessageDialog.setMessageText(R.string.text_popup_do_you_review);
            alertMessageDialog.setConfirmText(R.string.text_popup_si);
            alertMessageDialog.setCancelText(R.string.text_popup_no);
            alertMessageDialog.setNeutralText(R.string.text_popup_maybe_later);
            alertMessageDialog.show(getSupportFragmentManager(), "rate");
        }
        else if (tag.compareTo("feedback") == 0){
            sendFeedbackEmail();
        }
        else if (tag.compareTo("rate") == 0){
            rateApp();
        }
    }

    /**
     * A "no" to "like" opens the feedback dialog. A "no" to "feedback" or "rate" goes to
     * dismissRatingPopup.
     */
    @Override
    public void onCancelTag(String tag) {
        if (tag.compareTo("like") == 0){
            AlertMessageDialog alertMessageDialog = new AlertMessageDialog();
            alertMessageDialog.setDeliveryActivity(PostOrderActivity.this);
            alertMessageDialog.setMessageText(R.string.text_popup_do_you_feedback);
            alertMessageDialog.setConfirmText(R.string.text_popup_si);
            alertMessageDialog.setCancelText(R.string.text_popup_no);
            alertMessageDialog.setNeutralText(R.string.text_popup_maybe_later);
            alertMessageDialog.show(getSupportFragmentManager(), "feedback");
        }
        else if (tag.compareTo("feedback") == 0){
            dismissRatingPopup();
        }
        else if (tag.compareTo("rate") == 0){
            dismissRatingPopup();
        }
    }

    /**
     * The "maybe later" button does nothing, so the dialog closes and no preference is changed.
     */
    @Override
    public void onNeutralTag(String tag) {

    }
}
