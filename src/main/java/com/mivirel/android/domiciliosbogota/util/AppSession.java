package com.mivirel.android.domiciliosbogota.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Device and app facts of the running session, read once at start and sent with the tracking
 * callbacks.
 */
public class AppSession {

    public static String appVersion;
    public static String osName;
    public static String osVersion;
    public static String deviceName;
    public static String language;

    public AppSession(Context context) {
        appVersion = DeliveryUtils.getAppVersionName(context);
        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
        deviceName = Build.MODEL;
        language = Locale.getDefault().getLanguage();
    }
}
