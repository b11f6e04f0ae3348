package com.mivirel.android.domiciliosbogota.tasks;

import android.content.SharedPreferences;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * get_brandings: the banners of the city in CITY_ID. No params. Result {response, msg,
 * result:[{section, banners:[{name, label, image_url}]}]}. Here status 0 is the good reply (the
 * screen stores it only then); -1 with an empty object on failure.
 */
public class ConfigLoadTask extends ApiTask {

    private final SharedPreferences preferences;

    public ConfigLoadTask(CheckoutBaseActivity activity, SharedPreferences preferences) {
        super(activity, "get_brandings");
        this.preferences = preferences;
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            result = call("GET", "get_brandings", "ciudad_id", preferences.getString("CITY_ID", ""));
            return 0;
        } catch (IOException e) {
            Logger.errorWithThrowable("ConfigLoadTask", "branding request failed", e);
            return -1;
        }
    }
}
