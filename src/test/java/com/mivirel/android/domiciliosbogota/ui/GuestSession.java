package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.network.HttpApiClient;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * A rule for the screens' tests: the backend stand-in, and the state the splash leaves for a new guest
 * (start-up data and default city stored, signed session open).
 */
final class GuestSession extends BackendSession {

    @Override
    protected void before() throws Exception {
        super.before();
        JSONObject data = backend.state().loadApp("").getJSONObject("data");
        JSONObject city = data.getJSONObject("default");
        settings.edit().putString("cities", data.getJSONObject("ciudades").toString())
                .putString("countries", data.getJSONObject("paises").toString())
                .putString("JSON_INIT_CONFIG_CITY", city.toString()).putString("CITY_ID", city.getString("id"))
                .putString("COUNTRY_ID", city.getString("pais_id")).commit();
        HttpApiClient.setContext(RuntimeEnvironment.getApplication());
        DeliveryUtils.refreshOAuthToken(settings);
    }
}
