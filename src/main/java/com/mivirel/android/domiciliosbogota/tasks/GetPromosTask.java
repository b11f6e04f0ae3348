package com.mivirel.android.domiciliosbogota.tasks;

import android.content.SharedPreferences;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

/**
 * OPERATION_GET_PROMOS_BY_GPS: the promotions of the restaurants that deliver to a point. Params:
 * user id (the callers pass AppConfig.getCityId(), which holds it), gps, city id. Result: the array
 * of promotions {id, nombre, imagen_path, establecimiento_id, gps, destacado, exclusiva, rating};
 * status 1 some, 2 none, 0 failure (an empty array).
 */
public class GetPromosTask extends ApiTask {

    /** The ids come as parameters; the settings are not read. */
    public GetPromosTask(CheckoutBaseActivity activity, SharedPreferences preferences) {
        super(activity, "OPERATION_GET_PROMOS_BY_GPS");
        result = new JSONArray();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONArray promos = call("GET", "promociones_gps", "usuario_id", params[0],
                    "latlong", params[1], "ciudad_id", params[2]).optJSONArray("data");
            if (promos == null) {
                return 0;
            }
            result = promos;
            return promos.length() > 0 ? 1 : 2;
        } catch (IOException e) {
            Logger.errorWithThrowable("GetPromosTask", "promotions request failed", e);
            return 0;
        }
    }
}
