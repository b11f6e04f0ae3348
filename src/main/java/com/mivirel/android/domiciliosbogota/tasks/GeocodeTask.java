package com.mivirel.android.domiciliosbogota.tasks;

import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.network.HttpApiClient;
import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reverse geocoding of "lat,lng" with the geocoder at AppConfig.geocoderUrl (unsigned). The screens
 * match the result by the geocoder's URL as tag. Result: the first geocoder result
 * {formatted_address, geometry:{location:{lat, lng}}}, status 1; 0 and null when there is none.
 * Every caller passes 2 as type; what it chose is not visible in the app, and it changes nothing.
 */
public class GeocodeTask extends ApiTask {

    public GeocodeTask(CheckoutBaseActivity activity, int type) {
        super(activity, "http://maps.googleapis.com/maps/api/geocode/json");
    }

    @Override
    protected Integer doInBackground(String... params) {
        List<NameValuePair> query = new ArrayList<>();
        query.add(new BasicNameValuePair("latlng", params[0]));
        try {
            JSONObject reply = HttpApiClient.requestJsonUnsigned(AppConfig.geocoderUrl, "GET", query);
            JSONArray results = reply.optJSONArray("results");
            if ("OK".equals(reply.optString("status")) && results != null && results.length() > 0) {
                result = results.optJSONObject(0);
                return 1;
            }
        } catch (IOException e) {
            Logger.errorWithThrowable("GeocodeTask", "geocoding failed", e);
        }
        return 0;
    }
}
