package com.mivirel.android.domiciliosbogota.tasks;

import android.content.SharedPreferences;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The user's saved addresses. Params: user id, lat, lng ("" when there is no fix), distance in km
 * ("" for the whole list), city id. Result {data:[{id, nombre, direccion, gps}]}.
 * Whole list, OPERATION_GET_SAVED_ADDRESS_LIST: status 1 with a point (the screen sorts by
 * distance), 2 without one (shown as received). Nearby, OPERATION_GET_SAVED_ADDRESS_LIST_NEARBY:
 * 1 some, 2 none. 0 is a failure (empty object).
 */
public class GpsAddressTask extends ApiTask {

    /** The ids come as parameters; the settings are not read. */
    public GpsAddressTask(CheckoutBaseActivity activity, SharedPreferences preferences) {
        super(activity, "OPERATION_GET_SAVED_ADDRESS_LIST");
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        String gps = params[1].isEmpty() || params[2].isEmpty() ? "" : params[1] + "," + params[2];
        boolean nearby = !params[3].isEmpty();
        if (nearby) {
            tag = "OPERATION_GET_SAVED_ADDRESS_LIST_NEARBY";
        }
        try {
            JSONObject reply = nearby
                    ? call("GET", "direcciones_cercanas", "usuario_id", params[0], "latlong", gps,
                    "distancia", params[3], "ciudad_id", params[4])
                    : call("GET", "direcciones", "usuario_id", params[0], "latlong", gps,
                    "ciudad_id", params[4]);
            JSONArray data = reply.optJSONArray("data");
            if (data == null) {
                return 0;
            }
            result = reply;
            if (nearby) {
                return data.length() > 0 ? 1 : 2;
            }
            return gps.isEmpty() ? 2 : 1;
        } catch (IOException e) {
            Logger.errorWithThrowable("GpsAddressTask", "address request failed", e);
            return 0;
        }
    }
}
