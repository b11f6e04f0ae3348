package com.mivirel.android.domiciliosbogota.tasks;

import android.content.SharedPreferences;

import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * iniciar_sesion: starts the signed API session at launch. It stores "difference", the server's
 * clock minus the device's in seconds (from the Date header of the server's reply; 0 without
 * one), which the OAuth timestamps add, then gets the request and access tokens. No params;
 * status 1, or 0 on failure.
 */
public class SessionStartTask extends ApiTask {

    private final SharedPreferences preferences;

    public SessionStartTask(CheckoutBaseActivity activity, SharedPreferences preferences) {
        super(activity, "iniciar_sesion");
        this.preferences = preferences;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.apiUrl).openConnection();
            long serverTime = connection.getDate();
            connection.disconnect();
            preferences.edit().putLong("difference",
                    serverTime > 0 ? serverTime / 1000L - System.currentTimeMillis() / 1000L : 0L).commit();
            DeliveryUtils.refreshOAuthToken(preferences);
            return 1;
        } catch (IOException e) {
            Logger.errorWithThrowable("SessionStartTask", "session start failed", e);
            return 0;
        }
    }
}
