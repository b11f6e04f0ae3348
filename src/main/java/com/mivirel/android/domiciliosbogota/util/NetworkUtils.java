package com.mivirel.android.domiciliosbogota.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * Allows to know the connectivity state for a particular context
     * @param context The related context
     * @return true if any network is connected or the context is null, false otherwise
     */
    public static boolean isOnline(Context context) {
        // A null context counts as online, so callers without a context are never blocked.
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                // One connected network is enough; the loop returns at the first connected entry.
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Verifies the current status of a provider
     * @param provider Provider to verify
     * @param context The related context
     * @return Returns the status of a particular provider
     */
    public static boolean isProviderEnabled(String provider, Context context) {
        // Unlike isOnline, a null context is not handled here and is dereferenced directly.
        return ((LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE)).isProviderEnabled(provider);
    }
}
