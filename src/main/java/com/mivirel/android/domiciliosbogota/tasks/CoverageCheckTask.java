package com.mivirel.android.domiciliosbogota.tasks;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * validar_cobertura: does the restaurant (or another branch of it) deliver to the gps point?
 * Params: restaurant id, city id, gps "lat,lng". Result {response: OK / CAMBIA_ID_ESTABLECIMIENTO /
 * CAMBIA_MENU / SIN_COBERTURA, data:{Cobertura, Establecimiento}, msg}; status 1 covered, 4 no
 * coverage, 0 failure (empty object).
 */
public class CoverageCheckTask extends ApiTask {

    public CoverageCheckTask(CheckoutBaseActivity activity) {
        super(activity, "validar_cobertura");
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONObject reply = call("GET", "validar_cobertura", "establecimiento_id", params[0],
                    "ciudad_id", params[1], "latlong", params[2]);
            result = reply;
            String response = reply.optString("response");
            if (response.equalsIgnoreCase("SIN_COBERTURA")) {
                return 4;
            }
            return response.equalsIgnoreCase("OK") || response.equalsIgnoreCase("CAMBIA_MENU")
                    || response.equalsIgnoreCase("CAMBIA_ID_ESTABLECIMIENTO") ? 1 : 0;
        } catch (IOException e) {
            Logger.errorWithThrowable("CoverageCheckTask", "coverage request failed", e);
            return 0;
        }
    }
}
