package com.mivirel.android.domiciliosbogota.tasks;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * get_establecimiento_info: a restaurant and its menu. Params: restaurant id, user id, gps,
 * destacado ("0"/"1"), promo id ("" for none). Result {response, Establecimiento:{...}, Menu:[...]};
 * status 1, 2 for a restaurant the server does not know, 0 on failure (empty object).
 */
public class RestaurantInfoTask extends ApiTask {

    public RestaurantInfoTask(CheckoutBaseActivity activity) {
        super(activity, "get_establecimiento_info");
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONObject reply = call("GET", "get_establecimiento_info", "establecimiento_id", params[0],
                    "usuario_id", params[1], "latlong", params[2], "destacado", params[3],
                    "promo_id", params[4]);
            result = reply;
            return reply.optJSONObject("Establecimiento") != null ? 1 : 2;
        } catch (IOException e) {
            Logger.errorWithThrowable("RestaurantInfoTask", "restaurant request failed", e);
            return 0;
        }
    }
}
