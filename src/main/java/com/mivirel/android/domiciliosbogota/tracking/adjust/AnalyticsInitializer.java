package com.mivirel.android.domiciliosbogota.tracking.adjust;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.mivirel.android.domiciliosbogota.ClickDeliveryApplication;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Started by the application: it becomes ClickDeliveryApplication.appInitializer, through which
 * the screens register the device for push messages when no token is stored for this version.
 */
public class AnalyticsInitializer {

    private static final String TAG = "AnalyticsInitializer";
    /** The push sender (project) id of the backend. */
    static final String SENDER_ID = "100000000001";

    private final ClickDeliveryApplication app;

    public AnalyticsInitializer(ClickDeliveryApplication app) {
        this.app = app;
    }

    public void init() {
        ClickDeliveryApplication.appInitializer = this;
    }

    /**
     * Registers for push off the main thread and stores the id as PUSH_TOKEN with the current
     * version code as APP_VERSION in push_settings, where CheckoutBaseActivity.getPushToken reads
     * them. A failed registration stores nothing, so the next screen tries again.
     */
    public void initialize() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String token = GoogleCloudMessaging.getInstance(app).register(SENDER_ID);
                    SharedPreferences prefs = DeliveryUtils.getPushPreferences(app);
                    prefs.edit()
                            .putString("PUSH_TOKEN", token)
                            .putInt("APP_VERSION", DeliveryUtils.getVersionCode(app))
                            .commit();
                } catch (IOException e) {
                    Logger.errorWithThrowable(TAG, "push registration failed", e);
                }
                return null;
            }
        }.execute();
    }
}
