package com.mivirel.android.domiciliosbogota.task;

import com.mivirel.android.domiciliosbogota.tasks.ApiTask;
import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * cargar_app: the start-up data for a point. Param: gps "lat,lng" (may be empty). Result
 * {response, data:{default:{the city of the point, with its config}, ciudades:{countryId:{cityId:
 * name}}, paises:{countryId: name}}}; status 1, or 0 with an empty object on failure.
 */
public class AddressLookupTask extends ApiTask {

    public AddressLookupTask(CheckoutBaseActivity activity) {
        super(activity, "cargar_app");
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            result = call("GET", "cargar_app", "latlong", params[0]);
            return 1;
        } catch (IOException e) {
            Logger.errorWithThrowable("AddressLookupTask", "start-up data request failed", e);
            return 0;
        }
    }
}
