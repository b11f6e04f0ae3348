/*
 * Shared base for the checkout and location screens. It geocodes an address through a hidden
 * WebView whose script calls back into onResultJavaScript, and that callback routes the result to
 * the concrete subclass by instanceof checks. It builds the payment and coupon forms at runtime
 * from JSON arrays kept in settingsPreferences: fields go into rows whose used width fractions are
 * summed in each row's tag, and spinners are wired so that choosing an option shows the fields
 * listed for it. Around that sit coverage and delivery-fee checks, update prompts, branding
 * banners, the supercategory tab bar and analytics events, plus Appboy and app-indexing sessions
 * tied to onStart, onStop and onResume. The coupon and the bank campaigns change the totals shown
 * by both checkouts. Subclasses override hooks such as checkCouponAddress and the permission
 * callbacks.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.appboy.Appboy;
import com.appboy.models.outgoing.AppboyProperties;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.mivirel.android.domiciliosbogota.BaseFormActivity;
import com.mivirel.android.domiciliosbogota.ClickDeliveryApplication;
import com.mivirel.android.domiciliosbogota.adapter.LocationSpinnerAdapter;
import com.mivirel.android.domiciliosbogota.screen.GtmTracker;
import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.model.CartStore;
import com.mivirel.android.domiciliosbogota.model.ItemGroup;
import com.mivirel.android.domiciliosbogota.models.coupons.Campaign;
import com.mivirel.android.domiciliosbogota.models.coupons.DiscountManager;
import com.mivirel.android.domiciliosbogota.models.promotions.BannerResponse;
import com.mivirel.android.domiciliosbogota.models.promotions.BannerSection;
import com.mivirel.android.domiciliosbogota.models.promotions.BrandingBanner;
import com.mivirel.android.domiciliosbogota.supercategory.Cart;
import com.mivirel.android.domiciliosbogota.supercategory.CartItem;
import com.mivirel.android.domiciliosbogota.tasks.CardValidationTask;
import com.mivirel.android.domiciliosbogota.tasks.ConfigLoadTask;
import com.mivirel.android.domiciliosbogota.tasks.CouponValidateTask;
import com.mivirel.android.domiciliosbogota.tracking.adjust.AdjustTracker;
import com.mivirel.android.domiciliosbogota.tracking.adjust.EventParam;
import com.mivirel.android.domiciliosbogota.tracking.adjust.ParamMap;
import com.mivirel.android.domiciliosbogota.ui.WebView.WebViewActivity;
import com.mivirel.android.domiciliosbogota.ui.dialogs.AlertDeliveryDialog;
import com.mivirel.android.domiciliosbogota.ui.dialogs.AlertMessageDialog;
import com.mivirel.android.domiciliosbogota.ui.dialogs.UpdateDialog;
import com.mivirel.android.domiciliosbogota.util.DeliveryFeeUtils;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tagmanager.DataLayer;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.picasso.Picasso;

import io.card.payment.CardIOActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AlertMessageDialog.Listener so that confirming the dialog tagged showCriticalMsg
 * opens updateUrl and closes the screen; the cancel and dismiss callbacks do nothing.
 */
public abstract class CheckoutBaseActivity extends BaseFormActivity implements
        AlertMessageDialog.Listener {

  private static final String logTag = CheckoutBaseActivity.class.getSimpleName();
  /**
   * Request code used when launching the card scanner, so its result can be told apart by this
   * value in onActivityResult.
   */
  public final int CARD_IO_REQUEST = 1126;
  /**
   * One spinner dialog is reused for every loading and geolocation message, with the text swapped
   * through setMessage. It is created in onCreate, so nothing may use it before super.onCreate has
   * run. It cannot be cancelled by the user, so every flow that shows it has to dismiss it itself.
   */
  public ProgressDialog progressDialog;
  /**
   * Starts false; it gates the in-app message refresh in onResume together with refreshData.
   */
  public boolean inAppRefreshEnabled = false;
  /**
   * Store link used by the update prompts. handleVersionCheck sets it, showDatedUpdate sets it
   * again when the date has passed, and onConfirmTag opens it.
   */
  public String updateUrl = "";
  /**
   * Static, so one list is shared by every instance of every subclass.
   */
  public static List<ItemGroup> savedCards;
  /**
   * Label of the option last chosen in a spinner that has an onclick map; written by the listener
   * from attachSpinnerListener.
   */
  protected String selectedOption;
  /**
   * Passed to trackPaymentMethod as the default method; onCreate resets it to empty.
   */
  protected String defaultPaymentMethod;
  /**
   * False until the first onItemSelected call, which Android makes by itself when the adapter is
   * set. That first call only flips this flag, so the automatic selection is not tracked as a
   * change of payment method.
   */
  protected boolean spinnerInitialized;
  /**
   * Set by checkInstallments once a spinner field with id numero_cuotas has been built.
   */
  protected boolean installmentsEnabled = false;
  /**
   * resetCardSelection and the failed branch of handleValidationResponse call this without a null
   * check, so a subclass has to set it before those run.
   */
  protected DiscountManager campaignManager;
  String shopId = "";
  protected EditText couponEditText;
  protected Button couponButton;
  protected TextView totalView;
  protected TextView subtotalView;
  protected TextView discountView;
  protected View subtotalLayout;
  protected View discountLayout;
  protected SharedPreferences settings;
  protected Bundle extras;
  protected JSONObject currency;
  protected double totalAmount;
  /**
   * Set to true by trackPaymentMethod and never cleared in this class.
   */
  protected boolean mustRefreshAddress;
  /**
   * Holds the hidden geocoding WebView only between requestGeolocation and the JavaScript
   * callback, which clears it.
   */
  WebView webView;
  /**
   * The three *Built flags start true in onCreate. Each is cleared once its form has been built,
   * so activating a payment mode again only toggles visibility and does not add the fields a
   * second time.
   */
  boolean payOnlineBuilt, payHomeBuilt, couponBuilt, paymentSetupDone = false;
  /**
   * Parsed from intent extras by readSupercategIntent; each stays null while its extra is missing
   * or is not valid JSON.
   */
  JSONObject merqueoSection, premiumSection, expressSection;
  /**
   * Set from the intent in readSupercategIntent and forced to true by buildSupercategBar whenever
   * the cart has items.
   */
  boolean showSupercategBar;
  View supercategView;
  /**
   * Tab views added to the supercategory bar, one per enabled cart item and in cart order; null
   * until buildSupercategBar runs.
   */
  List<View> supercategViews;
  private HorizontalScrollView supercategScroll;
  /**
   * Built in onCreate, connected in onStart and disconnected in onStop.
   */
  private GoogleApiClient appIndexClient;
  /**
   * refreshData records that onStart opened a new Appboy session. pageLoaded keeps the geocode
   * call from running twice when the WebView reports full progress more than once.
   * waitingSecondLoad records that one nan,nan result has already arrived and a second answer from
   * the script is awaited.
   */
  private boolean refreshData, pageLoaded = false, waitingSecondLoad = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    progressDialog = new ProgressDialog(this);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setCancelable(false);
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(getString(R.string.msg_loading));
    // All three forms start unbuilt; each activate method builds its form on first use and then
    // clears the flag.
    payOnlineBuilt = true;
    payHomeBuilt = true;
    couponBuilt = true;

    Window window = getWindow();

    // Status bar colouring only exists from Lollipop; older versions keep the theme's bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // clear FLAG_TRANSLUCENT_STATUS flag:
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

      // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag
      // to the window
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(getResources().getColor(R.color.red_dark));
    }
    // Reset so that spinner tracking starts fresh for each activity instance.
    selectedOption = "";
    defaultPaymentMethod = "";
    spinnerInitialized = false;
    // Google App Indexing
    appIndexClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
  }

  /**
   * Empty callback for subclasses that receive data updates.
   */
  public void onDataChanged(Object value, String methodParams, int responseCode) {
  }

  /**
   * Only resId 1 carries a validation reply. A true response wraps the returned discounts in a new
   * Campaign with owner id -1 and selects it, but only when no campaign is selected yet, so an
   * earlier selection wins. Any other response clears the selection. onValidationFinished runs
   * afterwards on every path, including after a JSON error or for another resId.
   */
  protected void handleValidationResponse(JSONObject result, int resId) {
    if (1 == resId) {
      try {
        if (result.has("response") && result.getBoolean("response") == true) {
          JSONArray discounts = result.getJSONArray("data");
          if (campaignManager != null && campaignManager.getSelectedCampaign() == null) {
            Campaign campaign = new Campaign();
            campaign.setOwnerId(-1L);
            campaign.parseDiscounts(discounts);
            campaignManager.setSelectedCampaign(campaign);
          }
          Log.d("Validar", result.toString());
        } else {
          campaignManager.setSelectedCampaign(null);
        }
      } catch (JSONException jsonEx) {
        jsonEx.printStackTrace();
      }
    } else {
      Log.d("Validar", "no aplica");
    }
    onValidationFinished();
  }

  /**
   * Called at the end of every handleValidationResponse: shows the selected campaign's discount
   * and the new total, or clears the selection.
   */
  protected void onValidationFinished() {
    Campaign c = campaignManager.getSelectedCampaign();
    if (c != null) {
      try {
        showBankDiscountFor(String.valueOf(c.getOwnerId()));
      } catch (JSONException | ParseException e) {
        e.printStackTrace();
      }
    } else {
      resetCardSelection();
    }
  }

  protected void validateCoupon() {
    try {
      JSONObject establishmentInfo = DeliveryUtils.buildOrderSummaryJson(DeliveryUtils.buildItemJson(shopId
              , extras.getString("nombre_establecimiento")
              , extras.getDouble("domicilio")
              , DeliveryUtils.formatMoney(extras.getDouble("total"), currency)
              , buildProductsJson(JSONArrayInstrumentation.init(extras.getString("ITEMS")))
              , ((EditText) findViewById(R.id.txt_comments_new_address)).getText().toString()
              , extras.getDouble("subtotal")
          )
          , extras.getDouble("total")
          , extras.getDouble("subtotal")
          , extras.getInt("ITEMS_COUNT")
          , "0"
          , DeliveryUtils.formatMoney(extras.getDouble("total"), currency));
      CouponValidateTask cvt;
      cvt = new CouponValidateTask(this, null);
      AsyncTaskInstrumentation.execute(cvt
          , couponEditText.getText().toString() // coupon
          , settings.getString("User", "0") // user
          , extras.getString("establecimiento_id")    // establishment
          , settings.getString("CITY_ID", "") // city
          , settings.getString("gps", "")         // gps
          , establishmentInfo.toString()
          , ""
      );
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
  }

  private void toggleCoupon() {
    if (couponApplied) {
      couponApplied = false;
      CartStore.setCoupon(new JSONObject());
      couponButton.setText(getString(R.string.btn_add_coupon));
      couponButton.setBackgroundResource(R.drawable.selector_but_new_green);
      refreshTotals();
      hideProductCoupon();
      couponEditText.setEnabled(true);
      Toast.makeText(this, "se ha eliminado el cupón", Toast.LENGTH_LONG).show();
    } else {
      checkCouponAddress();
    }
  }

  /** Before a coupon is asked for: the guest checkout geocodes its typed address first. */
  protected void checkCouponAddress() {
    validateCoupon();
  }

  private void refreshTotals() {
    try {
      double discountedAmount = campaignManager.applyDiscount(CartStore.getCoupon(), this.totalAmount);
      double discount = campaignManager.computeDiscount(CartStore.getCoupon(), this.totalAmount);
      double subtotal = this.totalAmount;
      totalView.setText(DeliveryUtils.formatMoney(discountedAmount, currency));
      discountView.setText(DeliveryUtils.formatMoney(discount, currency));
      subtotalView.setText(DeliveryUtils.formatMoney(subtotal, currency));
      AppConfig.setOrderTotal(totalView.getText().toString());
      setSubtotalVisible(discount != 0.0);
      setDiscountVisible(discount != 0.0);
      setCouponResultVisible(discount != 0.0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void setCouponResultVisible(boolean visible) {
    findViewById(R.id.response_coupon).setVisibility(visible ? View.VISIBLE : View.GONE);
    findViewById(R.id.coupon_ok).setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  private void setDiscountVisible(boolean visible) {
    discountView.setVisibility(visible ? View.VISIBLE : View.GONE);
    discountLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  private void setSubtotalVisible(boolean visible) {
    subtotalView.setVisibility(visible ? View.VISIBLE : View.GONE);
    subtotalLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onMappedButtonClick(View view, HashMap<String, ArrayList<JSONObject>> toValidate, ViewGroup parent) {
    super.onMappedButtonClick(view, toValidate, parent);
    Logger.debug("LOG DELIVERY", "View " + view.getTag().toString());
    for (ArrayList<JSONObject> itemList : toValidate.values()) {
      for (JSONObject itemToValidate : itemList) {
        EditText item = (EditText) parent.findViewWithTag(itemToValidate);
        boolean res = !item.getText().toString().isEmpty();
        if (res) {
          couponButton = (Button) view;
          couponEditText = ((EditText) parent.findViewWithTag(itemToValidate));
          toggleCoupon();
        } else {
          Toast.makeText(this, "completa el campo del cupón ", Toast.LENGTH_SHORT).show();
        }
      }
    }
  }


  private void showProductCoupon(JSONObject jsonData) throws JSONException, ParseException {
    final View bankCouponLayout = findViewById(R.id.coupon_summary);
    final View commonLayout = bankCouponLayout.findViewById(R.id.coupon_summary);

    commonLayout.setVisibility(View.VISIBLE);
    TextView title = (TextView) bankCouponLayout.findViewById(R.id.title_product_coupon);
    title.setVisibility(View.VISIBLE);
    TextView subtitle = (TextView) bankCouponLayout.findViewById(R.id.subtitle_product_coupon);
    subtitle.setVisibility(View.VISIBLE);

    title.setText(getString(R.string.text_title_coupon, jsonData.optString("cod_cupon")));
    subtitle.setText(getString(R.string.text_coupon_added, DeliveryUtils.formatMoneyFromString(jsonData.optString("discount"), currency)));
    findViewById(R.id.coupon_ok).setVisibility(View.VISIBLE);
    ((TextView) findViewById(R.id.coupon_ok).findViewById(R.id.response_coupon)).setText(getString(R.string.discount_added_success));
  }

  private void showBankDiscount(long campaignId) throws JSONException, ParseException {
    final View bankCouponLayout = findViewById(R.id.coupon_summary);
    final View commonLayout = bankCouponLayout.findViewById(R.id.coupon_summary);

    commonLayout.setVisibility(View.VISIBLE);
    final View bankDetailedDataLayout = bankCouponLayout;
    TextView subtitle = (TextView) bankDetailedDataLayout.findViewById(R.id.subtitle_bank_discount);
    subtitle.setVisibility(View.VISIBLE);
    TextView title = (TextView) bankDetailedDataLayout.findViewById(R.id.title_bank_discount);
    title.setVisibility(View.VISIBLE);
    try {
      subtitle.setText(campaignManager.getDiscountMessage(campaignId, currency));
      title.setText(getString(R.string.title_bank_discounts, campaignManager.getDiscountName(campaignId)));
    } catch (Exception e) {
      e.printStackTrace();
    }

    findViewById(R.id.coupon_ok).setVisibility(View.VISIBLE);
    totalView.setVisibility(View.VISIBLE);
    subtotalView.setVisibility(View.VISIBLE);
    discountView.setVisibility(View.VISIBLE);
    subtotalLayout.setVisibility(View.VISIBLE);
    discountLayout.setVisibility(View.VISIBLE);
    ((TextView) findViewById(R.id.response_coupon)).setText(R.string.discount_added_success);
    findViewById(R.id.response_coupon).setVisibility(View.VISIBLE);

    refreshTotals();
  }



  private void setBankDiscountVisibility(View bankDetailedDataLayout, boolean on) {
    ((TextView) bankDetailedDataLayout.findViewById(R.id.subtitle_bank_discount)).setVisibility(on ? View.VISIBLE : View.GONE);
    ((TextView) bankDetailedDataLayout.findViewById(R.id.title_bank_discount)).setVisibility(on ? View.VISIBLE : View.GONE);
    if (on) {
      bankDetailedDataLayout.findViewById(R.id.coupon_summary).setVisibility(View.VISIBLE);
      bankDetailedDataLayout.setVisibility(View.VISIBLE);
    }
  }

  private void showBankDiscountFor(String campaignId) throws JSONException, ParseException, NumberFormatException {
    showBankDiscount(Long.parseLong(campaignId));
  }

  private void hideProductCoupon() {
    ((TextView) findViewById(R.id.title_product_coupon)).setVisibility(View.GONE);
    ((TextView) findViewById(R.id.subtitle_product_coupon)).setVisibility(View.GONE);
  }

  protected void onCouponResponse(JSONObject jsonData, int cuponResult) {
    if (cuponResult == 1) {
      couponApplied = true;
      try {
        JSONObject response = jsonData.getJSONObject("data");
        CartStore.setCoupon(response);
        refreshTotals();
        couponButton.setText(getString(R.string.btn_delete_coupon));
        couponButton.setBackgroundColor(getResources().getColor(R.color.red));
        couponEditText.setEnabled(false);
        showProductCoupon(response);
        Toast.makeText(this, getString(R.string.msg_add_coupon_success), Toast.LENGTH_LONG).show();
        trackCouponAccepted(jsonData);
      } catch (Exception ex) {
        ex.printStackTrace();
        Crashlytics.logException(ex);
      }
    } else {
      couponApplied = false;
      hideProductCoupon();
      refreshTotals();
      couponEditText.setEnabled(true);
      couponButton.setText(getString(R.string.btn_add_coupon));
      couponButton.setBackgroundResource(R.drawable.selector_but_new_green);
      String msg;
      if (jsonData != null) {
        ((TextView) findViewById(R.id.response_coupon)).setText(jsonData.optString("message"));
        msg = "No se ha podido agregar cupón. " + jsonData.optString("message");
      } else {
        msg = "No se ha podido agregar cupón. ";
      }
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      trackVoucherRejected();
      trackCouponRejected(msg);
    }
  }

  private void trackCouponAccepted(JSONObject couponResponse) throws JSONException {

    String gpstmp = settings.getString("gps", "");
    String[] latlng = gpstmp.split(",");
    String locationCity = getCityName();
    String locationCountry = getCountryName();
    String locationCurrency = (JSONObjectInstrumentation.init(settings.getString("JSON_INIT_CONFIG_CITY", ""))).getJSONObject("Currency").optString("code", "");

    GtmTracker.pushCouponEvent(this
        , DataLayer.mapOf(
            "locationAddress", getIntent().getExtras().getString("address", "")
            , "locationLat", latlng.length == 2 ? latlng[0] : ""
            , "locationLon", latlng.length == 2 ? latlng[1] : ""
            , "locationCity", locationCity
            , "locationCountry", locationCountry
            , "shopId", extras.getString("establecimiento_id")
            , "currencyCode", locationCurrency
            , "cartValue", totalView.getText()
            , "coupon", couponEditText.getText().toString()
            , "couponValue", couponResponse.getJSONObject("data").optDouble("discount")
        ), true);
  }

  private void trackCouponRejected(String msg) {
    try {
      String gpstmp = settings.getString("gps", "");
      String[] latlng = gpstmp.split(",");
      String locationCity = getCityName();
      String locationCountry = getCountryName();
      String locationCurrency = (JSONObjectInstrumentation.init(settings.getString("JSON_INIT_CONFIG_CITY", ""))).getJSONObject("Currency").optString("code", "");

      GtmTracker.pushCouponEvent(this
          , DataLayer.mapOf(
              "locationAddress", "<locationAddress>"
              , "locationLat", latlng.length == 2 ? latlng[0] : ""
              , "locationLon", latlng.length == 2 ? latlng[1] : ""
              , "locationCity", locationCity
              , "locationCountry", locationCountry
              , "shopId", extras.getString("establecimiento_id")
              , "currencyCode", locationCurrency
              , "cartValue", totalView.getText()
              , "coupon", couponEditText.getText().toString()
              , "couponValue", ""
              , "couponRejectedMessage", msg
          ), false);
    } catch (Exception ex) {
      ex.printStackTrace();
      Crashlytics.logException(ex);
    }

  }

  private boolean trackVoucherRejected() {
    try {
      JSONObject country = ((ClickDeliveryApplication) getApplicationContext()).getCountries().get(Integer.valueOf(settings.getString("COUNTRY_ID", "")).intValue());
      String countryName = country.getString("nombre");
      SparseArray<JSONObject> cities = ((ClickDeliveryApplication) getApplicationContext()).getCitiesByCountry().get(settings.getString("COUNTRY_ID", ""));
      String cityName = cities.get(Integer.valueOf(settings.getString("CITY_ID", "")).intValue()).getString("nombre");
      JSONObject cityConf = JSONObjectInstrumentation.init(settings.getString("JSON_INIT_CONFIG_CITY", ""));
      CartStore.setCurrency(cityConf.getJSONObject("Currency").optString("code", ""));
      ParamMap beginsessionParam = new ParamMap(), checkoutParam = new ParamMap();

      beginsessionParam.put(EventParam.PRODUCTS, CartStore.buildCartPayload().toString());
      beginsessionParam.put(EventParam.VENDOR_ID, AppConfig.getRestaurant().optString("id"));
      beginsessionParam.put(EventParam.VENDOR_NAME, AppConfig.getRestaurant().optString("nombre"));
      beginsessionParam.put(EventParam.VOUCHER, couponEditText.getText().toString());

      checkoutParam.put(EventParam.PRODUCTS, CartStore.buildCartPayload().toString());
      checkoutParam.put(EventParam.VENDOR_ID, AppConfig.getRestaurant().optString("id"));
      checkoutParam.put(EventParam.VENDOR_NAME, AppConfig.getRestaurant().optString("nombre"));
      checkoutParam.put(EventParam.VOUCHER, couponEditText.getText().toString());

      AdjustTracker.trackAppEventWithRevenue(this, "ciurfc", countryName, cityName, CartStore.getAddress().optString("gps"), beginsessionParam, checkoutParam, null);
    } catch (Exception e) {
      Logger.error("LOG DELIVERY", "Adjust error voucher rejected: " + e.getMessage());
      e.getStackTrace();
      return false;
    }
    return true;
  }

  /** The applied coupon as the order sends it under "cupon": its code and the order's place. */
  protected JSONObject buildCouponData() throws JSONException {
    JSONObject couponData = new JSONObject();
    JSONObject coupon = new JSONObject();
    couponData.put("codigo", couponEditText.getText().toString()); /// cupon
    coupon.put("usuario_id", settings.getString("User", "0"));
    coupon.put("establecimiento_id", shopId);
    coupon.put("ciudad_id", settings.getString("CITY_ID", ""));
    coupon.put("latlong", settings.getString("gps", "")); /// latlong es la lat lang del pedido
    couponData.put("pedido", coupon);
    return couponData;
  }

  public JSONArray buildProductsJson(JSONArray object) throws JSONException {
    JSONArray products = new JSONArray();
    int l, sl, ssl;
    l = object.length();
    for (int i = 0; i < l; i++) {
      JSONObject item = new JSONObject();
      item.put("id", object.getJSONObject(i).get("id"));
      item.put("name", object.getJSONObject(i).get("nombre"));
      item.put("desc", object.getJSONObject(i).get("descripcion"));
      item.put("total", object.getJSONObject(i).get("total"));
      item.put("category", object.getJSONObject(i).get("CATEGORY"));

      JSONArray details = object.getJSONObject(i).getJSONArray("details");
      sl = details.length();
      for (int j = 0; j < sl; j++) {
        ssl = details.getJSONObject(j).getJSONArray("extras").length();
        for (int k = 0; k < ssl; k++) {
          details.getJSONObject(j).getJSONArray("extras").getJSONObject(k).remove("precio");
          String tmp = details.getJSONObject(j).getJSONArray("extras").getJSONObject(k).getString("nombre");
          details.getJSONObject(j).getJSONArray("extras").getJSONObject(k).remove("nombre");
          details.getJSONObject(j).getJSONArray("extras").getJSONObject(k).put("name", tmp);
        }
      }
      item.put("details", details);
      products.put(item);
    }
    return products;
  }

  public boolean getRefreshData() {
    return refreshData;
  }

  public void setRefreshData(boolean refreshData) {
    this.refreshData = refreshData;
  }

  /**
   * Reads the link from the city config JSON stored under JSON_INIT_CONFIG_CITY and opens it in
   * WebViewActivity. When no config is stored, or it has no terminos_condiciones key, the
   * JSONException is only printed and nothing opens.
   */
  public void openTermsConditions() {
    String terms = settingsPreferences.getString("JSON_INIT_CONFIG_CITY", "");
    try {
      JSONObject configCity = new JSONObject(terms);
      String termslink = configCity.getString("terminos_condiciones");
      Intent intent = new Intent(this, WebViewActivity.class);
      intent.putExtra("URL", termslink);
      startActivity(intent);
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, R.string.text_resource_not_reached, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Same flow as openTermsConditions, reading the politica_privacidad link instead.
   */
  public void openPrivacyPolicy() {
    String terms = settingsPreferences.getString("JSON_INIT_CONFIG_CITY", "");
    try {
      JSONObject configCity = new JSONObject(terms);
      String termslink = configCity.getString("politica_privacidad");
      Intent intent = new Intent(this, WebViewActivity.class);
      intent.putExtra("URL", termslink);
      startActivity(intent);
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, R.string.text_resource_not_reached, Toast.LENGTH_LONG).show();
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Geocodes the address fields through the geolocation script loaded in a hidden WebView; the
   * result comes back through {@link #onResultJavaScript(String)}.
   */
  @SuppressLint("SetJavaScriptEnabled") public void requestGeolocation(final JSONObject jsonObject,
      boolean showLoading) {
    Logger.debug("LOG DELIVERY", "inside call JS: " + jsonObject);
    // The dialog switches to the location message. Any exception while showing it is swallowed, so
    // geocoding still goes ahead.
    if (showLoading) {
      try {
        progressDialog.setMessage(getString(R.string.msg_loading_location));
        if (!progressDialog.isShowing()) {
          progressDialog.show();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    // Reset so that the first full load of the new WebView triggers the geocode call.
    pageLoaded = false;
    // The typed address plus city is kept as PLAIN_ADDRESS, which getPlainAddress later supplies
    // to the analytics events.
    if (!jsonObject.optString("address").isEmpty()) {
      settingsPreferences.edit()
          .putString("PLAIN_ADDRESS", jsonObject.optString("address") + ", " + jsonObject.optString(
              "city"))
          .commit();
    }
    pageLoaded = false;
    if (!jsonObject.optString("address").isEmpty()) {
      settingsPreferences.edit()
          .putString("PLAIN_ADDRESS", jsonObject.optString("address") + ", " + jsonObject.optString(
              "city"))
          .commit();
    }
    // A fresh WebView is made for every request on the application context. The field reference
    // keeps it alive until onResultJavaScript clears it.
    webView = new WebView(getApplicationContext());

    webView.loadDataWithBaseURL("file:///android_asset/",
        "<!doctype html><html><head> <script src=\'https://www.delivery-service.example/js/lib.geolocation.js\' type=\'text/javascript\'></script> <script src=\'file:///android_asset/html/callback.js\' type=\'text/javascript\'></script></head> <body></body></html>",
        "text/html", "utf-8", null);
    webView.getSettings().setJavaScriptEnabled(true);
    // Exposes this activity to page scripts under the name AndroidJS. Only methods annotated with
    // @JavascriptInterface, such as onResultJavaScript, can be reached through it.
    webView.addJavascriptInterface(this, "AndroidJS");
    webView.clearCache(true);
    // The argument text is built once, before the page loads, so the listener below only splices a
    // ready string into the javascript: URL.
    final String json = buildGeocodeArguments(jsonObject);
    webView.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);

        // Progress may report 100 more than once. The pageLoaded guard makes init and geocode run
        // a single time per request.
        if (progress == 100 && !pageLoaded) {
          Logger.debug("LOG DELIVERY", "page loaded!!!");
          webView.loadUrl("javascript:lib.geolocation.init()");
          webView.loadUrl("javascript:lib.geolocation.geocode(" + json + ")");
          Logger.debug("LOG DELIVERY", "javascript:lib.geolocation.geocode(" + json + ")");
          pageLoaded = true;
        }
      }
    });
  }

  /**
   * Turns the field map into the argument text of the geocode call. Each value, stripped of quotes
   * and backslashes, is wrapped in single quotes inside a JSONObject, and then every double quote
   * is removed, leaving a JavaScript object literal with bare keys. A method key is left out of
   * the object and appended as a second string argument. Example: address=Calle 1, city=Lima,
   * method=m gives {address:'Calle 1',city:'Lima'}, 'm', with key order following the JSONObject.
   * Every value has to be a String because of the casts.
   */
  private String buildGeocodeArguments(JSONObject jsonObject) {
    String method = "";
    String result;
    JSONObject toJs = new JSONObject();
    Iterator<String> iter = jsonObject.keys();
    while (iter.hasNext()) {
      String key = iter.next();
      Object val = jsonObject.opt(key);
      if (val != null) {
        Logger.debug("LOG DELIVERY", "key: " + key + " val:" + val);
        // quotes and backslashes would break out of the JS string literal
        if (key.equalsIgnoreCase("method")) {
          method = ", '" + ((String) val).replaceAll("[\"'\\\\]", "") + "'";
        } else {
          try {
            toJs.put(key, "'" + ((String) val).replaceAll("[\"'\\\\]", "") + "'");
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    }
    result = toJs.toString();
    // Removing double quotes is what turns the JSON keys into bare identifiers. It relies on the
    // values having had their own quotes stripped above.
    return result.replace("\"", "") + method;
  }

  /**
   * JavaScript callback, called by name from the geolocation script: the name and signature must
   * not change.
   *
   * @param result coord gps, raw
   */
  @JavascriptInterface public void onResultJavaScript(String result) {

    // The WebView is no longer needed once the script has answered; clearing the field releases
    // it.
    webView = null;
    System.gc();
    Logger.debug("LOG DELIVERY", "result vera: " + result);
    pageLoaded = true;
    // There are three outcomes. false, or a second nan,nan after one was already seen, means
    // geocoding failed and the subclass falls back to its map or form flow. A first nan,nan means
    // the script is expected to answer again, so only the flag is set. Anything else is a
    // coordinate pair, handed to the subclass or by default to openRestaurantList.
    if (result.equalsIgnoreCase("false") || (waitingSecondLoad
        && result.equalsIgnoreCase("nan,nan"))) {
      Logger.debug("LOG DELIVERY", "go to map");
      progressDialog.dismiss();
      // The subclass is picked by instanceof. A subclass not listed here only gets the dialog
      // dismissed.
      if (this instanceof WhereAreYouActivity) {
        ((WhereAreYouActivity) this).openMapForLocation();
      } else if (this instanceof HomeActivity) {
        ((HomeActivity) this).openMapForLocation();
      } else if (this instanceof CheckoutRegisterActivity) {
        ((CheckoutRegisterActivity) this).openMap();
      } else if (this instanceof CheckoutGuestActivity) {
        ((CheckoutGuestActivity) this).openMapForLocation();
      } else if (this instanceof DeepLinkOrPushResultActivity) {
        ((DeepLinkOrPushResultActivity) this).openMapForLocation();
      }
    } else if (result.equalsIgnoreCase("nan,nan")) {
      Logger.debug("LOG DELIVERY", "NaN,NaN result, wait for second load of JS");
      Toast.makeText(this, "Cargando ubicaci\u00f3n...", Toast.LENGTH_SHORT).show();
      waitingSecondLoad = true;
      progressDialog.dismiss();
    } else {
      // A real result clears the flag, so the next request again tolerates one nan,nan.
      waitingSecondLoad = false;
      // For the two checkout subclasses the dialog is not dismissed here; closing it is left to
      // their handlers.
      if (this instanceof CheckoutRegisterActivity) {
        Logger.debug("LOG DELIVERY", "go to CheckoutRegisterActivity");
        ((CheckoutRegisterActivity) this).handleGpsResult(result);
      } else if (this instanceof CheckoutGuestActivity) {
        Logger.debug("LOG DELIVERY", "go to CheckoutGuestActivity");
        ((CheckoutGuestActivity) this).handleGpsResult(result);
      } else if (this instanceof DeepLinkOrPushResultActivity) {
        Logger.debug("LOG DELIVERY", "go to DeepLinkOrPushResultActivity");
        ((DeepLinkOrPushResultActivity) this).retryLocation(result);
        progressDialog.dismiss();
      } else {
        Logger.debug("LOG DELIVERY", "go to listRestaurants");
        progressDialog.dismiss();
        openRestaurantList(result);
      }
    }
  }

  /**
   * Shows a non-cancelable AlertDeliveryDialog of type 19 with the new and old fee strings. It is
   * committed through DeliveryUtils.commitFragmentSafely instead of calling commit on the
   * transaction directly.
   */
  @Override public void showRedirectDialog(String priceNew, String priceOld) {
    AlertDeliveryDialog diag =
        AlertDeliveryDialog.newInstance(19,
            priceNew, priceOld, "");
    diag.setCancelable(false);
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.add(diag, "redirect");
    DeliveryUtils.commitFragmentSafely(getSupportFragmentManager(), ft);
  }

  /**
   * Acts on the coverage reply by its response code. OK and CAMBIA_ID_ESTABLECIMIENTO both store
   * the covering restaurant id and compare delivery fees. CAMBIA_MENU redirects to another
   * restaurant's menu, and SIN_COBERTURA shows the default redirect dialog. Any other code does
   * nothing. Every branch reads data.Cobertura, and any failure, JSON or otherwise, ends in the
   * same error toast.
   */
  public void handleCoverageResponse(JSONObject result, int resId) {
    String res = result.optString("response");
    try {
      if (res.equalsIgnoreCase("OK")) {
        saveRestaurantId(result.getJSONObject("data").getJSONObject("Cobertura"));
        checkDeliveryFunction(result.getJSONObject("data").getJSONObject("Cobertura"));
      } else if (res.equalsIgnoreCase("CAMBIA_ID_ESTABLECIMIENTO")) {
        saveRestaurantId(result.getJSONObject("data").getJSONObject("Cobertura"));
        // get delivery and show popup check prices
        checkDeliveryFunction(result.getJSONObject("data").getJSONObject("Cobertura"));
      } else if (res.equalsIgnoreCase("CAMBIA_MENU")) {
        // restaurante permite cobertura, necesito cambiar a nuevo menu 1, me lleva al nuevo menu
        showRedirectMessageDialog(
            result.getJSONObject("data").getJSONObject("Cobertura").getString("establecimiento_id"));
      } else if (res.equalsIgnoreCase("SIN_COBERTURA")) {
        // sin cobertura de restaurante --> restaurant cant use delivery,
        showDefaultRedirectDialog();
      }
    } catch (JSONException e) {
      e.printStackTrace();
      Toast.makeText(this, R.string.msg_error_loading_delivery, Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(this, R.string.msg_error_loading_delivery, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Copies establecimiento_id from the coverage data into the extras bundle under
   * the same key and, for the two checkout subclasses, into their shopId. A missing id is
   * logged and changes nothing.
   */
  public void saveRestaurantId(JSONObject cobertura) {
    try {
      String newId = cobertura.getString("establecimiento_id");
      getIntent().putExtra("establecimiento_id", newId);
      if (this instanceof CheckoutRegisterActivity) {
        ((CheckoutRegisterActivity) this).shopId = newId;
      } else if (this instanceof CheckoutGuestActivity) {
        ((CheckoutGuestActivity) this).shopId = newId;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      Logger.debug("LOG DELIVERY", "cant override restaurant id");
    }
  }

  /**
   * Evaluates the old fee formula from the extras and the new one from the coverage data against
   * the same subtotal. A higher new fee shows the redirect dialog with both amounts in the city's
   * currency; an equal or lower fee continues the address change. Example: subtotal 20000 with old
   * fee 3000 and new fee 4500 shows the dialog, while a new fee of 2500 continues. When the
   * coverage has no funcion_domicilio, nothing happens and the flow stops here.
   */
  public void checkDeliveryFunction(JSONObject cobertura) throws JSONException {
    Bundle extrasOldBundle = getIntent().getExtras();
    String deliveryOld = extrasOldBundle.getString("funcion_domicilio");
    Logger.debug("LOG DELIVERY", "old function: " + deliveryOld);
    Logger.debug("LOG DELIVERY", "new function: " + cobertura.optString("funcion_domicilio"));
    if (!cobertura.optString("funcion_domicilio").isEmpty()) {
      // order uses delivery, tengo funcion nueva y vieja, comparar...
      double subtotal = extrasOldBundle.getDouble("subtotal");
      double deliveryNew =
          DeliveryFeeUtils.evaluate(subtotal, cobertura.optString(("funcion_domicilio")));
      double deliveryOldValue = DeliveryFeeUtils.evaluate(subtotal, deliveryOld);
      if (deliveryOldValue < deliveryNew) {
        // show popup redirect
        Logger.debug("LOG DELIVERY", "different delivery function, warning");
        Logger.debug("LOG DELIVERY", "old price: " + (deliveryOldValue));
        Logger.debug("LOG DELIVERY", "new price: " + (deliveryNew));
        // The currency comes from the stored city config. If it is missing, the JSONException
        // propagates to handleCoverageResponse, which shows the error toast.
        JSONObject currency =
            new JSONObject(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", ""))
                .getJSONObject("Currency");
        showRedirectDialog(DeliveryUtils.formatMoney(deliveryNew, currency),
            DeliveryUtils.formatMoney(deliveryOldValue, currency));
      } else {
        Logger.debug("LOG DELIVERY", "same delivery function, cool bro.");
        continueAddressChange();
      }
    }
  }

  /**
   * Stores the coordinates as gps and sets NEW_ADDRESS before leaving the screen.
   * WhereAreYouActivity with a pending DEEP_LINK_URL first tries to resolve the link: a resolved
   * intent is dispatched with the coordinates, otherwise the restaurant list opens with request
   * code 11. HomeActivity uses request code 10, and any other screen starts the list without
   * waiting for a result.
   */
  public void openRestaurantList(String gpsFromJS) {
    Intent maps = new Intent(this, RestaurantsListActivity.class);
    maps.putExtra("gps", gpsFromJS);
    settingsPreferences.edit().putString("gps", gpsFromJS).putBoolean("NEW_ADDRESS", true).commit();
    if (this instanceof WhereAreYouActivity) {
      Intent intent = getIntent();
      if (intent.hasExtra("DEEP_LINK_URL")) {
        Uri httpUrl = Uri.parse(getIntent().getStringExtra("DEEP_LINK_URL"));
        ((WhereAreYouActivity) this).resolveDeepLink(httpUrl);
        if (((WhereAreYouActivity) this).deepLinkIntent != null) {
          progressDialog.setMessage(getString(R.string.msg_loading));
          Logger.debug("LOG DELIVERY", "entry intentlink whereareyou");
          saveGps(gpsFromJS);
          DeliveryUtils.dispatchDeepLinkTask(((WhereAreYouActivity) this).deepLinkIntent,
              ((WhereAreYouActivity) this).deepLinkTask, gpsFromJS, this);
          // Removing the extra keeps a later geocode result from replaying the same deep link.
          intent.removeExtra("DEEP_LINK_URL");
        } else {
          startActivityForResult(maps, 11);
        }
      } else {
        startActivityForResult(maps, 11);
      }
    } else if (this instanceof HomeActivity) {
      startActivityForResult(maps, 10);
    } else {
      startActivity(maps);
    }
  }

  public void rateApp() {
    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
    rateIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
    try {
      startActivity(rateIntent);
      settingsPreferences.edit().putBoolean("STILL_SHOW_POPUP", false).commit();
    } catch (Exception e) {
      Toast.makeText(this, "No se encuentra el PlayStore App, instalalo primero para calificarnos.",
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Writes the same flag rateApp sets, so both dismissing and rating stop the popup.
   */
  public void dismissRatingPopup() {
    settingsPreferences.edit().putBoolean("STILL_SHOW_POPUP", false).commit();
  }

  /**
   * Puts the app version name in the subject and the city config's callcenter address as
   * recipient. If the config cannot be read, the chooser still opens, only without subject and
   * recipient. COUNT_SHOW_POPUP is set to 2 only after the chooser launches.
   */
  public void sendFeedbackEmail() {
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");
    String versionName = DeliveryUtils.getAppVersionName(this);
    String terms = settingsPreferences.getString("JSON_INIT_CONFIG_CITY", "");
    try {
      JSONObject configCity = new JSONObject(terms);
      String emailSend = configCity.getString("callcenter");
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Comentario app Ver. " + versionName);
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailSend });
    } catch (JSONException e) {
      e.printStackTrace();
    }

    try {
      startActivity(Intent.createChooser(emailIntent, "Selecciona un app"));
      settingsPreferences.edit().putInt("COUNT_SHOW_POPUP", 2).commit();
    } catch (ActivityNotFoundException ex) {
      Toast.makeText(this, "No tienes una aplicacion de correo electronico disponible.",
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The whole emails string goes in as a single recipient entry, and the order id goes in the
   * subject.
   */
  public void sendOrderEmail(String orderID, String emails) {
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");
    String terms = settingsPreferences.getString("JSON_INIT_CONFIG_CITY", "");
    try {
      JSONObject configCity = new JSONObject(terms);
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Orden Numero: " + orderID);
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emails });
    } catch (JSONException e) {
      e.printStackTrace();
    }

    try {
      startActivity(Intent.createChooser(emailIntent, "Selecciona un app"));
    } catch (ActivityNotFoundException ex) {
      Toast.makeText(this, "No tienes una aplicacion de correo electronico disponible.",
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Request code 1 marks location results in onRequestPermissionsResult. requestPermissions exists
   * only from Marshmallow, so callers must check the API level first.
   */
  @TargetApi(Build.VERSION_CODES.M) protected void requestLocationPermission() {
    requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
  }

  /**
   * Request code 2 marks phone-call permission results.
   */
  @TargetApi(Build.VERSION_CODES.M) protected void requestCallPermission() {
    requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, 2);
  }

  /**
   * Reads the current state with checkSelfPermission instead of grantResults, so the outcome is
   * right even when the result arrays are empty, as they are for an interrupted request.
   */
  @TargetApi(Build.VERSION_CODES.M) @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 1) {
      if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        onLocationPermissionGranted();
      } else {
        onLocationPermissionDenied();
      }
    }
    if (requestCode == 2) {
      if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
        onCallPermissionGranted();
      } else {
        onCallPermissionDenied();
      }
    }
  }

  /**
   * Empty hooks; the base class does nothing when a permission is granted or denied.
   */
  protected void onLocationPermissionGranted() {

  }

  protected void onLocationPermissionDenied() {

  }

  protected void onCallPermissionGranted() {

  }

  protected void onCallPermissionDenied() {

  }

  /**
   * Lays out the fields of a JSON array into currentLayoutLine for one level, such as checkout. A
   * visible field needs sections.movil.<level>, which supplies its display flag, its width
   * fraction width-pc/100 and its default value. A field may target several named divs and is
   * appended to the last row of each, with a new row started when the fractions would pass 1.
   * Hidden fields with a value go into the last row used, or a new row of the container before any
   * row is used, and take no width. Example: widths 50, 50 and 60 give rows [0.5, 0.5] and [0.6].
   */
  public void buildInputFields(final JSONArray array, final LinearLayout currentLayoutLine,
      String currentLevel) throws JSONException {
    Logger.debug("LOG DELIVERY", "array components: " + array);

    // Every field's fraction is multiplied by this pixel width. It is 0 until the container has
    // been laid out.
    int pixelMaxSize = currentLayoutLine.getWidth();

    LinearLayout lastChildLayout =
        (LinearLayout) getLayoutInflater().inflate(R.layout.item_build_input_address, null);

    for (int idx = 0, n = array.length(); idx < n; idx++) {
      JSONObject obj = (JSONObject) array.get(idx);
      LinearLayout viewContainer = currentLayoutLine;
      // Copies a level-specific value over the field's global value. This changes the JSONObject
      // in place, so the override stays for later readers of the same array.
      applyLevelValue(obj, currentLevel);
      // Hidden fields never go through the section layout, even when they have sections.
      if (obj.has("sections") && !obj.getString("type").equalsIgnoreCase("hidden")) {
        if (obj.getJSONObject("sections").has("movil")) {
          boolean condition = obj.has("sections")
              && obj.getJSONObject("sections").has("movil")
              && obj.getJSONObject("sections").getJSONObject("movil").has(currentLevel);
          if (condition) {
            // display defaults to the field's own value and can be overridden per level; 0 makes
            // createUIComponent hide the view.
            int display = obj.optInt("display", 0);
            if (obj.getJSONObject("sections")
                .getJSONObject("movil")
                .getJSONObject(currentLevel)
                .has("display")) {
              display = obj.getJSONObject("sections")
                  .getJSONObject("movil")
                  .getJSONObject(currentLevel)
                  .getInt("display");
            }
            // width-pc is a percentage, and a missing one means 100, a full row. Example: 50 gives
            // 0.5.
            double defaultPercent = obj.getJSONObject("sections")
                .getJSONObject("movil")
                .getJSONObject(currentLevel)
                .optDouble("width-pc", 100) / 100;
            String defaultSelected = obj.getJSONObject("sections")
                .getJSONObject("movil")
                .getJSONObject(currentLevel)
                .optString("value", "");
            // The default falls back from the level's value to the movil-wide value, and then to
            // empty.
            if (defaultSelected.isEmpty()) {
              defaultSelected = obj.getJSONObject("sections")
                  .getJSONObject("movil")
                  .optString("value", "");
            }
            //  calcular divisiones y dibujarlas....  -- nuevo parseo para dibujar en varios divs
            List<Integer> divIds = getDivIds(obj, currentLevel);
            // With no div listed, the field goes to the generic div when the container has one,
            // and otherwise to the container itself.
            if (divIds.size() == 0) {
              //agregar so no existe linea en default
              if (currentLayoutLine.findViewById(R.id.layout_div_generic) != null) {
                divIds.add(R.id.layout_div_generic);
              } else {
                divIds.add(currentLayoutLine.getId());
              }
            }
            for (int i = 0, n2 = divIds.size(); i < n2; i++) {
              Logger.debug("LOG DELIVERY",
                  "attempt #: " + i + " in div: " + getResources().getResourceEntryName(divIds.get(i)));
              // A target div other than the container is looked up inside it first and then by
              // walking up the parents, so a field can land in a sibling div.
              if (currentLayoutLine != null && currentLayoutLine.getId() != divIds.get(i)) {
                // si es diferente viewcontainer, selecciona a cual div hace referencia
                Logger.debug("LOG DELIVERY", "viewContainer count " + currentLayoutLine.getChildCount());
                viewContainer = (LinearLayout) currentLayoutLine.findViewById(divIds.get(i));
                if (viewContainer == null) {
                  viewContainer = (LinearLayout) findViewInParents(currentLayoutLine, divIds.get(i));
                }
              }

              if (viewContainer != null) {
                // The last row's tag holds the sum of the width fractions already used; a row
                // without a numeric tag counts as empty.
                lastChildLayout = getLastRow(divIds.get(i), viewContainer);
                double lastSum = 0;
                try {
                  lastSum = (double) lastChildLayout.getTag();
                } catch (Exception ex) {
                }
                Logger.debug("LOG DELIVERY",
                    "sumCount " + lastSum + " inside " + getResources().getResourceEntryName(divIds.get(i))
                        + " for object: " + obj);
                // Example: a row at 0.5 receiving a 0.6 field would reach 1.1, so a new row with
                // tag 0.0 is started. A 0.5 field would fit exactly at 1.0.
                if (lastSum + defaultPercent > 1) {
                  lastChildLayout = addNewRow(viewContainer);
                  lastSum = 0;
                }
                lastChildLayout.addView(
                    createUIComponent(obj, pixelMaxSize, defaultPercent, viewContainer, array,
                        display, defaultSelected));
                Logger.debug("LOG DELIVERY", "createUIComponent " + obj);
                // Stores the running sum for the next field. Each row keeps its own sum,
                // separately in every div this field targets.
                lastChildLayout.setTag((lastSum + defaultPercent));
              } else {
                Logger.debug("LOG DELIVERY", "view parent null, cant add the component");
              }
              // Reset so that the next div lookup starts again from the original container.
              viewContainer = currentLayoutLine;
            }
          }
        }
      } else if (obj.getString("type").equalsIgnoreCase("hidden") && !obj.optString("value",
          "").isEmpty() && (obj.optString("value", "") != null)) {
        //early add, prioridad alta
        if (lastChildLayout.getParent() == null) {
          lastChildLayout = addNewRow(currentLayoutLine);
        }
        addHiddenField(lastChildLayout, obj, pixelMaxSize, currentLayoutLine, array);
      }
      Logger.debug("LOG DELIVERY", "coupon coupon createUIComponent2 " + obj);
    }
    lastChildLayout.clearFocus();

    // The container is made visible even when nothing was added to it.
    if (currentLayoutLine != null) {
      currentLayoutLine.setVisibility(View.VISIBLE);
      Logger.debug("LOG DELIVERY", "coupon coupon currentLayoutLine.clearFocus() "
          + currentLayoutLine.getChildCount());
    }
  }

  /**
   * Searches the subtree of the view, and if the id is absent there, repeats from each ancestor up
   * to the root. Returns null when no ancestor's subtree holds the id.
   */
  private View findViewInParents(View currentLayoutLine, int divId) {
    View view = null;
    if (currentLayoutLine != null) {
      if (currentLayoutLine.findViewById(divId) == null) {
        if (currentLayoutLine.getParent() instanceof View) {
          view = findViewInParents((View) currentLayoutLine.getParent(), divId);
        } else {
          Logger.debug("LOG DELIVERY",
              "the parent is not a View, reach to root UI, the view cant find");
        }
      } else {
        view = currentLayoutLine.findViewById(divId);
      }
    }
    return view;
  }

  /**
   * New rows start with tag 0.0 so that buildInputFields can add fractions to it.
   */
  private LinearLayout addNewRow(LinearLayout viewContainer) {
    LinearLayout lastChildLayout;
    lastChildLayout =
        (LinearLayout) getLayoutInflater().inflate(R.layout.item_build_input_address, null);
    viewContainer.addView(lastChildLayout);
    lastChildLayout.setTag(0.0);
    return lastChildLayout;
  }

  /**
   * Returns the last child of the div with the given id and adds a first row when the div is
   * empty. If that last child is not a LinearLayout, the failed cast is caught and a new row is
   * appended instead. The div must exist under viewContainer; otherwise findViewById returns null
   * and the call throws.
   */
  private LinearLayout getLastRow(int id, LinearLayout viewContainer) {
    LinearLayout lastChildLayout;
    if (((LinearLayout) viewContainer.findViewById(id)).getChildCount() > 0) {
      try {
        lastChildLayout = (LinearLayout) ((LinearLayout) viewContainer.findViewById(id)).getChildAt(
            ((LinearLayout) viewContainer.findViewById(id)).getChildCount() - 1);
      } catch (Exception e) {
        lastChildLayout = addNewRow(((LinearLayout) viewContainer.findViewById(id)));
      }
    } else {
      lastChildLayout = addNewRow(((LinearLayout) viewContainer.findViewById(id)));
    }
    return lastChildLayout;
  }

  /**
   * Hidden fields get a 0.0 fraction and no default value, and the caller never updates the row
   * tag for them, so they leave each row's sum unchanged.
   */
  private void addHiddenField(LinearLayout lastChildLayout, JSONObject obj, int pixelMaxSize,
      LinearLayout currentLayoutLine, JSONArray array) throws JSONException {
    lastChildLayout.addView(
        createUIComponent(obj, pixelMaxSize, 0.0, currentLayoutLine, array, 0, ""));
  }

  /**
   * Promotes sections.movil.<level>.value to the field's top-level value. A field without that
   * path throws JSONException, which is expected and only logged, and the field is left as it was.
   */
  private void applyLevelValue(JSONObject obj, String currentLevel) {
    try {
      if (obj.getJSONObject("sections")
          .getJSONObject("movil")
          .getJSONObject(currentLevel)
          .has("value")) {
        // reader default parameter, override section global
        String defaultValue = obj.getJSONObject("sections")
            .getJSONObject("movil")
            .getJSONObject(currentLevel)
            .getString("value");
        obj.put("value", defaultValue);
        Logger.debug("LOG DELIVERY", "particular value: " + defaultValue + " overwrite global value");
      }
    } catch (JSONException e) {
      Logger.debug("LOG DELIVERY",
          "exception expected trying to reach value to replace. cool bro.");
    }
  }

  /**
   * Reads a comma-separated div list, taking the level's div first and the field's global div as
   * the fallback. Each name goes through getDivResourceId. Example: registered_card,new_card gives
   * the two card divs. An empty list tells the caller to use its default div.
   */
  private List<Integer> getDivIds(JSONObject obj, String currentLevel) throws JSONException {
    List<Integer> arr = new ArrayList<Integer>();
    String divSections = obj.getJSONObject("sections")
        .getJSONObject("movil")
        .getJSONObject(currentLevel)
        .optString("div");
    Logger.debug("LOG DELIVERY", "divSections0: " + obj);
    Logger.debug("LOG DELIVERY", "divSections0: " + divSections);
    if (divSections.isEmpty()) {
      // Fall back to the global definition
      divSections = obj.optString("div");
    }

    if (!divSections.isEmpty()) {
      Logger.debug("LOG DELIVERY", "divSections: " + divSections);
      String[] divups = divSections.split(",");
      for (String divup : divups) {
        arr.add(getDivResourceId(divup));
      }
    }
    return arr;
  }

  /**
   * Names match without regard to case but are not trimmed; anything else, including a name with a
   * leading space, gives layout_div_generic.
   */
  private int getDivResourceId(String divup) {
    int resource = R.id.layout_div_generic;
    if (divup.equalsIgnoreCase("registered_card")) {
      resource = R.id.layout_div_registered_card;
    } else if (divup.equalsIgnoreCase("new_card")) {
      resource = R.id.layout_div_new_card;
    }
    return resource;
  }

  public JSONArray getTestCards() throws JSONException {
    JSONArray cards = new JSONArray();
    for (int i = 0; i <= 4; i++) {
      cards.put(
          new JSONObject().put("id", "" + i).put("alias", "********" + i).put("marca", "********" + i));
    }
    return cards;
  }

  /**
   * Walks the view tree depth first and writes the text into the first EditText whose JSON tag has
   * id numero_tarjeta. The return ends only the current level; after a match inside a nested
   * layout, the parent's loop keeps going.
   */
  public void fillCardNumber(View view, String text) {
    LinearLayout viewEdit = (LinearLayout) view;
    int lenChild = viewEdit.getChildCount();
    View hijo;
    for (int idx = 0; idx < lenChild; idx++) {
      hijo = viewEdit.getChildAt(idx);
      if (hijo instanceof EditText) {
        Logger.error("iarl", "" + hijo.getTag());
        JSONObject obj = (JSONObject) hijo.getTag();
        if (hijo.getTag() != null
            && obj.optString("id", "").compareTo("numero_tarjeta") == 0) {
          ((EditText) hijo).setText(text);
          return;
        }
      } else if (hijo instanceof LinearLayout) {
        fillCardNumber(hijo, text);
      }
    }
  }

  /**
   * Same depth-first search as fillCardNumber, for the fecha_expira field.
   */
  public void fillExpiryDate(View view, String text) {
    LinearLayout viewEdit = (LinearLayout) view;
    int lenChild = viewEdit.getChildCount();
    View hijo;
    for (int idx = 0; idx < lenChild; idx++) {
      hijo = viewEdit.getChildAt(idx);
      if (hijo instanceof EditText) {
        Logger.error("iarl", "" + hijo.getTag());
        JSONObject obj = (JSONObject) hijo.getTag();
        if (hijo.getTag() != null
            && obj.optString("id", "").compareTo("fecha_expira") == 0) {
          ((EditText) hijo).setText(text);
          return;
        }
      } else if (hijo instanceof LinearLayout) {
        fillExpiryDate(hijo, text);
      }
    }
  }

  /**
   * Launches the card.io scanner requiring an expiry date but no CVV or postal code, with manual
   * entry and the confirmation screen turned off and Spanish text. The result comes back to
   * onActivityResult under CARD_IO_REQUEST.
   */
  public void startCardScanner() {
    Intent intent = new Intent(this, CardIOActivity.class);

    intent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
    intent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
    intent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
    intent.putExtra("io.card.payment.hideLogo", true);
    intent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
    intent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION,true);
    intent.putExtra(CardIOActivity.EXTRA_LANGUAGE_OR_LOCALE, "es");

    startActivityForResult(intent, CARD_IO_REQUEST);
  }

  private void updateDuesVisibility(View view) {
    String defaultCountry = settingsPreferences.getString("COUNTRY_ID", "");
    if (!installmentsEnabled && defaultCountry.equals("1") || defaultCountry.equals("1")) {
      view.findViewById(R.id.layout_dues).setVisibility(View.VISIBLE);
    } else {
      view.findViewById(R.id.layout_dues).setVisibility(View.GONE);
    }
  }

  /**
   * Recurses through the form and, for each EditText tagged with id numero_tarjeta, validates the
   * number whenever focus leaves it. Views whose tag is missing or is not JSON text get an empty
   * object and are skipped. With shouldValidate true, the card field also takes focus at once, so
   * its first loss of focus triggers a validation.
   */
  protected void attachCardFocusListeners(ViewGroup parentLayout, final boolean shouldValidate) {
    for (int a = 0; a < parentLayout.getChildCount(); a++) {
      final View v = parentLayout.getChildAt(a);
      if (v instanceof ViewGroup) {
        attachCardFocusListeners((ViewGroup) v, shouldValidate);
      } else {
        JSONObject currentFieldData = new JSONObject();
        try {
          // The tag is the JSONObject set by createUIComponent. It is parsed again from its text,
          // so this works on a separate object.
          currentFieldData = new JSONObject(v.getTag().toString());
        } catch (Exception e) {
          e.printStackTrace();
        }

        if (currentFieldData.has("id") && (currentFieldData.optString("id")
            .equalsIgnoreCase("numero_tarjeta")) && v instanceof EditText) {
          final CheckoutBaseActivity activity = this;
          v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
              if (!hasFocus) {
                validateCardNumber((EditText) v, shouldValidate, activity);
              }
            }
          });
          if (shouldValidate) {
            v.requestFocus();
          }
        }
      }
    }
  }

  /**
   * Starts CardValidationTask with the city id and the typed number, but only when shouldValidate
   * is set and the field is not blank.
   */
  protected void validateCardNumber(EditText v, boolean shouldValidate,
      CheckoutBaseActivity activity) {
    if (v != null && !v.getText().toString().trim().equals("") && shouldValidate) {
      new CardValidationTask(activity, settingsPreferences).execute(
          settingsPreferences.getString("CITY_ID", ""), v.getText().toString());
    }
  }

  /**
   * Switches the form to online payment. The fields are built once from
   * JSON_CONFIG_RESTAURANT_ONLINE_PAY, with the card focus listeners; later calls only change
   * visibility. Registered users (IS_GUEST false) get the saved-cards section, while guests get
   * the card form and the scanner button. The coupon area follows couponOnlinePayment, and the
   * logo is shown only when JSON_CONFIG_LOGO_PAY_ONLINE holds a URL. Any failure is logged and
   * stops the remaining steps.
   */
  public void activatePayOnline(View view) {
    try {
      if (payOnlineBuilt) {
        JSONArray jsonArray =
            new JSONArray(settingsPreferences.getString("JSON_CONFIG_RESTAURANT_ONLINE_PAY", ""));
        buildInputFields(jsonArray, (LinearLayout) view.findViewById(R.id.layout_build_online_pay),
            "checkout");
        attachCardFocusListeners(
            (LinearLayout) view.findViewById(R.id.layout_build_online_pay), true);
        // Cleared only after the build and listeners succeed, so a failed build is tried again on
        // the next call.
        payOnlineBuilt = false;
      }
      updateDuesVisibility(view);
      view.findViewById(R.id.layout_credibanco).setVisibility(View.VISIBLE);
      // The default of true treats a missing flag as a guest.
      if (!settingsPreferences.getBoolean("IS_GUEST", true)) {
        configureCardsSection(view);
      } else {
        view.findViewById(R.id.layout_build_online_pay).setVisibility(View.VISIBLE);
        view.findViewById(R.id.but_card_io).setVisibility(View.VISIBLE);
      }
      view.findViewById(R.id.layout_pay_home).setVisibility(View.GONE);
      view.findViewById(R.id.layout_pay_online).setVisibility(View.VISIBLE);
      if (settingsPreferences.getBoolean("couponOnlinePayment", false)) {
        view.findViewById(R.id.layout_build_set_coupon).setVisibility(View.VISIBLE);
        view.findViewById(R.id.layout_build_coupon).setVisibility(View.VISIBLE);
        activateCoupon(view);
      } else {
        view.findViewById(R.id.layout_build_set_coupon).setVisibility(View.GONE);
        view.findViewById(R.id.layout_build_coupon).setVisibility(View.GONE);
      }
      if (settingsPreferences.getString("JSON_CONFIG_LOGO_PAY_ONLINE", "").isEmpty()) {
        view.findViewById(R.id.layout_credibanco).setVisibility(View.GONE);
      } else {
        Logger.debug("iarl", "iarl payu" + settingsPreferences.getString(
            "JSON_CONFIG_LOGO_PAY_ONLINE", ""));
        Picasso.with(this)
            .load(settingsPreferences.getString("JSON_CONFIG_LOGO_PAY_ONLINE", ""))
            .placeholder(R.drawable.transparente)
            .error(R.drawable.transparente)
            .into((ImageView) view.findViewById(R.id.img_logo_pago));
      }
    } catch (Exception e) {
      Logger.error("LOG DELIVERY", e.toString());
      e.printStackTrace();
    }
  }

  /**
   * Shows the saved-card list and hides the card form. Clicks on edit, new card and each card row
   * are handled by the activity cast to CheckoutRegisterActivity, so only that subclass can reach
   * this path. Card rows are built only when the container is empty.
   */
  private void configureCardsSection(final View view) throws JSONException {
    if (getTestCards() != null && getTestCards().length() > 0) {
      view.findViewById(R.id.layout_edit_cards).setVisibility(View.VISIBLE);
      view.findViewById(R.id.btn_new_card).setVisibility(View.VISIBLE);
      view.findViewById(R.id.layout_build_cards).setVisibility(View.VISIBLE);
      view.findViewById(R.id.img_edit_cards).setOnClickListener((CheckoutRegisterActivity) this);
      view.findViewById(R.id.layout_build_online_pay).setVisibility(View.GONE);
      view.findViewById(R.id.btn_new_card).setOnClickListener((CheckoutRegisterActivity) this);
      // Existing rows are cleared when campaigns are loaded, so they are rebuilt below with
      // current discount labels; otherwise rows already present stay.
      if (((LinearLayout) view.findViewById(
          R.id.layout_cards_container)).getChildCount() > 0 && campaignManager != null
          && campaignManager.getCampaignCount() > 0) {
        ((LinearLayout) view.findViewById(R.id.layout_cards_container)).removeAllViewsInLayout();
      }
      if (((LinearLayout) view.findViewById(R.id.layout_cards_container)).getChildCount() == 0) {
        buildCardRows(view);
      }
    } else {
      view.findViewById(R.id.layout_edit_cards).setVisibility(View.GONE);
      view.findViewById(R.id.layout_build_online_pay).setVisibility(View.VISIBLE);
      view.findViewById(R.id.layout_build_cards).setVisibility(View.GONE);
      view.findViewById(R.id.btn_new_card).setVisibility(View.GONE);
    }
  }

  /**
   * Inflates one row for each entry of AppConfig.getCardsById(). A row shows the alias, an icon
   * for VISA, MASTERCARD, DINERS or AMEX (any other brand gets a generic icon), and a discount
   * label when the entry has a campania array and the campaign manager knows its id. The entry key
   * is the row's tag, and clicks go to the subclass.
   */
  protected void buildCardRows(View view) throws JSONException {
    LinearLayout layoutCard = (LinearLayout) view.findViewById(R.id.layout_cards_container);
    Iterator cardIterator = AppConfig.getCardsById().entrySet().iterator();
    while (cardIterator.hasNext()) {
      Map.Entry cardPair = (Map.Entry) cardIterator.next();
      View v = getLayoutInflater().inflate(R.layout.card_row, null);
      layoutCard.addView(v);
      ((TextView) v.findViewById(R.id.text_card_line1)).setText(
          ((JSONObject) cardPair.getValue()).getString("alias"));
      // ---------------------------- mostrar campaña si es necesario -------------------
      if (((JSONObject) cardPair.getValue()).has("campania")
          && ((JSONObject) cardPair.getValue()).optJSONArray("campania") != null) {
        if (campaignManager != null && campaignManager.findCampaignById(
            ((JSONObject) cardPair.getValue()).getString("id")) != null) {
          v.findViewById(R.id.credit_card_discount_label).setVisibility(View.VISIBLE);
        }
      }
      // ---------------------------- end campaña -------------------
      String marca = ((JSONObject) cardPair.getValue()).optString("marca");
      int img = R.drawable.tarjeta_icon;
      if (marca.compareToIgnoreCase("VISA") == 0) {
        img = R.drawable.visa;
      } else if (marca.compareToIgnoreCase("MASTERCARD") == 0) {
        img = R.drawable.mastercard;
      } else if (marca.compareToIgnoreCase("DINERS") == 0) {
        img = R.drawable.diners;
      } else if (marca.compareToIgnoreCase("AMEX") == 0) {
        img = R.drawable.american;
      }
      ((ImageView) v.findViewById(R.id.img_card_logo)).setImageResource(img);
      v.findViewById(R.id.layout_remove_card).setVisibility(View.INVISIBLE);
      v.setTag(cardPair.getKey());
      Logger.debug("LOG DELIVERY", "entry key: " + cardPair.getKey());
      v.setOnClickListener((CheckoutRegisterActivity) this);
      v.setOnLongClickListener((CheckoutRegisterActivity) this);
      // The count is 1 only right after the first row is added, so exactly one row is clicked
      // automatically and becomes the initial selection.
      if (layoutCard.getChildCount() == 1) {
        v.performClick();
      }
    }
  }

  /**
   * Mirror of activatePayOnline for paying at home. It builds the home-pay fields once, hides the
   * online block and the logo, and shows the coupon area according to couponInHousePayment.
   */
  public void activatePayHome(View view) {
    try {
      if (payHomeBuilt) {
        JSONArray jsonArray =
            new JSONArray(settingsPreferences.getString("JSON_CONFIG_RESTAURANT_HOME_PAY", ""));
        buildInputFields(jsonArray, (LinearLayout) view.findViewById(R.id.layout_pay_home),
            "checkout");
        payHomeBuilt = false;
      }
      view.findViewById(R.id.layout_pay_home).setVisibility(View.VISIBLE);
      view.findViewById(R.id.layout_pay_online).setVisibility(View.GONE);
      view.findViewById(R.id.layout_credibanco).setVisibility(View.GONE);
      if (settingsPreferences.getBoolean("couponInHousePayment", false)) {
        view.findViewById(R.id.layout_build_set_coupon).setVisibility(View.VISIBLE);
        view.findViewById(R.id.layout_build_coupon).setVisibility(View.VISIBLE);
        activateCoupon(view);
      } else {
        view.findViewById(R.id.layout_build_set_coupon).setVisibility(View.GONE);
        view.findViewById(R.id.layout_build_coupon).setVisibility(View.GONE);
      }
    } catch (Exception e) {
      Logger.error("LOG DELIVERY", e.toString());
      e.printStackTrace();
    }
  }

  /**
   * Clears the selected campaign, hides its discount and shows the totals again; campaignManager
   * has to be set.
   */
  protected void resetCardSelection() {
    campaignManager.setSelectedCampaign(null);
    final View bankCouponLayout = findViewById(R.id.coupon_summary);
    final View commonLayout = bankCouponLayout.findViewById(R.id.coupon_summary);

    commonLayout.setVisibility(View.VISIBLE);
    setBankDiscountVisibility(bankCouponLayout, false);
    refreshTotals();
  }

  /**
   * Builds the coupon fields once into layout_build_set_coupon. Both payment modes call this, and
   * the flag keeps the fields from being added twice.
   */
  public void activateCoupon(View view) {
    try {
      if (couponBuilt) {
        JSONArray jsonArray =
            new JSONArray(settingsPreferences.getString("JSON_CONFIG_RESTAURANT_COUPON", ""));
        buildInputFields(jsonArray, (LinearLayout) view.findViewById(R.id.layout_build_set_coupon),
            "checkout");
        couponBuilt = false;
      }
    } catch (Exception e) {
      Logger.error("LOG DELIVERY", e.toString());
      e.printStackTrace();
    }
  }

  /**
   * Chooses the order of the options. gps sorts by distance from the stored gps point and needs
   * that point to be non-empty, key sorts by key, and anything else sorts by displayed value. If
   * the distance or key path throws, for example on a key that is not lat,lon, the options fall
   * back to value order.
   */
  private void buildSpinner(Spinner spinner, JSONObject jsonValues, final String defaultValue,
      String ordenamiento) throws JSONException {

    String gps = settingsPreferences.getString("gps", "");
    Logger.debug("LOG DELIVERY", "Current GPS: " + gps);
    boolean tratamiento = false;
    if (ordenamiento.equalsIgnoreCase("gps")) {
      tratamiento = true;
    }

    try {
      if (tratamiento && !gps.isEmpty()) {
        fillSpinnerByDistance(jsonValues, defaultValue, spinner, gps);
      } else if (ordenamiento.equals("key")) {
        // por key
        fillSpinnerByKey(jsonValues, defaultValue, spinner);
      } else {
        //por valor
        fillSpinnerSorted(jsonValues, defaultValue, spinner);
      }
    } catch (Exception ex) {
      //por valor
      fillSpinnerSorted(jsonValues, defaultValue, spinner);
    }
  }

  /**
   * Parses two lat,lon strings and returns the distance in metres between them from
   * Location.distanceBetween. Example: 0,0 and 0,1 are about 111 km apart. An empty second point
   * returns Float.MAX_VALUE, so it sorts last.
   */
  private float distanceBetweenPoints(String gpsRef, String gpsStr, String label) {
    Logger.debug("LOG DELIVERY", "getDistancePointsGPS: " + gpsRef + " - " + gpsStr);
    String[] refParts = gpsRef.split(",");
    String[] pointParts = gpsStr.split(",");
    float distMinor;
    float[] results = new float[1];
    if (!gpsStr.isEmpty()) {
      Location.distanceBetween(Double.parseDouble(refParts[0]), Double.parseDouble(refParts[1]),
          Double.parseDouble(pointParts[0]), Double.parseDouble(pointParts[1]), results);
      Logger.debug("LOG DELIVERY", "distance: " + results[0] + " Of point: " + label);
      distMinor = results[0];
    } else {
      Logger.debug("LOG DELIVERY", "distance empty Of point: " + label + " return max value");
      distMinor = Float.MAX_VALUE;
    }
    return distMinor;
  }

  /**
   * The keys of jsonValues are lat,lon points and the values are labels. Points are grouped by
   * exact distance so keys at equal distance are all kept, the distinct distances are sorted
   * ascending, and spinner positions follow that order. Example: keys at 300 m, 100 m and 300 m
   * give position 0 for 100 m, then the two 300 m entries in key order. The default selection is
   * the first label equal to defaultValue.
   */
  private void fillSpinnerByDistance(JSONObject jsonValues, final String defaultValue,
      final Spinner spinner, String gpsRef) throws JSONException {
    String value;
    SparseArray<JSONObject> spArraySort = new SparseArray<JSONObject>();
    Iterator iter = jsonValues.keys();
    Map<Float, LinkedList<String>> mapDists = new HashMap<Float, LinkedList<String>>();
    List<Float> distances = new ArrayList<Float>();
    while (iter.hasNext()) {
      String key = (String) iter.next();
      value = jsonValues.getString(key);
      float distance = distanceBetweenPoints(gpsRef, key, value);
      if (!mapDists.containsKey(distance)) {
        // new, add
        LinkedList<String> list = new LinkedList<String>();
        list.add(key);
        mapDists.put(distance, list);
        distances.add(distance);
      } else {
        // repeted, add to linkedlist
        mapDists.get(distance).add(key);
      }
    }
    // sort array of distances
    int cont = 0, selectedIndex = -1;
    Collections.sort(distances);
    for (Float distanceToFind : distances) {
      LinkedList<String> keysAsociated = mapDists.get(distanceToFind);
      for (String assocKey : keysAsociated) {
        Object point = jsonValues.get(assocKey);
        Logger.debug("LOG DELIVERY",
            "value asoc to distance: " + distanceToFind + "-----> " + point);
        if (!defaultValue.isEmpty()
            && selectedIndex == -1
            && defaultValue.compareTo(point.toString()) == 0) {
          selectedIndex = cont;
        }
        // Each entry carries the point as id and the label as nombre; the onclick listener later
        // reads nombre from the selected item.
        spArraySort.append(cont, new JSONObject().put("id", assocKey).put("nombre", point));
        cont++;
      }
    }
    spinner.setAdapter(new LocationSpinnerAdapter(this, spArraySort, false));
    if (selectedIndex != -1) {
      spinner.setSelection(selectedIndex);
    }
  }

  /**
   * Applies the same grouping and ascending sort as fillSpinnerByDistance to an array of objects,
   * using the field named by key as each object's point. The result is a SparseArray keyed 0 to
   * n-1, which toJsonArray can turn back into a JSONArray.
   */
  public SparseArray<JSONObject> sortByDistance(JSONArray storeArray, String gps, String key)
      throws JSONException {
    SparseArray<JSONObject> spArraySort = new SparseArray<JSONObject>();
    Map<Float, LinkedList<JSONObject>> mapDists = new HashMap<Float, LinkedList<JSONObject>>();
    JSONObject json;
    List<Float> distances = new ArrayList<Float>();
    for (int i = 0; i < storeArray.length(); i++) {
      json = storeArray.getJSONObject(i);
      float distance = distanceBetweenPoints(gps, json.getString(key), json.toString());
      if (!mapDists.containsKey(distance)) {
        // new, add
        LinkedList<JSONObject> list = new LinkedList<JSONObject>();
        list.add(json);
        mapDists.put(distance, list);
        distances.add(distance);
      } else {
        // repeted, add to linkedlist
        mapDists.get(distance).add(json);
      }
    }
    // sort array of distances
    int cont = 0;
    Collections.sort(distances);
    for (Float distanceToFind : distances) {
      LinkedList<JSONObject> keysAsociated = mapDists.get(distanceToFind);
      for (int i = 0; i < keysAsociated.size(); i++) {
        JSONObject point = keysAsociated.get(i);
        Logger.debug("LOG DELIVERY",
            "value asoc to distance: " + distanceToFind + "-----> " + point);
        spArraySort.append(cont, point);
        cont++;
      }
    }
    return spArraySort;
  }

  /**
   * Sorts the labels in String natural order, which is case-sensitive with capitals first. Each
   * label serves as both id and nombre, so the keys of jsonValues are not kept.
   */
  private void fillSpinnerSorted(JSONObject jsonValues, final String defaultValue,
      final Spinner spinner) throws JSONException {
    String value;
    SparseArray<JSONObject> spArraySort = new SparseArray<JSONObject>();
    Iterator iter = jsonValues.keys();
    List<String> sortingValues = new ArrayList<String>();
    while (iter.hasNext()) {
      String key = (String) iter.next();
      value = jsonValues.getString(key);
      sortingValues.add(value);
    }
    Collections.sort(sortingValues);
    int cont = 0, selectedIndex = -1;
    for (String pointVal : sortingValues) {
      if (!defaultValue.isEmpty()
          && selectedIndex == -1
          && defaultValue.compareTo(pointVal.toString()) == 0) {
        selectedIndex = cont;
      }
      spArraySort.append(cont,
          new JSONObject().put("id", pointVal).put("nombre", pointVal));
      cont++;
    }
    spinner.setAdapter(new LocationSpinnerAdapter(this, spArraySort, false));
    if (selectedIndex != -1) {
      spinner.setSelection(selectedIndex);
    }
  }

  /**
   * Numeric keys become the SparseArray index, so the adapter sees them in numeric order. Keys
   * that are not numbers take slots 0, 1, 2 and so on in turn. id keeps the key and nombre the
   * value.
   */
  private void fillSpinnerByKey(JSONObject jsonValues, final String defaultValue,
      final Spinner spinner) throws JSONException {
    SparseArray<JSONObject> spArraySort = new SparseArray<JSONObject>();
    Iterator iter = jsonValues.keys();
    List<String> sortingValues = new ArrayList<String>();
    while (iter.hasNext()) {
      String key = (String) iter.next();
      sortingValues.add(key);
    }
    Collections.sort(sortingValues);
    int cont = 0, selectedIndex = -1, notNullableKey = 0;
    JSONObject selected = null;
    for (String keyValue : sortingValues) {
      Object point = jsonValues.get(keyValue);
      JSONObject entry = new JSONObject().put("id", keyValue).put("nombre", point);
      if (!defaultValue.isEmpty()
          && selectedIndex == -1
          && defaultValue.compareTo(point.toString()) == 0) {
        selectedIndex = cont;
        selected = entry;
      }
      try {
        spArraySort.append(Integer.valueOf(keyValue), entry);
      } catch (NumberFormatException exp) {
        spArraySort.append(notNullableKey, entry);
        notNullableKey++;
      }
      cont++;
    }
    spinner.setAdapter(new LocationSpinnerAdapter(this, spArraySort, false));
    if (selectedIndex != -1) {
      spinner.setSelection(spArraySort.indexOfValue(selected));
    }
  }

  /**
   * Builds a spinner from the field's options and order. Bad option data leaves an empty spinner
   * and does not fail the form. When the field has onclick, the listener that shows and hides
   * dependent fields is attached.
   */
  private View createSpinnerView(LinearLayout.LayoutParams layoutParams, JSONObject obj,
      JSONArray array, ViewGroup viewContainer, String setValueSelect)
      throws JSONException {
    View result =
        getLayoutInflater().inflate(R.layout.item_build_spinner, null);
    try {
      buildSpinner(((Spinner) result), obj.getJSONObject("options"), setValueSelect,
          obj.optString("order"));
      // Runs only when the adapter was built, so a numero_cuotas field with broken options does
      // not enable installments.
      checkInstallments(obj);
    } catch (JSONException ex) {
      Logger.debug("LOG DELIVERY", "invalid data for spinner, cant load adapter");
      Logger.debug("LOG DELIVERY", "object to draw: " + obj);
    }
    if (obj.has("onclick")) {
      try {
        attachSpinnerListener(((Spinner) result), obj, array, viewContainer);
      } catch (JSONException ex) {
        Logger.debug("LOG DELIVERY", "invalid data for listener spinner, cant load listener");
        Logger.debug("LOG DELIVERY", "object to draw: " + obj);
      }
    }
    result.setLayoutParams(layoutParams);
    return result;
  }

  private void checkInstallments(JSONObject obj) {
    try {
      if (obj.getString("id").equalsIgnoreCase("numero_cuotas")) {
        installmentsEnabled = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * onclick maps each option label to a comma-separated list of field names, and these are
   * resolved once, here, to the field objects of the same array. On selection, every field in any
   * list is hidden and then the fields for the chosen label are shown. The views are found by tag:
   * createUIComponent tags each view with its own JSONObject, and findViewWithTag compares with
   * equals, which JSONObject does not override, so the match is by identity.
   */
  private void attachSpinnerListener(Spinner spi, JSONObject obj, final JSONArray array,
      final ViewGroup viewContainer) throws JSONException {
    JSONObject jsonFields = obj.getJSONObject("onclick");
    final HashMap<String, ArrayList<JSONObject>> mapObjects =
        new HashMap<String, ArrayList<JSONObject>>();
    String value;
    String[] name;
    Iterator iter = jsonFields.keys();
    int size = array.length();
    while (iter.hasNext()) {
      String key = (String) iter.next();
      value = (String) jsonFields.get(key);
      Logger.debug("LOG DELIVERY", "value to map: " + value);
      name = value.split(",");
      ArrayList<JSONObject> matrixCompobj = new ArrayList<JSONObject>();
      // Scanning the array stops once every name in the list has been found. Example: a,b collects
      // at most those two fields.
      for (int j = 0; j < size && matrixCompobj.size() != name.length; j++) {
        for (int i = 0; i < name.length; i++) {
          if (array.getJSONObject(j).has("name")
              && name[i].compareTo(array.getJSONObject(j).getString("name")) == 0) {
            matrixCompobj.add(array.getJSONObject(j));
            Logger.debug("LOG DELIVERY", "found: " + array.getJSONObject(j));
          }
        }
      }
      mapObjects.put(key, matrixCompobj);
      Logger.debug("LOG DELIVERY", "mapObjects: " + mapObjects);
    }
    spi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        try {
          //         get selected item . nombre
          String nombre =
              ((JSONObject) adapterView.getAdapter().getItem(i)).getString("nombre");
          Logger.debug("LOG DELIVERY", nombre);
          Logger.debug("iarl", "iarl buildListenerForSpinner name " + view.getTag().toString());
          Logger.debug("iarl", "iarl buildListenerForSpinner name " + nombre);
          selectedOption = nombre;
          if (!spinnerInitialized) {
            spinnerInitialized = true;
          } else {
            trackPaymentMethod(nombre, defaultPaymentMethod, true, nombre);
          }
          // ------------------------- PARTE VISIBLE GONE-----------------------
          ArrayList<JSONObject> objectsMatrix =
              mapObjects.get(nombre);
          // Every list is hidden before the chosen one is shown, so a field shared by two options
          // ends up visible whenever the chosen option lists it. A label with no onclick entry
          // shows nothing.
          Iterator iter = mapObjects.values().iterator();
          while (iter.hasNext()) {
            ArrayList<JSONObject> list = (ArrayList<JSONObject>) iter.next();
            for (JSONObject jsonObject : list) {
              try {
                viewContainer.findViewWithTag(jsonObject).setVisibility(View.GONE);
              } catch (NullPointerException ex) {
                Logger.debug("LOG DELIVERY", "View for change visibility GONE not found");
              }
            }
          }
          // ------------------------- PARTE VISIBLE -----------------------
          if (objectsMatrix != null) {
            for (JSONObject jsonObject : objectsMatrix) {
              try {
                viewContainer.findViewWithTag(jsonObject).setVisibility(View.VISIBLE);
                viewContainer.findViewWithTag(jsonObject).clearFocus();
              } catch (NullPointerException ex) {
                Logger.debug("LOG DELIVERY", "View for change visivility VISIBLE not found");
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
  }

  /**
   * Pushes the order_payment_method.chosen event with address, coordinates, city, country, shop
   * id, currency and cart total. Coordinates are sent only when gps splits into exactly two parts;
   * otherwise they are empty strings. If the currency cannot be read, no event is sent, but
   * mustRefreshAddress has already been set.
   */
  public void trackPaymentMethod(String nombre, String defaultMethod, boolean selected, String chosen) {
    mustRefreshAddress = true;
    Bundle extrasBundle = getIntent().getExtras();
    String[] gpsParts = settingsPreferences.getString("gps", "").split(",");
    String city = getCityName();
    String country = getCountryName();

    String currency;
    try {
      currency = new JSONObject(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", ""))
          .getJSONObject("Currency")
          .optString("code", "");
    } catch (JSONException e) {
      Logger.errorWithThrowable(logTag, "An error getting the currency code", e);
      return;
    }

    GtmTracker.pushEventWithParams(this, "order_payment_method.chosen",
        DataLayer.mapOf("locationAddress", getPlainAddress(), "locationLat",
            gpsParts.length == 2 ? gpsParts[0] : "", "locationLon",
            gpsParts.length == 2 ? gpsParts[1] : "", "locationCity", city, "locationCountry", country,
            "shopId", extrasBundle.getString("establecimiento_id"), "currencyCode", currency,
            "cartValue", getIntent().getDoubleExtra("total", 0.0), "orderPaymentMethod", nombre,
            "orderPaymentMethodDefault", defaultMethod, "orderPaymentMethodChanged", selected,
            "orderPaymentMethodChosen", chosen));
  }

  // START TODAS LAS VENTANAS, ETC //

  /**
   * FUNCION UNIVERSAL PARA DIBUJAR UN CAMPO SEGUN SU TIPO.
   *
   * @param obj : atributos a nivel JSON del input tag type
   * @param pixelSize anchura del contenedor
   * @param dividendo fraccion de la anchura que ocupa el campo
   * @param viewContainer vista padre
   * @param array arr con los campos ya parseados desde el Web api
   * @param display 1/0,
   * @param setValueSelect value set to select desde la api
   */
  private View createUIComponent(JSONObject obj, int pixelSize, double dividendo, ViewGroup viewContainer,
      JSONArray array, int display, String setValueSelect) throws JSONException {
    Logger.debug("LOG DELIVERY", "default value component: " + setValueSelect);
    // The width is the container width times the fraction, and the height is full. Example: 1000
    // px at 0.5 gives 500 px, and hidden fields, with 0.0, get width 0.
    LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams((int) (pixelSize * dividendo),
            LinearLayout.LayoutParams.MATCH_PARENT);
    String typeUI = obj.getString("type");
    Logger.debug("LOG DELIVERY", "object: " + obj);
    Logger.debug("LOG DELIVERY", "typeUI: " + typeUI);
    View result;
    // The type string chooses the builder, without regard to case. text maps to the date-picker
    // builder and password to buildInputText, while input uses buildRawInputText.
    if (typeUI.equalsIgnoreCase("select")) {
      result = createSpinnerView(layoutParams, obj, array, viewContainer, setValueSelect);
    } else if (typeUI.equalsIgnoreCase("input")) {
      result = buildRawInputText(layoutParams, obj, setValueSelect);
    } else if (typeUI.equalsIgnoreCase("password")) {
      result = buildInputText(layoutParams, obj, setValueSelect);
    } else if (typeUI.equalsIgnoreCase("text")) {
      result = buildDatePickerInput(layoutParams, obj, setValueSelect);
    } else if (typeUI.equalsIgnoreCase("button")) {
      result = buildButton(layoutParams, obj, setValueSelect, array, viewContainer);
    } else if (typeUI.equalsIgnoreCase("label")) {
      result = buildTextView(layoutParams, obj);
    } else if (typeUI.equalsIgnoreCase("radio")) {
      result = buildRadioButton(layoutParams, obj, array, viewContainer);
    } else if (typeUI.equalsIgnoreCase("checkbox")) {
      result = buildCheckbox(layoutParams, obj, array, viewContainer);
    } else if (typeUI.equalsIgnoreCase("hidden")) {
      result = buildHiddenInput(layoutParams, obj);
    } else {
      result = null;
    }
    if (display == 0) {
      result.setVisibility(View.GONE);
    }
    // The tag is the field's own JSONObject; the spinner listener and the card helpers find and
    // identify views through it.
    result.setTag(obj);
    result.clearFocus();
    return result;
  }

  /**
   * Refills the form from VALUES_FROM_SEARCH, the map of field values saved by checkGPSAgain.
   * Every value is expected to be a string.
   */
  public void restoreSearchValues(ViewGroup viewStructure) {
    String stringFromSearch = settingsPreferences.getString("VALUES_FROM_SEARCH", "");
    if (!stringFromSearch.isEmpty()) {
      try {
        JSONObject objForm = new JSONObject(stringFromSearch);
        Iterator<String> iter = objForm.keys();
        while (iter.hasNext()) {
          String key = iter.next();
          String value = (String) objForm.get(key);
          setFieldValue(viewStructure, key, value);
        }
      } catch (JSONException ex) {
        Logger.debug("LOG DELIVERY", "Json Exception, cant load previous data from search");
      }
    }
  }

  /**
   * Tells whether the form still holds the values last sent for geocoding. With USE_MAP_FOR_LOCATE
   * set, the check is skipped and counts as a match, and the flag is removed so this happens only
   * once. With no saved search the result is false. Otherwise a key present in both with a
   * different value (case ignored) breaks the match, and saved keys missing from the form are
   * ignored. Example: saved calle=10 against form calle=11 gives false.
   */
  public boolean valuesMatchSearch(LinearLayout viewStructure) {
    boolean matches = true;
    if (!settingsPreferences.getBoolean("USE_MAP_FOR_LOCATE", false)) {
      try {
        JSONObject objectValues = new JSONObject();
        objectValues = DeliveryUtils.collectFormValues(viewStructure, objectValues, false);
        String stringFromSearch = settingsPreferences.getString("VALUES_FROM_SEARCH", "");
        Logger.debug("LOG DELIVERY", "objectValues: " + objectValues);
        Logger.debug("LOG DELIVERY", "stringFromSearch: " + stringFromSearch);
        if (stringFromSearch.isEmpty()) {
          return false;
        }
        JSONObject objForm = new JSONObject(stringFromSearch);
        Iterator<String> iter = objForm.keys();
        while (iter.hasNext() && matches) {
          String key = iter.next();
          String value = (String) objForm.get(key);
          // a field present in the form with another value breaks the match
          if (objectValues.has(key) && !objectValues.getString(key).equalsIgnoreCase(value)) {
            matches = false;
          }
        }
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
    } else {
      settingsPreferences.edit().remove("USE_MAP_FOR_LOCATE").commit();
    }
    return matches;
  }

  /**
   * Collects the form values, fills the city's estructura_geolocalizacion templates with them, and
   * saves the raw values as VALUES_FROM_SEARCH for valuesMatchSearch and restoreSearchValues. It
   * then starts geocoding with the dialog showing. A JSON error closes the dialog and shows a toast.
   */
  public void checkGPSAgain(final View viewStructure) {
    progressDialog.setMessage(getString(R.string.msg_loading_location));
    if (!progressDialog.isShowing()) {
      progressDialog.show();
    }
    JSONObject objectValues = new JSONObject();
    try {
      objectValues = DeliveryUtils.collectFormValues((LinearLayout) viewStructure, objectValues, true);
      JSONObject config = new JSONObject(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", ""));
      JSONObject configGeoloc = config.getJSONObject("estructura_geolocalizacion");
      JSONObject filled = DeliveryUtils.fillAddressTemplates(configGeoloc, objectValues);
      settingsPreferences.edit()
          .putString("VALUES_FROM_SEARCH", objectValues.toString())
          .commit();
      requestGeolocation(filled, true);
    } catch (JSONException ex) {
      progressDialog.dismiss();
      Toast.makeText(this, R.string.msg_error_loading_delivery, Toast.LENGTH_SHORT).show();
      ex.printStackTrace();
    }
  }

  /**
   * Finishes with result code 18, carrying the restaurant id, the current gps and NEW_ADDRESS
   * true, with FROM_PROMO false.
   */
  public void redirectToRestaurant(String establecimiento_id) {
    Logger.debug("LOG DELIVERY", "redirect restaurant");
    Intent intentFwFinish = new Intent();
    intentFwFinish.putExtra("restaurant_id", establecimiento_id);
    intentFwFinish.putExtra("gps", settingsPreferences.getString("gps", ""));
    intentFwFinish.putExtra("NEW_ADDRESS", true);
    intentFwFinish.putExtra("FROM_PROMO", false);
    setResult(18, intentFwFinish);
    finish();
  }

  /**
   * Finishes with result code 17 after setting CAME_FROM_REDIRECT_CHECKOUT. commit writes
   * synchronously, so the flag is stored before finish.
   */
  public void redirectToList() {
    Logger.debug("LOG DELIVERY", "redirect list");
    setResult(17);
    settingsPreferences.edit().putBoolean("CAME_FROM_REDIRECT_CHECKOUT", true).commit();
    finish();
  }

  /**
   * Reads the SparseArray by keys 0 to size-1, not by position. That fits arrays from
   * sortByDistance, whose keys run consecutively from 0.
   */
  public JSONArray toJsonArray(SparseArray<JSONObject> spArraySort) {
    JSONArray jsonArray = new JSONArray();
    JSONObject obj;
    for (int i = 0; i < spArraySort.size(); i++) {
      obj = spArraySort.get(i);
      jsonArray.put(obj);
    }
    return jsonArray;
  }

  /**
   * Resumes checkout after the fee check. A guest whose form passes validateCheckoutForm goes on to
   * confirmOrder, and a registered user runs validateForm(null) again. Either failure shows the
   * validate-data toast.
   */
  public void continueAddressChange() {
    Logger.debug("LOG DELIVERY", "continueDeliveryAddressChanged");
    if (this instanceof CheckoutGuestActivity) {
      if (((CheckoutGuestActivity) this).validateCheckoutForm()) {
        // Continue process after validate form instead redirect list
        ((CheckoutGuestActivity) this).confirmOrder();
      } else {
        Toast.makeText(this, R.string.msg_validate_data, Toast.LENGTH_SHORT).show();
      }
    } else if (this instanceof CheckoutRegisterActivity) {
      if (!((CheckoutRegisterActivity) this).validateForm(null)) {
        Toast.makeText(this, R.string.msg_validate_data, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * A recoverable problem shows the Play Services error dialog with request code 9000, and an
   * unrecoverable one finishes the activity. Both return false.
   */
  public boolean checkPlayServices() {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
      } else {
        Logger.info("PlayServices", "This device is not supported.");
        finish();
      }
      return false;
    }
    return true;
  }

  /**
   * Initialization runs only when no usable push token exists, and getPushToken also reports none
   * after an app update.
   */
  public void registerGcm() {
    if (checkPlayServices()) {
      if (getPushToken(getApplicationContext()).isEmpty()) {
        ClickDeliveryApplication.appInitializer.initialize();
      }
    } else {
      Logger.info("GcmInfo", "No valid Google Play Services APK found.");
    }
  }

  public void loadConfig() {
    ConfigLoadTask conf = new ConfigLoadTask(this, settingsPreferences);
    conf.execute(new String[0]);
  }

  /**
   * Only status 0 is a good reply. It is wrapped in a BannerResponse and stored on the application
   * for loadBrandingImage. Any other status, or a failure while parsing, clears it, and banners then
   * use their default images.
   */
  protected void storeConfig(JSONObject result, int status) {
    if (status == 0) {
      try {
        ((ClickDeliveryApplication) getApplication()).bannerResponse = new BannerResponse(result);
      } catch (Exception ex) {
        ((ClickDeliveryApplication) getApplication()).bannerResponse = null;
      }
    } else {
      ((ClickDeliveryApplication) getApplication()).bannerResponse = null;
    }
  }

  /**
   * Sends a brandingCampaign analytics event only when the image is really on screen; isShown also
   * checks the parents. The action is section.bannerName and the label is the banner label.
   */
  public void sendBrandingEvent(BannerSection bannerSection, BrandingBanner bannerImage,
      ImageView imageView) {

    // Get tracker.
    Tracker t = ((ClickDeliveryApplication) getApplication()).getTracker();

    if (imageView.isShown()) {

      // Build and send an Event.
      t.send(new HitBuilders.EventBuilder().setCategory("brandingCampaign")
          .setAction(bannerSection.getSection() + "." + bannerImage.getName())
          .setLabel(bannerImage.getLabel())
          .build());

      Logger.debug("Branding", "Analytics event sent \n"
          + "category: brandingCampaign, action: "
          + bannerSection.getSection()
          + "."
          + bannerImage.getName()
          + ", label: "
          + bannerImage.getLabel());
    }
  }

  /**
   * hide wins and only removes the view. With a successful stored BannerResponse, the first banner
   * of the named section is loaded if its URL is not blank, followed by an impression event. The
   * carrito section gets the fixed-ratio size from loadBannerImage, and other sections load the
   * URL with the resource as fallback. Without such a response the resource image is loaded. A
   * section with no usable banner leaves the view as it was.
   */
  public void loadBrandingImage(ImageView imageView, int resourceIdImg, String sectionName,
      boolean hide) {
    try {
      if (hide) {
        imageView.setVisibility(View.GONE);
      } else {
        ClickDeliveryApplication appInit = (ClickDeliveryApplication) getApplication();
        BannerResponse component = appInit.bannerResponse;
        if (component != null && component.isSuccess()) {
          BannerSection secBranding = component.getSectionByName(sectionName);
          if (secBranding != null) {
            List<BrandingBanner> bannerItem = secBranding.getBanners();
            if (bannerItem != null && bannerItem.size() > 0) {
              BrandingBanner objBranding = bannerItem.get(0);
              if (objBranding.getImageUrl() != null && !objBranding.getImageUrl().trim().isEmpty()) {
                if (imageView.getVisibility() == View.GONE
                    || imageView.getVisibility() == View.INVISIBLE) {
                  imageView.setVisibility(View.VISIBLE);
                }
                if (sectionName.equalsIgnoreCase("carrito")) {
                  loadBannerImage(imageView, objBranding.getImageUrl(), resourceIdImg);
                } else {
                  Picasso.with(this)
                      .load(objBranding.getImageUrl())
                      .fit()
                      .placeholder(resourceIdImg)
                      .error(resourceIdImg)
                      .into(imageView);
                }
                sendBrandingEvent(secBranding, objBranding, imageView);
              }
            }
          }
        } else {
          Picasso.with(this).load(resourceIdImg).fit().placeholder(resourceIdImg).error(resourceIdImg).into(imageView);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  // GET IMAGE FROM BRANDING AND SET THE SIZE FOR CART ACTIVITY
  private void loadBannerImage(ImageView imageView, String imageUrl, int placeholderResource) {
    //Get screen dimensions to calculate scale
    Display display = getWindowManager().getDefaultDisplay();
    // The banner takes the full screen width, with its height at a fixed ratio of the width.
    // Example: 720 px wide gives (int)(720 × 0.22314…) = 160 px high.
    Point size = new Point();
    display.getSize(size);
    int width = size.x;
    double ratio = 0.22314814814814815;

    int bannerWidth = width;
    int bannerHeight = (int) (width * ratio);

    Picasso.with(this).load(imageUrl).resize(bannerWidth, bannerHeight).centerCrop().placeholder(placeholderResource).error(
        R.drawable.banner_login).into(imageView);
  }

  /**
   * Returns the stored push token only if it was saved under the current version code. An empty
   * token or a version mismatch returns empty, which makes registerGcm initialize again.
   * Integer.MIN_VALUE as the default makes a missing stored version count as a mismatch.
   */
  private String getPushToken(Context context) {
    final SharedPreferences prefs = DeliveryUtils.getPushPreferences(context);
    String registrationId = prefs.getString("PUSH_TOKEN", "");

    if (registrationId.isEmpty()) {
      Logger.info("GcmInfo", "Registration not found.");
      return "";
    }

    // Check if app was updated; if so, it must clear registration ID
    // since the existing regID is not guaranteed to work with the new
    // app version.
    int registeredVersion = prefs.getInt("APP_VERSION", Integer.MIN_VALUE);
    int currentVersion = DeliveryUtils.getVersionCode(context);
    if (registeredVersion != currentVersion) {
      Logger.info("GcmInfo", "App version changed.");
      return "";
    }
    return registrationId;
  }

  /**
   * Shows the field error and returns false when DeliveryUtils.isValidEmail rejects the text.
   */
  public boolean validateEmail(EditText editUsername) {
    boolean valid = true;
    String emailInput = editUsername.getText().toString();
    if (!DeliveryUtils.isValidEmail(emailInput)) {
      valid = false;
      showFieldError(editUsername, getString(R.string.msg_invalid_email));
    }
    return valid;
  }

  /**
   * Marks the version as checked first, even when the reply is negative. A prompt appears only for
   * a true response whose data carries a version that compareVersions ranks above the installed
   * one. The level then picks the prompt: trivial gives the banner, normal the dated prompt, and
   * critical the blocking popup; other levels do nothing. replaceUI chooses a dialog over the
   * inline banner.
   */
  public void handleVersionCheck(JSONObject result, int resId, boolean replaceUI) {
    AppConfig.setVersionChecked(true);
    Logger.debug("LOG DELIVERY", "result version: " + result);
    if (result.optBoolean("response", false)) {
      String version = DeliveryUtils.getAppVersionName(this);
      JSONObject objResult = result.optJSONObject("data");
      if (objResult != null && DeliveryUtils.compareVersions(version, objResult.optString("version")) < 0) {
        Logger.debug("LOG DELIVERY", "result version 2nd if ");
        updateUrl = objResult.optString("url_estatica");
        String imageUrl = objResult.optString("url_img");
        if (objResult.optString("level").equalsIgnoreCase("trivial")) {
          showTrivialUpdate(updateUrl, replaceUI, imageUrl);
        } else if (objResult.optString("level").equalsIgnoreCase("normal")) {
          showDatedUpdate(updateUrl, objResult.optString("date"), replaceUI, imageUrl);
        } else if (objResult.optString("level").equalsIgnoreCase("critical")) {
          showCriticalUpdatePopup(updateUrl, imageUrl);
        }
      }
    }
  }

  /**
   * Hosts UpdateDialog with the bundle as arguments under tag showCriticalMsg, the tag
   * onConfirmTag reacts to. MESSAGE_TYPE 3, or a dated prompt whose day count is negative, cannot
   * be cancelled.
   */
  private void showUpdateDialog(Bundle bundle) {
    UpdateDialog diag = new UpdateDialog();
    diag.setArguments(bundle);
    if (bundle.getInt("MESSAGE_TYPE") == 3
        || bundle.getInt("UPDATE_POPUP_DAYS_LEFT") < 0) {
      diag.setCancelable(false);
    } else {
      diag.setCancelable(true);
    }
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.add(diag, "showCriticalMsg");
    DeliveryUtils.commitFragmentSafely(getSupportFragmentManager(), ft);
  }

  // LEVEL TRIVIAL
  public void showTrivialUpdate(final String uri, final boolean replaceUI, String emergencyImageUrl) {
    // With replaceUI, shows the dialog with MESSAGE_TYPE 1. Otherwise the inline layout_update_app
    // banner appears and opens uri when tapped.
    if (replaceUI) {
      // show message dialog
      Bundle bundle = new Bundle();
      bundle.putInt("MESSAGE_TYPE", 1);
      bundle.putString("IMAGE_UPDATE_POPUP_URL", emergencyImageUrl);
      bundle.putString("UPDATE_POPUP_URL", updateUrl);
      showUpdateDialog(bundle);
    } else {
      //  update pending, show popup
      findViewById(R.id.layout_update_app).setVisibility(View.VISIBLE);
      TextView txt = (TextView) findViewById(R.id.layout_update_app).findViewById(R.id.text_update_content);
      txt.setText(getResources().getText(R.string.text_popup_content_trivial));
      findViewById(R.id.layout_update_app).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          openUrl(uri);
        }
      });
    }
  }

  /**
   * MESSAGE_TYPE 3 makes showUpdateDialog non-cancelable.
   */
  public void showCriticalUpdatePopup(String uri, String emergencyImageUrl) {
    Bundle bundle = new Bundle();
    bundle.putInt("MESSAGE_TYPE", 3);
    bundle.putString("UPDATE_POPUP_URL", uri);
    bundle.putString("IMAGE_UPDATE_POPUP_URL", emergencyImageUrl);
    showUpdateDialog(bundle);
  }

  // LEVEL NORMAL
  public void showDatedUpdate(final String uri, String date, final boolean replaceUI,
      String uriImage) {
    // Counts the days from today's midnight to the given yyyy-MM-dd date; a date three days ahead
    // gives 3. A past date gives a negative count, which makes the dialog non-cancelable or,
    // inline, escalates to the critical popup. Inline text uses singular wording for 1 day, a
    // last-day message for 0, and plural wording otherwise.
    try {
      SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
      Date currentDate = new Date();
      Date myDate = myFormat.parse(date);
      Calendar calendarToday = Calendar.getInstance();
      calendarToday.setTime(currentDate);
      calendarToday.set(Calendar.HOUR_OF_DAY, 0);
      calendarToday.set(Calendar.MINUTE, 0);
      calendarToday.set(Calendar.SECOND, 0);
      calendarToday.set(Calendar.MILLISECOND, 0);
      currentDate = calendarToday.getTime();
      // The parsed date also falls at midnight, so the difference is in whole days before the
      // division.
      int daysLeft = (int) ((myDate.getTime() - currentDate.getTime()) / (1000 * 60 * 60 * 24));
      // buscar config para mostrar flash con link para ir al update
      Logger.debug("LOG DELIVERY", "days left: " + daysLeft);
      if (replaceUI) {
        // show message dialog
        Bundle bundle = new Bundle();
        bundle.putInt("MESSAGE_TYPE", 2);
        bundle.putInt("UPDATE_POPUP_DAYS_LEFT", daysLeft);
        bundle.putString("IMAGE_UPDATE_POPUP_URL", uriImage);
        bundle.putString("UPDATE_POPUP_URL", updateUrl);
        showUpdateDialog(bundle);
      } else {
        if (daysLeft < 0) {
          updateUrl = uri;
          showCriticalUpdatePopup(uri, uriImage);
        } else {
          // show pending updates ._.
          findViewById(R.id.layout_update_app).setVisibility(View.VISIBLE);
          if (daysLeft == 1) {
            TextView txt = (TextView) findViewById(R.id.layout_update_app).findViewById(R.id.text_update_content);
            txt.setText(""
                + getResources().getText(R.string.text_you_have_left_singular)
                + daysLeft
                + " "
                + getResources().getText(R.string.text_day)
                + " "
                + getResources().getString(R.string.text_for)
                + " "
                + getResources().getText(R.string.text_update_this_app));
          } else if (daysLeft == 0) {
            TextView txt = (TextView) findViewById(R.id.layout_update_app).findViewById(R.id.text_update_content);
            txt.setText(getResources().getText(R.string.text_last_update_app));
          } else {
            TextView txt = (TextView) findViewById(R.id.layout_update_app).findViewById(R.id.text_update_content);
            txt.setText(""
                + getResources().getText(R.string.text_you_have_left)
                + daysLeft
                + " "
                + getResources().getText(R.string.text_days)
                + " "
                + getResources().getString(R.string.text_for)
                + " "
                + getResources().getText(R.string.text_update_this_app));
          }
        }
        findViewById(R.id.layout_update_app).setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            openUrl(uri);
          }
        });
      }
    } catch (ParseException e) {
      // An unparseable date only changes the banner text; it does not make the banner visible or
      // clickable.
      TextView txt = (TextView) findViewById(R.id.layout_update_app).findViewById(R.id.text_update_content);
      txt.setText(getResources().getText(R.string.text_trivial_update));
      e.printStackTrace();
    }
  }

  /**
   * When the billete field is visible, the cash entered must be at least the total: the extras
   * total, or the coupon's new_value when couponApplied is set. A zero total with an empty
   * field is filled with 0 and passes. Example: total 25000 with cash 20000 marks the field and
   * returns false. Errors such as an unparseable amount are logged and sent to Crashlytics, and
   * the payment still counts as valid.
   */
  public boolean validateCashPayment(ViewGroup viewStructure, Bundle extrasBundle) {
    boolean isEnable = true;

    try {
      EditText cashEdit = findTaggedEditText(viewStructure, "billete", null);

      if (cashEdit != null && cashEdit.isShown()) {
        double total = extrasBundle.getDouble("total");
        if (couponApplied) {
          total = DeliveryUtils.parseLocaleNumber(CartStore.getCoupon().optString("new_value"));
        }
        String strCash = cashEdit.getText().toString().trim();
        if (total == 0 && strCash.isEmpty()) {
          strCash = "0";
          cashEdit.setText("0");
        }
        double newValue = Double.parseDouble(strCash);
        if (!(newValue >= total)) {
          isEnable = false;
          showFieldError(cashEdit, getString(R.string.msg_cash_not_enough));
        }
      }
    } catch (Exception ex) {
      Logger.errorWithThrowable(logTag, "An error occurred validating the payment", ex);

      Crashlytics.logException(ex);
    }
    return isEnable;
  }

  /**
   * Collects permissions, asking only when at least one is pending. askPermissions is empty here,
   * so nothing is requested unless a subclass overrides it.
   */
  protected void addToList(List<String> permissionsNeeded, String permission) {
    addToListIf(permissionsNeeded, permission, true);
  }

  protected void addToListIf(List<String> permissionsNeeded, String permission, boolean condition) {
    if (condition) {
      permissionsNeeded.add(permission);
    }
  }

  protected void askPermissionsFor(List<String> permissionsNeeded) {
    if (!permissionsNeeded.isEmpty()) {
      askPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]));
    }
  }

  protected void askPermissions(String... permissions) {
  }

  /**
   * Prefers the value cached in AppConfig.getGps and falls back to the stored gps preference,
   * caching that value; saveGps writes both places.
   */
  public String getGpsLocation() {
    String currentGps;
    if (!AppConfig.getGps().isEmpty()) {
      currentGps = AppConfig.getGps();
    } else {
      currentGps = settingsPreferences.getString("gps", "");
      AppConfig.setGps(currentGps);
    }
    return currentGps;
  }

  public void saveGps(String gpsObtained) {
    AppConfig.setGps(gpsObtained);
    Logger.debug("MapsLatLon", gpsObtained);
    // apply writes the preference asynchronously, unlike the commit calls elsewhere; the AppConfig
    // copy is updated at once.
    settingsPreferences.edit().putString("gps", gpsObtained).apply();
  }

  /**
   * Sets fixed defaults on result: forma_pago becomes the credit card label and billete becomes
   * empty. objForm is not read.
   */
  public void addPaymentDefaults(JSONObject result, JSONObject objForm) throws JSONException {
    result.put("forma_pago", "Tarjeta Cr\u00e9dito");
    result.put("billete", "");
  }

  @Override public void onConfirmTag(String tag) {
    // Confirming the update dialog opens the store link and finishes the screen.
    if (tag.compareTo("showCriticalMsg") == 0) {
      openUrl(updateUrl);
      finish();
    }
  }

  @Override public void onCancelTag(String tag) {
  }

  @Override public void onNeutralTag(String tag) {
  }

  /**
   * openSession returning true means a new Appboy session began, which marks data for an in-app
   * refresh in onResume. App indexing starts after connect here and ends in onStop before
   * disconnect.
   */
  @Override protected void onStart() {
    super.onStart();
    // ATTACH LISTENER CLICK Appboy
    appIndexClient.connect();

    if (Appboy.getInstance(this).openSession(this)) {
      refreshData = true;
    }
    Logger.debug("LOG DELIVERY", "mRefreshData " + refreshData);
    AppIndex.AppIndexApi.start(appIndexClient, getAppIndexAction());
  }

  @Override protected void onStop() {
    super.onStop();
    // DETACH LISTENER CLICK Appboy
    AppIndex.AppIndexApi.end(appIndexClient, getAppIndexAction());
    Appboy.getInstance(this).closeSession(this);
    appIndexClient.disconnect();
  }

  /**
   * Registers the in-app message manager for this activity. The refresh is requested once per new
   * session, and only while inAppRefreshEnabled is true.
   */
  @Override protected void onResume() {
    super.onResume();
    // REGISTER LISTENER FOR CLICK MESSAGE Appboy
    AppboyInAppMessageManager.getInstance().registerInAppMessageManager(this);

    if (refreshData && inAppRefreshEnabled) {
      Appboy.getInstance(this).requestInAppMessageRefresh();
      refreshData = false;
    }
  }

  /*------------------------------ SUPERCATEGORIAS ---------------------------------*/

  public View findViewForCategory(ViewGroup viewStructure, String category, View view) {
    // Returns the tab for the enabled cart item with the given name, matching by its position
    // among the enabled items of cart.getItems(), which are the ones that got a tab. Returns null
    // when the bar is not built or no enabled item has that name. viewStructure and view are not
    // read.
    Cart cart = ((ClickDeliveryApplication) getApplication()).superCategories;
    if (supercategViews != null) {
      for (int i = 0, tab = 0; i < cart.getItems().size(); i++) {
        CartItem item = cart.getItems().get(i);
        if (!item.isEnabled()) {
          continue;
        }
        if (item.getName().equalsIgnoreCase(category)) {
          return supercategViews.get(tab);
        }
        tab++;
      }
    }
    return null;
  }

  /**
   * Sorts and filters the session cart's items, then adds one tab for each enabled item to
   * supercateg_bar inside supercategView, which must be set first. With more than 4 enabled items
   * each tab gets a quarter of 90% of the width, so the bar scrolls; otherwise the width is split
   * by the item count. Example: a 1000 px screen with 6 enabled items gives 225 px tabs. Each
   * tab's tag is the item id, read back by updateCategorySelection.
   */
  public void buildSupercategBar(View.OnClickListener supercategClick) {
    saveCategories();

    Display display = getWindowManager().getDefaultDisplay();
    supercategViews = new ArrayList<View>();
    Cart cart = ((ClickDeliveryApplication) getApplication()).superCategories;
    int width =
        cart.countEnabledItems() > 4 ? (int) (display.getWidth() * 0.9) : display.getWidth();
    int divider = cart.countEnabledItems() > 4 ? 4 : cart.getItems().size();
    for (int a = 0; a < cart.getItems().size(); a++) {
      showSupercategBar = true;
      CartItem item = cart.getItems().get(a);
      View view = LayoutInflater.from(this).inflate(R.layout.supercateg_layout, null);
      TextView txtTabSupercateg1 = (TextView) view.findViewById(R.id.text_supercateg1);
      txtTabSupercateg1.setText(item.getName());
      view.setOnClickListener(supercategClick);
      view.setTag(item.getItemId());
      LinearLayout.LayoutParams layoutParams =
          new LinearLayout.LayoutParams(width / divider, LinearLayout.LayoutParams.WRAP_CONTENT);
      view.setLayoutParams(layoutParams);
      if (item.isEnabled()) {
        ((LinearLayout) supercategView.findViewById(R.id.supercateg_bar)).addView(view);
        supercategScroll = (HorizontalScrollView) supercategView.findViewById(R.id.supercateg_scroll);
        supercategViews.add(view);
      }
    }
    updateCategorySelection();
  }

  public void saveCategories() {
    DeliveryUtils.sortCategories(
        ((ClickDeliveryApplication) getApplication()).superCategories.getItems());
  }

  /**
   * Marks the tab of the selected item and shows its indicator, and clears the others. The scroll
   * then jumps to the left end or the right end depending on whether selectedId is above 3.
   */
  public void updateCategorySelection() {

    if (supercategViews != null) {
      int selectedId = -1;
      Cart cart = ((ClickDeliveryApplication) getApplication()).superCategories;
      for (View view : supercategViews) {
        CartItem item = cart.getItem((Integer) view.getTag());
        if (item != null && item.isSelected()) {
          view.setSelected(true);
          view.findViewById(R.id.tab_indicator1).setVisibility(View.VISIBLE);
          selectedId = view.getId();
        } else {
          view.setSelected(false);
          view.findViewById(R.id.tab_indicator1).setVisibility(View.INVISIBLE);
        }
      }
      if (selectedId <= 3) {
        scrollSupercategBar(false);
      } else if (selectedId > 3) {
        scrollSupercategBar(true);
      }
    }
  }

  // push runnable for run with handler to more convenience calculates total screen container
  private void scrollSupercategBar(final boolean toRight) {
    // post queues the scroll behind work already pending on the UI thread, such as laying out the
    // tabs just added. Inside it, runOnUiThread runs at once because post already runs on that
    // thread. toRight true scrolls to the right end.
    if (supercategScroll != null) {
      supercategScroll.post(new Runnable() {
        @Override public void run() {
          runOnUiThread(new Runnable() {
            @Override public void run() {
              if (!toRight) {
                supercategScroll.fullScroll(View.FOCUS_LEFT);
              } else {
                supercategScroll.fullScroll(View.FOCUS_RIGHT);
              }
            }
          });
        }
      });
    }
  }

  // Supercategorias data for express, merqueo, premium and categorys from supercateg search
  public void readSupercategIntent(Intent intent) {
    // Each section keeps its previous value when its extra is absent, empty or not parseable; only
    // valid JSON replaces it.
    showSupercategBar = intent.getBooleanExtra("KEY_LOAD_SUPERCATEG_BAR", false);
    String str = intent.getStringExtra("KEY_SUPERCATEG_EXPRESS_ACTIVE");
    if (str != null && !str.isEmpty()) {
      try {
        expressSection = new JSONObject(str);
      } catch (JSONException e) {
        Logger.debug("LOG DELIVERY", "cant create jsondata for express");
      }
    }
    str = intent.getStringExtra("KEY_SUPERCATEG_MERQUEO_ACTIVE");
    if (str != null && !str.isEmpty()) {
      try {
        merqueoSection = new JSONObject(str);
      } catch (JSONException e) {
        Logger.debug("LOG DELIVERY", "cant create jsondata for merqueo");
      }
    }
    str = intent.getStringExtra("KEY_SUPERCATEG_PREMIUM_ACTIVE");
    if (str != null && !str.isEmpty()) {
      try {
        premiumSection = new JSONObject(str);
      } catch (JSONException e) {
        Logger.debug("LOG DELIVERY", "cant create jsondata for premium");
      }
    }
  }

  /**
   * Merges the Productos and Productos2x1 lists of every establishment into one array. Each
   * product is stamped in place with product_express true and with its establishment's id, name,
   * rating (default 5), comment count (default 0) and logo. With cleanExtras, only products for
   * which filterExtras returns true are kept. Both lists must exist for every establishment.
   */
  protected JSONArray flattenProducts(JSONArray jsonArray, boolean cleanExtras) throws JSONException {
    JSONArray result = new JSONArray();
    for (int a = 0, count = jsonArray.length(); a < count; a++) {
      JSONArray array = jsonArray.getJSONObject(a).getJSONArray("Productos");
      for (int b = 0, size = array.length(); b < size; b++) {
        JSONObject p = array.getJSONObject(b);
        copyEstablishmentInfo(jsonArray, a, p);
        if (cleanExtras == false || filterExtras(p)) {
          result.put(p);
        }
      }
      array = jsonArray.getJSONObject(a).getJSONArray("Productos2x1");
      for (int b = 0, size = array.length(); b < size; b++) {
        JSONObject p = array.getJSONObject(b);
        copyEstablishmentInfo(jsonArray, a, p);

        if (cleanExtras == false || filterExtras(p)) {
          result.put(p);
        }
      }
    }
    return result;
  }

  private void copyEstablishmentInfo(JSONArray jsonArray, int a, JSONObject p)
      throws JSONException {
    p.put("product_express", true);
    p.put("establecimiento_id", jsonArray.getJSONObject(a).getString("establecimiento_id"));
    p.put("establecimiento_nombre", jsonArray.getJSONObject(a).getString("establecimiento_nombre"));
    p.put("establecimiento_rating", jsonArray.getJSONObject(a).optString("establecimiento_rating", "5"));
    p.put("comentarios", jsonArray.getJSONObject(a).optInt("comentarios", 0));
    p.put("establecimiento_logo", jsonArray.getJSONObject(a).optString("establecimiento_logo", ""));
  }

  /**
   * Returns true when any extra in any group has a TipoProducto. Only in that case is GruposExtras
   * replaced by the groups that still hold extras, dropping groups whose extras are missing or
   * empty. Example: one group whose extra has a TipoProducto object gives true, so the product is
   * kept when cleaning.
   */
  private boolean filterExtras(JSONObject p) {
    boolean modified = false;
    if (p != null) {
      JSONArray extraGroups = p.optJSONArray("GruposExtras");
      if (extraGroups != null) {
        JSONArray cleanArray = new JSONArray();
        boolean hasAlcohol[] = new boolean[1];
        for (int a = 0; a < extraGroups.length(); a++) {
          JSONObject extraGroup = extraGroups.optJSONObject(a);
          JSONArray extras;
          extras = extraGroup.optJSONArray("Extras");
          extras = filterExtraTypes(extras, hasAlcohol);
          modified = (modified || hasAlcohol[0]);
          try {
            if (extras != null && extras.length() != 0) {
              extraGroup.put("Extras", extras);
              cleanArray.put(extraGroup);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        if (modified) {
          try {
            p.put("GruposExtras", cleanArray);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return modified;
  }

  /**
   * Copies the extras unchanged and reports through hasAlcohol[0] whether any of them has a
   * TipoProducto, as an object or a non-empty array; the one-element array serves as an out
   * parameter. Null or empty input returns null and leaves the flag as it was.
   */
  private JSONArray filterExtraTypes(JSONArray extras, boolean hasAlcohol[]) {
    JSONArray array = null;
    if (extras != null && extras.length() != 0) {
      array = new JSONArray();
      hasAlcohol[0] = false;
      for (int idx = 0, n = extras.length(); idx < n; idx++) {
        JSONObject jsonObject = extras.optJSONObject(idx);
        JSONObject productType = jsonObject.optJSONObject("TipoProducto");
        JSONArray arr = jsonObject.optJSONArray("TipoProducto");
        hasAlcohol[0] = (productType != null || (arr != null && arr.length() != 0) || hasAlcohol[0]);
        array.put(jsonObject);
      }
    }
    return array;
  }

  // AppBoy Log Custom Events
  protected void logRestaurantSearch(JSONObject restaurant, boolean open, View v)
      throws JSONException {

    // Only selections made with an empty search box are logged. The restaurant id and name become
    // custom Appboy attributes, and an app_searched_restaurant event records the name and whether
    // it is open. v must be an EditText.
    boolean isTextSearch = (!((EditText) v).getText().toString().isEmpty());

    if (!isTextSearch) {
      Appboy.getInstance(this)
          .getCurrentUser()
          .setCustomUserAttribute("app_last_searched_restaurant_id", restaurant.optString("id", ""));
      Appboy.getInstance(this)
          .getCurrentUser()
          .setCustomUserAttribute("app_last_searched_restaurant",
              restaurant.optString("nombre", ""));
      Appboy.getInstance(this)
          .logCustomEvent("app_searched_restaurant",
              new AppboyProperties().addProperty("restaurant", restaurant.optString("nombre", ""))
                  .addProperty("is_open", open));
    }
  }

  public void openUpdateUrl(int viewId, String url) {
    // viewId is not used; url is opened through openUrl.
    openUrl(url);
  }

  //------------------------- UTILITY FUNC FOR UI --------------------------
  protected String getCountryName() {
    return ((ClickDeliveryApplication) getApplication()).getCountryName();
  }

  protected String getCityName() {
    // CITY_ID must hold a number; Integer.valueOf throws on an empty or non-numeric value.
    return ((ClickDeliveryApplication) getApplication()).getNameForCity(
        settingsPreferences.getString("COUNTRY_ID", ""),
        Integer.valueOf(settingsPreferences.getString("CITY_ID", "")));
  }

  protected String getPlainAddress() {
    // Address plus city saved by requestGeolocation.
    return settingsPreferences.getString("PLAIN_ADDRESS", "");
  }
  //------------------------- END UTILITY FUNC FOR UI --------------------------

  public void sendPromoClickedEvent(JSONObject prod) {
    // Sends a promo-clicked event with location, currency and the product's prices, id and name.
    // gps must be lat,lon because both parts are read, and any failure is only logged.
    try {
      JSONObject cur =
          new JSONObject(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", "")).getJSONObject(
              "Currency");
      String currency = (cur != null) ? cur.optString("code") : "";
      String[] gpsParts = settingsPreferences.getString("gps", "").split(",");
      GtmTracker.sendPromoClicked(this, getPlainAddress(), gpsParts[0], gpsParts[1], getCityName(),
          getCountryName(), currency, prod.optString("precio"), prod.optString("precio_normal"),
          prod.optString("id"), prod.optString("nombre")

      );
    } catch (Exception ex) {
      Logger.errorWithThrowable(logTag, "Error sending promo clicked GTM event", ex);
    }
  }

  /**
   * Returns the Action for the app indexing API.
   */
  public Action getAppIndexAction() {
    Thing objectThing = new Thing.Builder().setName("Multis Page").setUrl(Uri.parse(
        "http://[ENTER-YOUR-URL-HERE]")).build();
    return new Action.Builder(Action.TYPE_VIEW).setObject(objectThing)
        .setActionStatus(Action.STATUS_TYPE_COMPLETED)
        .build();
  }
  /*------------------------------ END SUPERCATEGORIAS ---------------------------------*/
}
