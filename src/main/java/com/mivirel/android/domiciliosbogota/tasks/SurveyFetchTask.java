package com.mivirel.android.domiciliosbogota.tasks;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * get_encuesta: the "how did you hear of us" survey. No params. Result {response,
 * data:[{id, value}]}; status 1, or 0 with an empty object on failure.
 */
public class SurveyFetchTask extends ApiTask {

    public SurveyFetchTask(CheckoutBaseActivity activity) {
        super(activity, "get_encuesta");
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            result = call("GET", "get_encuesta");
            return 1;
        } catch (IOException e) {
            Logger.errorWithThrowable("SurveyFetchTask", "survey request failed", e);
            return 0;
        }
    }
}
