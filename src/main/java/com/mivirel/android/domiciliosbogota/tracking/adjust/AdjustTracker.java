/*
 * Builds Adjust SDK events and sends them with Adjust.trackEvent. trackAppEvent and
 * trackAppEventWithCallbacks pass null for what they lack into trackAppEventWithRevenue. That
 * method attaches user, location and device fields as both callback and partner parameters, then
 * any extra ParamMap entries, then revenue in the cart currency. trackAdjustEvent is a separate
 * path that adds order fields, a timestamp with its signature, and session fields read from
 * AppSession. Both paths read the user id from AppConfig at call time.
 */
package com.mivirel.android.domiciliosbogota.tracking.adjust;

import android.app.Activity;
import android.os.Build;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.model.CartStore;
import com.mivirel.android.domiciliosbogota.util.AppSession;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.peru.R;

import java.util.Map;

public class AdjustTracker {

    public static void trackAppEvent(Activity activity,
                                     String eventName,
                                     String country,
                                     String city,
                                     String latlong) {

        trackAppEventWithRevenue(activity, eventName, country, city, latlong, null, null, null);
    }

    public static void trackAppEventWithCallbacks(Activity activity,
                                                  String eventName,
                                                  String country,
                                                  String city,
                                                  String latlong,
                                                  ParamMap callbackParams,
                                                  ParamMap partnerParams) {
        trackAppEventWithRevenue(activity, eventName, country, city, latlong, callbackParams, partnerParams, null);
    }

    /**
     * latlong must be non-null, since it is split on ',' and checked with isEmpty, and country and
     * city must be non-null for valueOrNotSet. For "4.6,-74.1" parts is ["4.6", "-74.1"], giving
     * latitude 4.6 and longitude -74.1.
     */
    public static void trackAppEventWithRevenue(Activity activity,
                                                String eventName,
                                                String country,
                                                String city,
                                                String latlong,
                                                ParamMap callbackParams,
                                                ParamMap partnerParams,
                                                Double revenue) {
        String[] parts = latlong.split(",");
        AdjustEvent adjustEvent = new AdjustEvent(eventName);

        // A user id of "0" is treated as absent for callback parameters, but the partner block
        // below only checks for empty.
        if (!AppConfig.getUserId().isEmpty() && !AppConfig.getUserId().equals("0")) {
            adjustEvent.addCallbackParameter("user_id", AppConfig.getUserId());
            adjustEvent.addCallbackParameter("usuario_id", AppConfig.getUserId());
        }
        adjustEvent.addCallbackParameter("country", valueOrNotSet(country));
        adjustEvent.addCallbackParameter("city", valueOrNotSet(city));

        // An empty latlong still splits to one element, [""], so the isEmpty check is what keeps
        // an empty latitude out.
        if (!latlong.isEmpty() && parts[0] != null) {
            adjustEvent.addCallbackParameter("latitude", parts[0]);
        }

        // Only a point with a comma has a longitude; "4.6" alone sends just the latitude.
        if (!latlong.isEmpty() && parts.length > 1) {
            adjustEvent.addCallbackParameter("longitude", parts[1]);
        }

        adjustEvent.addCallbackParameter("app_version", valueOrNotSet(DeliveryUtils.getAppVersionName(activity)));
        adjustEvent.addCallbackParameter("display_size", valueOrNotSet(DeliveryUtils.getScreenInches(activity)));
        adjustEvent.addCallbackParameter("device_manufacturer", Build.MANUFACTURER);
        adjustEvent.addCallbackParameter("device_model", Build.MODEL);
        // Read once and used for both the callback and the partner device value, so the two always
        // agree.
        boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);
        adjustEvent.addCallbackParameter("device", isTablet ? "Tablet" : "Phone");

        if (!AppConfig.getUserId().isEmpty()) {
            adjustEvent.addPartnerParameter("user_id", AppConfig.getUserId());
        }
        // Unlike the callback copies, city and country go to partner parameters as given, so an
        // empty city is sent empty rather than as "not.set".
        adjustEvent.addPartnerParameter("city", city);
        adjustEvent.addPartnerParameter("country", country);

        if (!latlong.isEmpty() && parts[0] != null) {
            adjustEvent.addPartnerParameter("latitude", parts[0]);
        }

        if (!latlong.isEmpty() && parts.length > 1) {
            adjustEvent.addPartnerParameter("longitude", parts[1]);
        }

        adjustEvent.addPartnerParameter("app_version", valueOrNotSet(DeliveryUtils.getAppVersionName(activity)));
        adjustEvent.addPartnerParameter("display_size", valueOrNotSet(DeliveryUtils.getScreenInches(activity)));
        adjustEvent.addPartnerParameter("device_manufacturer", Build.MANUFACTURER);
        adjustEvent.addPartnerParameter("device_model", Build.MODEL);
        adjustEvent.addPartnerParameter("device", isTablet ? "Tablet" : "Phone");

        // Extra parameters are added after the defaults. Each value passes through valueOrNotSet,
        // so an empty value becomes "not.set".
        if (callbackParams != null) {
            addCallbackParams(adjustEvent, callbackParams);
        }

        if (partnerParams != null) {
            addPartnerParams(adjustEvent, partnerParams);
        }

        // Revenue is attached only when given, and always in CartStore.getCurrency(); for example,
        // 25900.0 in whatever currency code the cart holds.
        if (revenue != null) {
            adjustEvent.setRevenue(revenue, CartStore.getCurrency());
        }

        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Maps "" to "not.set" and returns any other value unchanged; in must be non-null because
     * isEmpty is called on it.
     */
    private static String valueOrNotSet(String in) {
        return in.isEmpty() ? "not.set" : in;
    }

    private static void addCallbackParams(final AdjustEvent adjustEvent,
                                          final ParamMap callbackParams) {

        for (Map.Entry<String, String> entry : callbackParams.entrySet()) {
            adjustEvent.addCallbackParameter(entry.getKey(), valueOrNotSet(entry.getValue()));
        }
    }

    private static void addPartnerParams(final AdjustEvent adjustEvent,
                                         final ParamMap partnerParams) {

        for (Map.Entry<String, String> entry : partnerParams.entrySet()) {
            adjustEvent.addPartnerParameter(entry.getKey(), valueOrNotSet(entry.getValue()));
        }
    }

    /**
     * Parameter names here do not match what is sent: cityId goes out as "ciudad_id", and
     * "usuario_id" is customerId, filled from AppConfig.getUserId() when customerId is null.
     */
    public static void trackAdjustEvent(String adjustEvent, String eventName,
                                        String orderId, String revenue, String currency,
                                        String cityId, String pushToken, String app, String orderNumber, String customerId){

        // The SDK event is built from eventName, while the adjustEvent argument is only sent as
        // the adjust_event callback value.
        AdjustEvent adjustEventT = new AdjustEvent(eventName);

        adjustEventT.addCallbackParameter("adjust_event", adjustEvent);

        if(orderId != null) {
            adjustEventT.addCallbackParameter("id_pedido", orderId);
        }

        if(orderNumber != null) {
            adjustEventT.addCallbackParameter("numero_orden", orderNumber);
        }

        // This key is always set: to customerId, or else to AppConfig.getUserId().
        if(customerId != null) {
            adjustEventT.addCallbackParameter("usuario_id", customerId);
        } else {
            adjustEventT.addCallbackParameter("usuario_id", AppConfig.getUserId());
        }

        if(revenue != null) {
            adjustEventT.addCallbackParameter("revenue", revenue);
        }

        if(pushToken != null) {
            adjustEventT.addCallbackParameter("pushtoken", pushToken);
        }

        if (app != null) {
            adjustEventT.addCallbackParameter("app", app);
        }

        // The same timestamp string feeds both fechahora and the firma signature, so the signature
        // is computed over exactly the time value sent with it.
        String timestamp = String.valueOf(DeliveryUtils.getServerTimestamp(0L));
        adjustEventT.addCallbackParameter("ciudad_id", cityId);
        adjustEventT.addCallbackParameter("fechahora", timestamp);
        adjustEventT.addCallbackParameter("firma", DeliveryUtils.signWithSecret("guardar_adjust", timestamp));
        adjustEventT.addCallbackParameter("version_app", AppSession.appVersion);
        adjustEventT.addCallbackParameter("sistema_operativo", AppSession.osName);
        adjustEventT.addCallbackParameter("version_sistema_operativo", AppSession.osVersion);
        adjustEventT.addCallbackParameter("nombre_dispositivo", AppSession.deviceName);
        adjustEventT.addCallbackParameter("idioma", AppSession.language);

        // Revenue is set only when currency is present. The revenue string is parsed, so "25900"
        // gives 25900.0, and it was already sent as the plain revenue callback parameter.
        if (currency != null ) {
            adjustEventT.setRevenue(Double.parseDouble(revenue), currency);
        }

        Adjust.trackEvent(adjustEventT);
    }
}
