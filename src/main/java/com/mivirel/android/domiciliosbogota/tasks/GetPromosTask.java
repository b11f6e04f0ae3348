package com.mivirel.android.domiciliosbogota.tasks;

import android.content.Intent;
import android.content.SharedPreferences;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

/**
 * OPERATION_GET_PROMOS_BY_GPS: the promotions of the restaurants that deliver to a point. Params:
 * user id (the callers pass AppConfig.getUserId()), gps, city id. Result: the array
 * of promotions {id, nombre, imagen_path, establecimiento_id, gps, destacado, exclusiva, rating};
 * status 1 some, 2 none, 0 failure (an empty array).
 */
public class GetPromosTask extends ApiTask {

    /** The landing intent of a promo link, or null. */
    private Intent link;

    /** The ids come as parameters; the settings are not read. */
    public GetPromosTask(CheckoutBaseActivity activity, SharedPreferences preferences) {
        super(activity, "OPERATION_GET_PROMOS_BY_GPS");
        result = new JSONArray();
    }

    /**
     * For a promo link: the result keeps the link's promo alone, none when it doesn't deliver to
     * the point; a promo that does marks the landing as covered ("cobertura") with its restaurant.
     */
    public GetPromosTask(CheckoutBaseActivity activity, SharedPreferences preferences, Intent link) {
        this(activity, preferences);
        this.link = link;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONArray promos = call("GET", "promociones_gps", "usuario_id", params[0],
                    "latlong", params[1], "ciudad_id", params[2]).optJSONArray("data");
            if (promos == null) {
                return 0;
            }
            if (link != null) {
                promos = linkedPromo(promos);
            }
            result = promos;
            return promos.length() > 0 ? 1 : 2;
        } catch (IOException e) {
            Logger.errorWithThrowable("GetPromosTask", "promotions request failed", e);
            return 0;
        }
    }

    private JSONArray linkedPromo(JSONArray promos) {
        JSONArray linked = new JSONArray();
        for (int i = 0; i < promos.length(); i++) {
            JSONObject promo = promos.optJSONObject(i);
            if (promo.optString("id").equals(link.getStringExtra("promo_id"))) {
                linked.put(promo);
                link.putExtra("cobertura", true).putExtra("restaurant_id", promo.optString("establecimiento_id"));
            }
        }
        return linked;
    }
}
