package com.mivirel.android.domiciliosbogota.tasks;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * get_version: the latest version of the app for the city. Params: city id, api client id.
 * Result {response, data:{version, url_estatica, url_img, level, date}}; status 1, or 0 with an
 * empty object on failure.
 */
public class CityInfoTask extends ApiTask {

    public CityInfoTask(CheckoutBaseActivity activity) {
        super(activity, "get_version");
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            result = call("GET", "get_version", "ciudad_id", params[0], "aplicacion", params[1]);
            return 1;
        } catch (IOException e) {
            Logger.errorWithThrowable("CityInfoTask", "version request failed", e);
            return 0;
        }
    }
}
