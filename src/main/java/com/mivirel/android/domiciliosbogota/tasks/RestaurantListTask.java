package com.mivirel.android.domiciliosbogota.tasks;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

/**
 * establecimientos: the restaurants of the city that deliver to a point, with their promotions.
 * Params: gps "lat,lng", city id, user id. Result: the data object {establecimientos:[...],
 * promociones:[...]}; status 1 some restaurants, 2 none, 0 failure (an empty object).
 */
public class RestaurantListTask extends ApiTask {

    public RestaurantListTask(CheckoutBaseActivity activity) {
        super(activity, "establecimientos");
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONObject data = call("GET", "establecimientos", "latlong", params[0], "ciudad_id", params[1],
                    "usuario_id", params[2]).optJSONObject("data");
            if (data == null) {
                return 0;
            }
            result = data;
            JSONArray restaurants = data.optJSONArray("establecimientos");
            return restaurants != null && restaurants.length() > 0 ? 1 : 2;
        } catch (IOException e) {
            Logger.errorWithThrowable("RestaurantListTask", "restaurants request failed", e);
            return 0;
        }
    }
}
