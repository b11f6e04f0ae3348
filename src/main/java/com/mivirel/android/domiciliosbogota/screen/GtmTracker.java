/*
 * Sends analytics events to the Google Tag Manager data layer. Each push method gets the DataLayer
 * from TagManager for the given Context, builds a map of string keys to values, picks an event
 * name from its flags, and pushes it. Most then write the same name and map to the log through
 * logEvent. Some values come from shared static state: ClickDeliveryApplication.attribution and
 * screenBreadCrumb, and the user id from AppConfig. Every push method catches any Exception and
 * only prints it, then logs it to Crashlytics or Logger, so a tracking failure never reaches the
 * caller.
 */
package com.mivirel.android.domiciliosbogota.screen;

import android.content.Context;

import com.mivirel.android.domiciliosbogota.ClickDeliveryApplication;
import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.Map;

/**
 * Holds only static methods and no instance state; the state it reads lives in
 * ClickDeliveryApplication and AppConfig.
 */
public class GtmTracker {
    private static final String TAG = GtmTracker.class.getSimpleName();

    /**
     * Pushes the caller's map under eventName unchanged. logEvent runs after the push, so if
     * logging fails the event is already pushed and the error goes to Crashlytics.
     */
    public static void pushEventWithParams(final Context context,
                                           final String eventName,
                                           final Map<String, Object> params) {
        try {
            DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
            dataLayer.pushEvent(eventName, params);
            logEvent(eventName, params);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Reports install attribution as app.installed. Each of the four fields falls back to "" when
     * attribution itself or that field is null, so the map always holds all four keys; a null
     * attribution yields four empty strings.
     */
    public static void trackFirstAppLaunch(final Context context) {
        try {
            String installNetwork = "", installAdgroup = "", installCampaign = "", installCreative = "";
            if (ClickDeliveryApplication.attribution != null && ClickDeliveryApplication.attribution.network != null) {
                installNetwork = ClickDeliveryApplication.attribution.network;
            }
            if (ClickDeliveryApplication.attribution != null && ClickDeliveryApplication.attribution.adgroup != null) {
                installAdgroup = ClickDeliveryApplication.attribution.adgroup;
            }
            if (ClickDeliveryApplication.attribution != null && ClickDeliveryApplication.attribution.campaign != null) {
                installCampaign = ClickDeliveryApplication.attribution.campaign;
            }
            if (ClickDeliveryApplication.attribution != null && ClickDeliveryApplication.attribution.creative != null) {
                installCreative = ClickDeliveryApplication.attribution.creative;
            }
            DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();

            Map<String, Object> dataLayerMap = DataLayer.mapOf(
                    "installNetwork", installNetwork,
                    "installAdgroup", installAdgroup,
                    "installCampaign", installCampaign,
                    "installCreative", installCreative
            );

            dataLayer.pushEvent("app.installed", dataLayerMap);
            logEvent("app.installed", dataLayerMap);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "ERROR sending event: firstAppLaunchAfterInstall");
        }
    }

    /**
     * Pushes screen.opened with the constant's name, its type, and the current breadcrumb. The log
     * line embeds ScreenName.toString(), for example "screenName='cart', screenType='cart'".
     * Unlike the other push methods this one never calls logEvent.
     */
    public static void trackScreen(final Context context, final ScreenName screenName) {
        try {
            Logger.info(TAG, "Event name -> {Screen view change: " + screenName + "}");

            DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
            boolean isUserLoggedIn = false;

            // The logged-in flag and the reported userId both come from AppConfig.getUserId(); a
            // non-empty value counts as logged in.
            if (!AppConfig.getUserId().isEmpty()) {
                isUserLoggedIn = true;
            }

            Map<String, Object> dataLayerMap = DataLayer.mapOf(
                    "screenName", screenName.name(),
                    "screenType", screenName.getType(),
                    "screenBreadCrumb", ClickDeliveryApplication.screenBreadCrumb,
                    "userLoggedIn", isUserLoggedIn,
                    "userId", AppConfig.getUserId()
            );

            dataLayer.pushEvent("screen.opened", dataLayerMap);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "ERROR sending event: sendScreenView");
        }
    }

    /**
     * The existing flag picks the event name: true gives address_update.submitted, false gives
     * address.submitted. The four location strings go into the map as passed.
     */
    public static void sendLocationSubmitted(final Context context, final String locationGPS, String cityName, String country, String method, boolean existing) {
        try {
            DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();

            Map<String, Object> dataLayerMap = DataLayer.mapOf(
                    "locationAddress", locationGPS,
                    "locationCity", cityName,
                    "locationCountry", country,
                    "locationMethod", method
            );

            String eventName = "address.submitted";

            if (existing == true) {
                eventName = "address_update.submitted";
            }

            dataLayer.pushEvent(eventName, dataLayerMap);
            logEvent(eventName, dataLayerMap);

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Pushes the caller's orderMap as is; the only choice made here is the name, with success
     * false switching it to order_coupon.failed.
     */
    public static void pushCouponEvent (final Context context, Map<String, Object> orderMap, boolean success) {
        try {
            DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();

            String eventName = "order_coupon.submitted";
            if (!success) {
                eventName = "order_coupon.failed";
            }

            dataLayer.pushEvent(eventName, orderMap);
            logEvent(eventName, orderMap);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Pushes two events from one map: register.started first, then register.completed or
     * register.failed depending on success. registrationErrorMessage is added before both pushes,
     * so on failure the started event carries the error message too. Only the started event goes
     * through logEvent.
     */
    public static void pushSignUpEvent(final Context context, boolean success, String regType, String errorMessage){
        try {
            DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();

            Map<String, Object> dataLayerMap = DataLayer.mapOf(
                    "registrationType", regType,
                    "userId", AppConfig.getUserId()
            );

            if (!success) {
                dataLayerMap.put("registrationErrorMessage", errorMessage);
            }

            dataLayer.pushEvent("register.started", dataLayerMap);
            logEvent("register.started", dataLayerMap);

            String eventName = "register.completed";

            if (success) {
                dataLayer.pushEvent(eventName, dataLayerMap);
            } else {
                dataLayer.pushEvent("register.failed", dataLayerMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "ERROR sending event: register");
        }
    }

    /**
     * One event, login.succeeded or login.failed, and only the failed one carries
     * loginErrorMessage. userId is read from AppConfig when this runs, so its value depends on
     * whether the id has been stored by then.
     */
    public static void sendLogin(final Context context, boolean success, String loginType, String errorMessage){
        try{
            String eventName = "login.succeeded";
            if (!success) {
                eventName = "login.failed";
            }

            DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
            Map<String, Object> dataLayerMap = DataLayer.mapOf(
                    "loginType", loginType,
                    "userId", AppConfig.getUserId()
            );

            if (!success) {
                dataLayerMap.put("loginErrorMessage", errorMessage);
            }

            dataLayer.pushEvent(eventName, dataLayerMap);
            logEvent(eventName, dataLayerMap);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "ERROR sending event: login");
        }
    }

    /**
     * The userId map is built twice, once for the push and once for the log, so
     * AppConfig.getUserId() is read twice. The event carries the id only if it is still stored
     * when this runs.
     */
    public static void sendLogout(final Context context) {
        try {
            DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
            dataLayer.pushEvent("logout.submitted", DataLayer.mapOf("userId", AppConfig.getUserId()));
            logEvent("logout.submitted", DataLayer.mapOf("userId", AppConfig.getUserId()));
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * loaded true pushes promo_list.loaded and false pushes promo_list.clicked, with the same six
     * location and currency fields. Latitude and longitude are sent as the strings given.
     */
    public static void sendPromoListEvent(final Context context, String locationGPS, String locationLat, String locationLon, String locationCity, String locationCountry, String currency, boolean loaded){
        try {
            DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
            String eventName = "promo_list.loaded";
            Map<String, Object> dataLayerMap = DataLayer.mapOf(
                    "locationAddress", locationGPS,
                    "locationLat", locationLat,
                    "locationLon", locationLon,
                    "locationCountry", locationCountry,
                    "locationCity", locationCity,
                    "currencyCode", currency
            );

            if (!loaded) {
                eventName = "promo_list.clicked";
            }

            dataLayer.pushEvent(eventName, dataLayerMap);
            logEvent(eventName, dataLayerMap);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Always pushes promo.clicked. It adds the promotion's id, name and both prices to the
     * location and currency fields, and the prices stay strings as passed.
     */
    public static void sendPromoClicked(final Context context, String locationGPS, String locationLat, String locationLon, String locationCity, String locationCountry, String currency, String productUnitSalePrice, String productUnitPrice, String promoId, String promoName ){
        try {
            DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
            String eventName = "promo.clicked";
            Map<String, Object> dataLayerMap = DataLayer.mapOf(
                    "locationAddress", locationGPS,
                    "locationLat", locationLat,
                    "locationLon", locationLon,
                    "locationCountry", locationCountry,
                    "locationCity", locationCity,
                    "currencyCode", currency,
                    "productUnitSalePrice", productUnitSalePrice,
                    "productUnitPrice", productUnitPrice,
                    "promoId", promoId,
                    "promoName", promoName
            );

            dataLayer.pushEvent(eventName, dataLayerMap);
            logEvent(eventName, dataLayerMap);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Pushes splash.opened with the five location fields only and no user id.
     */
    public static void sendSplashOpened(final Context context, String locationGPS, String locationLat, String locationLon, String locationCity, String locationCountry) {
        try {
            DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
            String eventName = "splash.opened";
            Map<String, Object> dataLayerMap = DataLayer.mapOf(
                    "locationAddress", locationGPS,
                    "locationLat", locationLat,
                    "locationLon", locationLon,
                    "locationCountry", locationCountry,
                    "locationCity", locationCity
            );

            dataLayer.pushEvent(eventName, dataLayerMap);
            logEvent(eventName, dataLayerMap);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns a fixed raw resource id for the bundled container file; nothing is chosen at
     * runtime.
     */
    public static int getGtmContainerResource() {
        return R.raw.gtm_release_binary_updated;
    }

    /**
     * Reads the container id from a string resource, so the value comes from the app's resources
     * rather than code.
     */
    public static String getGtmContainerId(Context context) {
        return context.getString(R.string.gtm_container_id_live);
    }

    /**
     * Formats the map as one key:value line per entry and logs it under TAG. For example,
     * {loginType=email, userId=42} logs the lines "loginType:email" and "userId:42", in the map's
     * iteration order. Null values print as "null" through String.valueOf. It is declared to throw
     * Exception, and every caller invokes it inside its try.
     */
    private static void logEvent(final String name, final Map<String, Object> params) throws Exception {
        String parameters = "";

        for (Object e : params.entrySet()) {
            Map.Entry entrySet = (Map.Entry) e;

            parameters += entrySet.getKey() + ":" + String.valueOf(entrySet.getValue()) + "\n";
        }

        Logger.info(TAG, "Event name -> {" + name + "}\nparameters -> {\n" + parameters + "}");
    }
}
