package com.mivirel.android.domiciliosbogota.task;

import android.content.SharedPreferences;

import com.mivirel.android.domiciliosbogota.tasks.ApiTask;
import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONArray;

import java.io.IOException;

/**
 * get_ultimos_pedidos: the user's last orders (despite the name). No params: the user and city
 * come from the settings (User, CITY_ID). Result: the array of orders {pedido_id, numero_orden,
 * establecimiento_nombre, hora, total, estado_id, estado, logo, ...}; status 1, 0 on failure (an
 * empty array).
 */
public class LocationTask extends ApiTask {

    private final SharedPreferences preferences;

    public LocationTask(SharedPreferences preferences, CheckoutBaseActivity activity) {
        super(activity, "get_ultimos_pedidos");
        this.preferences = preferences;
        result = new JSONArray();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONArray orders = call("GET", "get_ultimos_pedidos",
                    "usuario_id", preferences.getString("User", "0"),
                    "ciudad_id", preferences.getString("CITY_ID", "")).optJSONArray("data");
            if (orders == null) {
                return 0;
            }
            result = orders;
            return 1;
        } catch (IOException e) {
            Logger.errorWithThrowable("LocationTask", "last orders request failed", e);
            return 0;
        }
    }
}
