/*
 * Posts the Facebook token to login_facebook and reduces the reply to a status. On success,
 * onPostExecute saves the user's token before and after calling the screen's onDataChanged, in a
 * set order.
 */
package com.mivirel.android.domiciliosbogota.tasks;

import android.content.SharedPreferences;

import com.mivirel.android.domiciliosbogota.ui.AbstractLoginActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * OPERATION_LOGIN_FACEBOOK. Param: the Facebook access token. Result {response, data:{User:{id,
 * nombre, email, facebook_userid, facebook_token, documento, celular, pedidos,
 * authorization_token}}}; status 1 logged in, 0 otherwise. On success it stores
 * authorization_token, as LoginTask does.
 */
public class FacebookLoginTask extends ApiTask {

    private final SharedPreferences.Editor editor;

    public FacebookLoginTask(SharedPreferences.Editor editor, SharedPreferences preferences,
                             AbstractLoginActivity activity) {
        super(activity, "OPERATION_LOGIN_FACEBOOK");
        this.editor = editor;
        // Starts as an empty object, so a failed request still hands the screen a non-null
        // JSONObject.
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONObject reply = call("POST", "login_facebook", "facebook_token", params[0]);
            result = reply;
            JSONObject data = reply.optJSONObject("data");
            // A true response without a User object still gives 0, so onPostExecute reads
            // data.User only when status is 1.
            return reply.optBoolean("response") && data != null && data.optJSONObject("User") != null
                    ? 1 : 0;
        } catch (IOException e) {
            Logger.errorWithThrowable("FacebookLoginTask", "facebook login failed", e);
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        if (status == 1) {
            // Saved before super.onPostExecute, so the token is in the settings before the
            // screen's onDataChanged runs.
            storeAuthorization(editor, ((JSONObject) result).optJSONObject("data").optJSONObject("User"));
        }
        super.onPostExecute(status);
        if (status == 1) {
            // Called after onDataChanged, so the session refresh uses whatever user the screen has
            // just stored.
            openUserSession();
        }
    }
}
