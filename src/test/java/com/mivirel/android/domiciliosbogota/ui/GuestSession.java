package com.mivirel.android.domiciliosbogota.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.network.HttpApiClient;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.BackendStandIn;

/**
 * For the location screens' tests: the backend stand-in (and its geocoder) on 127.0.0.1, the state
 * the splash leaves for a new guest (start-up data and default city stored, signed session open),
 * and the wait on the tasks.
 */
final class GuestSession {
    final BackendStandIn backend = new BackendStandIn();
    final SharedPreferences settings;

    GuestSession() throws Exception {
        AppConfig.apiUrl = backend.start();
        AppConfig.geocoderUrl = backend.geocoderUrl();
        Application app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        JSONObject data = backend.state().loadApp("").getJSONObject("data");
        JSONObject city = data.getJSONObject("default");
        settings.edit().putString("cities", data.getJSONObject("ciudades").toString())
                .putString("countries", data.getJSONObject("paises").toString())
                .putString("JSON_INIT_CONFIG_CITY", city.toString()).putString("CITY_ID", city.getString("id"))
                .putString("COUNTRY_ID", city.getString("pais_id")).commit();
        HttpApiClient.setContext(app);
        DeliveryUtils.refreshOAuthToken(settings);
    }

    void stop() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds while the tasks talk to the stand-in (10 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }
}
