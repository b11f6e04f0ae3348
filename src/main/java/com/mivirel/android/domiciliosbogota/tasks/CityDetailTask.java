package com.mivirel.android.domiciliosbogota.tasks;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * get_ciudad: the city's config. Param: city id. Result {response, data:{ciudad:{id, pais_id,
 * nombre, estructura_direccion, estructura_geolocalizacion, Currency, ...}}}; status 1, 2 for a
 * city the server does not know, 0 on failure (empty object).
 */
public class CityDetailTask extends ApiTask {

    public CityDetailTask(CheckoutBaseActivity activity) {
        super(activity, "get_ciudad");
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONObject reply = call("GET", "get_ciudad", "ciudad_id", params[0]);
            result = reply;
            JSONObject data = reply.optJSONObject("data");
            return data != null && data.optJSONObject("ciudad") != null ? 1 : 2;
        } catch (IOException e) {
            Logger.errorWithThrowable("CityDetailTask", "city request failed", e);
            return 0;
        }
    }
}
