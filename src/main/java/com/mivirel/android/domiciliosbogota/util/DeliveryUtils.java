package com.mivirel.android.domiciliosbogota.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.mivirel.android.domiciliosbogota.ClickDeliveryApplication;
import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.network.HttpApiClient;
import com.mivirel.android.domiciliosbogota.supercategory.CartItem;
import com.mivirel.android.domiciliosbogota.tasks.ApiTask;
import com.mivirel.android.domiciliosbogota.tasks.GetPromosTask;
import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.ui.DeepLinkOrPushResultActivity;
import com.mivirel.android.domiciliosbogota.ui.dialogs.AlertMessageDialog;
import com.mivirel.android.peru.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oauth.signpost.exception.OAuthException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens, adapters and network code: money formatting, the dynamic
 * form and address engine, the checkout JSON, credentials, server time, deep links and versions.
 */
public final class DeliveryUtils {

    private static final String TAG = "DeliveryUtils";
    private static final String API_CLIENT_ID = "delivery-app";
    private static final String CONSUMER_KEY = "delivery-app-key";
    private static final String CONSUMER_SECRET = "delivery-app-secret";
    /** A template placeholder: the field name between braces, e.g. {calle}. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

    private DeliveryUtils() {
    }

    // ------------------------------------------------------------------ money

    /**
     * Formats an amount with the city's Currency object: "symbol" (default "$"), "decimals"
     * (default 0), "thousands_separator" (default ".") and "decimal_separator" (default ","),
     * rounding half up. An empty object gives the defaults: 12500 becomes "$12.500".
     */
    public static String formatMoney(double amount, JSONObject currency) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        symbols.setGroupingSeparator(separator(currency, "thousands_separator", '.'));
        symbols.setDecimalSeparator(separator(currency, "decimal_separator", ','));
        DecimalFormat format = new DecimalFormat("#,##0", symbols);
        int decimals = currency.optInt("decimals", 0);
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        format.setRoundingMode(RoundingMode.HALF_UP);
        String symbol = currency.optString("symbol", "$");
        format.setPositivePrefix(symbol);
        format.setNegativePrefix("-" + symbol);
        return format.format(amount);
    }

    private static char separator(JSONObject currency, String key, char fallback) {
        String value = currency.optString(key, "");
        return value.isEmpty() ? fallback : value.charAt(0);
    }

    /**
     * Parses a server amount with the device locale, then formats it like formatMoney.
     */
    public static String formatMoneyFromString(String amount, JSONObject currency)
            throws ParseException {
        return formatMoney(parseLocaleNumber(amount), currency);
    }

    public static double parseLocaleNumber(String s) throws ParseException {
        return NumberFormat.getInstance().parse(s).doubleValue();
    }

    // ------------------------------------------------------------------ fragments

    /**
     * Commits, or commits allowing state loss once the activity state is saved, so that a
     * dialog posted from a late callback does not throw.
     */
    public static void commitFragmentSafely(FragmentManager fm, FragmentTransaction ft) {
        if (fm.isStateSaved()) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
    }

    // ------------------------------------------------------------------ forms

    /**
     * Puts name -> value for every field view under the layout (views tagged with their field
     * JSONObject by CheckoutBaseActivity.createUIComponent): EditText text, Spinner selected
     * "nombre", CheckBox "true"/"false", RadioGroup checked button text. Values are Strings. With
     * visibleOnly (the address search), a field the user cannot see (GONE, itself or a parent) is
     * left out, except fields of type hidden, which are GONE by construction and carry fixed values.
     */
    public static JSONObject collectFormValues(LinearLayout layout, JSONObject into,
                                               boolean visibleOnly) throws JSONException {
        collectFields(layout, into, visibleOnly);
        return into;
    }

    private static void collectFields(ViewGroup group, JSONObject into, boolean visibleOnly)
            throws JSONException {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            JSONObject field = child.getTag() instanceof JSONObject ? (JSONObject) child.getTag() : null;
            boolean hiddenType = field != null && field.optString("type").equalsIgnoreCase("hidden");
            if (visibleOnly && child.getVisibility() == View.GONE && !hiddenType) {
                continue;
            }
            String name = field == null ? "" : field.optString("name", "");
            if (!name.isEmpty() && child instanceof EditText) {
                into.put(name, ((EditText) child).getText().toString());
            } else if (!name.isEmpty() && child instanceof CheckBox) {
                into.put(name, String.valueOf(((CheckBox) child).isChecked()));
            } else if (!name.isEmpty() && child instanceof Spinner) {
                Object item = ((Spinner) child).getSelectedItem();
                into.put(name, item instanceof JSONObject ? ((JSONObject) item).optString("nombre")
                        : item == null ? "" : item.toString());
            } else if (!name.isEmpty() && child instanceof RadioGroup) {
                View checked = child.findViewById(((RadioGroup) child).getCheckedRadioButtonId());
                into.put(name, checked instanceof RadioButton
                        ? ((RadioButton) checked).getText().toString() : "");
            } else if (child instanceof ViewGroup) {
                collectFields((ViewGroup) child, into, visibleOnly);
            }
        }
    }

    /**
     * Fills the city's estructura_geolocalizacion: each key holds a text with {field} placeholders
     * that take the collected form values (a missing value gives ""; runs of spaces left by empty
     * fields are collapsed). Example: {"address":"{calle} # {numero}","city":"Lima"} with
     * calle=Av. Arequipa, numero=120 gives address "Av. Arequipa # 120", city "Lima". The result
     * holds Strings only, as requestGeolocation expects.
     */
    public static JSONObject fillAddressTemplates(JSONObject template, JSONObject values)
            throws JSONException {
        JSONObject filled = new JSONObject();
        Iterator<String> keys = template.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Matcher matcher = PLACEHOLDER.matcher(template.optString(key, ""));
            StringBuffer text = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(text,
                        Matcher.quoteReplacement(values.optString(matcher.group(1).trim(), "")));
            }
            matcher.appendTail(text);
            filled.put(key, text.toString().replaceAll("\\s+", " ").trim());
        }
        return filled;
    }

    // ------------------------------------------------------------------ checkout JSON

    /**
     * The order's user block. "Recibe" (who receives the order) holds the name, the payment
     * defaults (the caller later writes forma_pago into it) and the restaurant's extra checkout
     * fields; extraData, when given, is merged into the root.
     */
    public static JSONObject buildOrderJson(String fullName, LinearLayout additionalData,
                                            String pushToken, String formaPago, String billete,
                                            JSONObject extraData, boolean takeout)
            throws JSONException {
        JSONObject recibe = new JSONObject();
        recibe.put("nombre", fullName);
        recibe.put("forma_pago", formaPago);
        recibe.put("billete", billete);
        if (additionalData != null) {
            collectFormValues(additionalData, recibe, false);
        }
        JSONObject order = new JSONObject();
        order.put("Recibe", recibe);
        order.put("push_token", pushToken);
        order.put("plataforma", "ANDROID");
        order.put("para_llevar", takeout);
        if (extraData != null) {
            Iterator<String> keys = extraData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                order.put(key, extraData.get(key));
            }
        }
        return order;
    }

    /**
     * The establishment block: id, nombre, domicilio (delivery fee), the formatted total, the
     * items built by CheckoutGuestActivity.buildProductsJson, comments and subtotal.
     */
    public static JSONObject buildItemJson(String shopId, String shopName, double deliveryFee,
                                           String formattedTotal, JSONArray items, String comments,
                                           double subtotal) throws JSONException {
        return new JSONObject()
                .put("id", shopId)
                .put("nombre", shopName)
                .put("domicilio", deliveryFee)
                .put("total_formato", formattedTotal)
                .put("items", items)
                .put("comentarios", comments)
                .put("subtotal", subtotal);
    }

    public static JSONObject buildOrderSummaryJson(JSONObject establishment, double total,
                                                   double subtotal, int itemsCount,
                                                   String discount, String formattedTotal)
            throws JSONException {
        return new JSONObject()
                .put("establecimiento", establishment)
                .put("total", total)
                .put("subtotal", subtotal)
                .put("cantidad_items", itemsCount)
                .put("descuento", discount)
                .put("total_formato", formattedTotal);
    }

    /**
     * The delivery address: gps, the name the user gave it, the address fields as typed, and the
     * same values joined as the address text.
     */
    public static JSONObject buildAddressJson(String gps, String addressName,
                                              LinearLayout addressLayout) throws JSONException {
        JSONObject fields = collectFormValues(addressLayout, new JSONObject(), true);
        StringBuilder text = new StringBuilder();
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String value = fields.getString(keys.next()).trim();
            if (!value.isEmpty()) {
                text.append(text.length() == 0 ? "" : " ").append(value);
            }
        }
        return new JSONObject()
                .put("gps", gps)
                .put("nombre", addressName)
                .put("direccion", text.toString())
                .put("campos", fields);
    }

    public static JSONObject buildUserJson(String fullName, String email, String password,
                                           String cityId) throws JSONException {
        return new JSONObject()
                .put("nombre", fullName)
                .put("email", email)
                .put("password", password)
                .put("ciudad_id", cityId);
    }

    /**
     * The delivery block sent with pedido_atomico; the caller adds info_pago, info_campaign and
     * cupon. Campaigns are left out when null.
     */
    public static JSONObject buildUserInfoJson(JSONObject userInfo, JSONObject orderData,
                                               JSONArray campaigns, Context context)
            throws JSONException {
        JSONObject delivery = new JSONObject()
                .put("info_usuario", userInfo)
                .put("info_pedido", orderData)
                .put("version_app", getAppVersionName(context))
                .put("plataforma", "ANDROID");
        if (campaigns != null) {
            delivery.put("campanias", campaigns);
        }
        return delivery;
    }

    // ------------------------------------------------------------------ deep links

    /**
     * Reads a deep link, whose query names what to open: promo_id (a promotion), product_id with
     * restaurant_id (a product), or restaurant_id alone (a restaurant); direct=1/true asks to go
     * straight to the menu. Returns the DeepLinkOrPushResultActivity intent and the task that
     * checks it for the user's location (promos by gps, or the restaurant's deep-link coverage),
     * or null for a link that names nothing.
     */
    public static Object[] handleDeepLink(String gps, CheckoutBaseActivity activity, Uri uri) {
        String promoId = uri.getQueryParameter("promo_id");
        String productId = uri.getQueryParameter("product_id");
        String restaurantId = uri.getQueryParameter("restaurant_id");
        String direct = uri.getQueryParameter("direct");
        Intent intent = new Intent(activity, DeepLinkOrPushResultActivity.class);
        intent.putExtra("direct", "1".equals(direct) || "true".equalsIgnoreCase(direct));
        intent.putExtra("GPS_LOCATION", gps);
        AsyncTask<String, Void, Integer> task;
        if (promoId != null && !promoId.isEmpty()) {
            intent.putExtra("FROM_PROMO", true);
            intent.putExtra("promo_id", promoId);
            task = new GetPromosTask(activity, activity.settingsPreferences, intent);
        } else if (productId != null && !productId.isEmpty()) {
            intent.putExtra("FROM_PRODUCT", true);
            intent.putExtra("product_id", productId);
            intent.putExtra("restaurant_id", restaurantId);
            task = new GetPromosTask(activity, activity.settingsPreferences);
        } else if (restaurantId != null && !restaurantId.isEmpty()) {
            intent.putExtra("restaurant_id", restaurantId);
            task = new DeepLinkCoverageTask(activity);
        } else {
            Logger.debug(TAG, "deep link without a known id: " + uri);
            return null;
        }
        return new Object[] { intent, task };
    }

    /**
     * Runs the task of handleDeepLink for the gps point: promos with (user id, gps, city id), the
     * parameters DeepLinkOrPushResultActivity uses, or coverage with (restaurant id, city id, gps).
     */
    public static void dispatchDeepLinkTask(Intent target, AsyncTask<String, Void, Integer> task,
                                            String gps, CheckoutBaseActivity activity) {
        String cityId = activity.settingsPreferences.getString("CITY_ID", "");
        if (task instanceof GetPromosTask) {
            task.execute(AppConfig.getUserId(), gps, cityId);
        } else {
            task.execute(target.getStringExtra("restaurant_id"), cityId, gps);
        }
    }

    /**
     * validar_cobertura_deep_link: {response, en_cobertura, data:{Establecimiento:{...}}} for a
     * restaurant id, city id and gps point. Status 1 with the reply, or 0 with an empty object.
     */
    private static class DeepLinkCoverageTask extends ApiTask {

        DeepLinkCoverageTask(CheckoutBaseActivity activity) {
            super(activity, "validar_cobertura_deep_link");
            result = new JSONObject();
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                JSONObject reply = call("GET", "validar_cobertura_deep_link", "establecimiento_id",
                        params[0], "ciudad_id", params[1], "latlong", params[2]);
                if (reply != null) {
                    result = reply;
                    return 1;
                }
            } catch (IOException e) {
                Logger.errorWithThrowable(TAG, "deep link coverage failed", e);
            }
            return 0;
        }
    }

    /**
     * Rebuilds the app's countries and cities from the saved "cities" ({countryId: {cityId:
     * name}}) and "countries" ({countryId: name}) objects, as BaseFormActivity.loadInitialConfig
     * does: a country is listed only when it has cities. Entries: country {id, nombre, resIdFlag},
     * city {id, nombre}.
     */
    public static void loadCountriesAndCities(JSONObject cities, JSONObject countries,
                                        ClickDeliveryApplication app) throws JSONException {
        HashMap<String, SparseArray<JSONObject>> citiesByCountry = new HashMap<>();
        Iterator<String> countryIds = cities.keys();
        while (countryIds.hasNext()) {
            String countryId = countryIds.next();
            JSONObject countryCities = cities.getJSONObject(countryId);
            SparseArray<JSONObject> parsed = new SparseArray<>();
            Iterator<String> cityIds = countryCities.keys();
            while (cityIds.hasNext()) {
                String cityId = cityIds.next();
                parsed.append(Integer.valueOf(cityId),
                        new JSONObject().put("id", cityId).put("nombre", countryCities.get(cityId)));
            }
            citiesByCountry.put(countryId, parsed);
        }
        SparseArray<JSONObject> countryList = new SparseArray<>();
        Iterator<String> ids = countries.keys();
        while (ids.hasNext()) {
            String countryId = ids.next();
            if (citiesByCountry.containsKey(countryId) && citiesByCountry.get(countryId).size() > 0) {
                countryList.append(Integer.valueOf(countryId), new JSONObject().put("id", countryId)
                        .put("nombre", countries.get(countryId))
                        .put("resIdFlag", getFlagResId(countryId)));
            }
        }
        app.setCitiesByCountry(citiesByCountry);
        app.setCountries(countryList);
    }

    // ------------------------------------------------------------------ versions, device, push

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithThrowable(TAG, "package not found", e);
            return null;
        }
    }

    /**
     * Compares dotted versions part by part as numbers (missing parts count as 0, non-digits are
     * ignored): negative when installed is older than latest. "1.9" < "1.10", "2.0" == "2".
     */
    public static int compareVersions(String installed, String latest) {
        String[] a = installed.split("\\.");
        String[] b = latest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long left = i < a.length ? versionPart(a[i]) : 0;
            long right = i < b.length ? versionPart(b[i]) : 0;
            if (left != right) {
                return left < right ? -1 : 1;
            }
        }
        return 0;
    }

    private static long versionPart(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** The screen diagonal in inches with one decimal, e.g. "5.0". */
    public static String getScreenInches(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        double width = dm.widthPixels / dm.xdpi;
        double height = dm.heightPixels / dm.ydpi;
        return String.format(Locale.US, "%.1f", Math.sqrt(width * width + height * height));
    }

    public static SharedPreferences getPushPreferences(Context context) {
        return context.getSharedPreferences("push_settings", Context.MODE_PRIVATE);
    }

    public static String getAppName(Resources resources) {
        return resources.getString(R.string.app_name);
    }

    // ------------------------------------------------------------------ credentials, crypto

    public static String getApiClientId() {
        return API_CLIENT_ID;
    }

    public static String getConsumerKey() {
        return CONSUMER_KEY;
    }

    public static String getConsumerSecret() {
        return CONSUMER_SECRET;
    }

    /** The "firma" of a call: hex HMAC-SHA1 of method + timestamp with the consumer secret. */
    public static String signWithSecret(String method, String timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(CONSUMER_SECRET.getBytes("UTF-8"), "HmacSHA1"));
            byte[] digest = mac.doFinal((method + timestamp).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "signature failed", e);
            return "";
        }
    }

    /**
     * RSA-encrypts the text (UTF-8) with the X.509 public key of the PEM stream (the asset
     * api4.pem), RSA/ECB/PKCS1Padding, and returns it in Base64 without line breaks.
     */
    public static String encryptWithPemKey(String plain, InputStream pemKey) throws Exception {
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            for (int n; (n = pemKey.read(buffer)) != -1; ) {
                pem.write(buffer, 0, n);
            }
        } finally {
            pemKey.close();
        }
        String body = pem.toString("US-ASCII")
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The flag drawable of a country, named flag_&lt;countryId&gt; (e.g. flag_3); 0, no image, when
     * the app has none for it.
     */
    public static int getFlagResId(String countryId) {
        try {
            return R.drawable.class.getField("flag_" + countryId).getInt(null);
        } catch (Exception e) {
            Logger.debug(TAG, "no flag for country " + countryId);
            return 0;
        }
    }

    // ------------------------------------------------------------------ OAuth, server time

    /**
     * Makes a new OAuth manager (request token) and gets its access token, as after a 401. The
     * OAuth failures come out as IOException, the only failure the network callers handle.
     */
    public static void refreshOAuthToken(SharedPreferences prefs) throws IOException {
        try {
            HttpApiClient.initialize(prefs);
            HttpApiClient.getOauth().retrieveAccessToken();
        } catch (OAuthException e) {
            throw new IOException(e);
        }
    }

    /**
     * Epoch seconds on the server's clock: the device time plus the saved "difference"
     * (server minus device, in seconds).
     */
    public static long getServerTimestamp(long difference) {
        return System.currentTimeMillis() / 1000L + difference;
    }

    // ------------------------------------------------------------------ dialogs

    /** An alert with the message and an accept button; the host is a CheckoutBaseActivity. */
    public static void showErrorDialog(Activity activity, String message) {
        AlertMessageDialog dialog = new AlertMessageDialog();
        dialog.setDeliveryActivity((CheckoutBaseActivity) activity);
        dialog.setMessageText(message);
        dialog.setConfirmText(R.string.but_acept);
        dialog.show(((CheckoutBaseActivity) activity).getSupportFragmentManager(), "error");
    }

    public static void showInfoDialogResId(Activity activity, int titleRes, int messageRes) {
        AlertMessageDialog dialog = new AlertMessageDialog();
        dialog.setDeliveryActivity((CheckoutBaseActivity) activity);
        dialog.setTitleText(titleRes);
        dialog.setMessageText(messageRes);
        dialog.setConfirmText(R.string.but_acept);
        FragmentManager fm = ((CheckoutBaseActivity) activity).getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(dialog, "info");
        commitFragmentSafely(fm, ft);
    }

    // ------------------------------------------------------------------ other

    /** Orders the supercategory tabs by id, so that a tab's id is its position in the list. */
    public static void sortCategories(List<CartItem> items) {
        Collections.sort(items, new Comparator<CartItem>() {
            @Override
            public int compare(CartItem a, CartItem b) {
                return a.getItemId() < b.getItemId() ? -1 : a.getItemId() == b.getItemId() ? 0 : 1;
            }
        });
    }

    public static String getOrderStatusMessage() {
        return "Tu pedido fue <b>recibido</b>. Te avisaremos cuando el restaurante lo confirme.";
    }

    public static String getStoreUrl() {
        return "market://details?id=com.mivirel.android.peru";
    }

    /** Conversion id and label of a first order (new user). */
    public static String getNewUserConversionId() {
        return "1000000001";
    }

    public static String getNewUserConversionLabel() {
        return "first-order";
    }

    /** Conversion id and label of a repeat order. */
    public static String getRepeatOrderConversionId() {
        return "1000000002";
    }

    public static String getRepeatOrderConversionLabel() {
        return "repeat-order";
    }

    /** The purchase collector: the host of the app's backend. */
    public static String getCollectorHost(Resources resources) {
        Uri api = Uri.parse(AppConfig.apiUrl);
        return api.getScheme() + "://" + api.getEncodedAuthority();
    }

    public static String getTrackingId(Resources resources) {
        return resources.getString(R.string.app_name);
    }
}
