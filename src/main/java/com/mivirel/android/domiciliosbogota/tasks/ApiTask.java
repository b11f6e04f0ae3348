package com.mivirel.android.domiciliosbogota.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.network.HttpApiClient;
import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the network tasks share: doInBackground makes a signed call to the API
 * (AppConfig.apiUrl + "/" + operation) and returns the status; onPostExecute hands the result,
 * the tag and that status to the screen's onDataChanged.
 */
public abstract class ApiTask extends AsyncTask<String, Void, Integer> {

    protected final CheckoutBaseActivity activity;
    protected String tag;
    protected Object result;

    protected ApiTask(CheckoutBaseActivity activity, String tag) {
        this.activity = activity;
        this.tag = tag;
    }

    /** namesAndValues: name1, value1, name2, value2, ... */
    protected static JSONObject call(String method, String operation, String... namesAndValues)
            throws IOException {
        List<NameValuePair> pairs = new ArrayList<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            pairs.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return HttpApiClient.requestJson(AppConfig.apiUrl, "/" + operation, method, pairs, null);
    }

    /** A logged-in user, or a guest that checkout registered: keep the verifier OAuthManager sends. */
    protected static void storeAuthorization(SharedPreferences.Editor editor, JSONObject user) {
        editor.putString("authorization_token", user.optString("authorization_token", "0")).commit();
    }

    /**
     * Once the screen has stored the user (User, email, IS_GUEST): opens the signed session as that
     * user, as the splash does, ahead of the tasks started after it (execute() runs them in turn).
     */
    protected void openUserSession() {
        final SharedPreferences preferences = activity.settingsPreferences;
        SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DeliveryUtils.refreshOAuthToken(preferences);
                } catch (IOException e) {
                    Logger.errorWithThrowable("ApiTask", "session as the user failed", e);
                }
            }
        });
    }

    @Override
    protected void onPostExecute(Integer status) {
        activity.onDataChanged(result, tag, status);
    }
}
