package com.mivirel.android.domiciliosbogota.tasks;

import android.content.SharedPreferences;

import com.mivirel.android.domiciliosbogota.ui.AbstractLoginActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * OPERATION_LOGIN_EMAIL. Params: e-mail, password RSA-encrypted with the asset api4.pem (Base64).
 * Result {response, data:{User:{id, nombre, documento, email, celular, pedidos,
 * authorization_token}}}; status 1 logged in, 3 wrong e-mail or password, 0 failure. On success it
 * stores authorization_token, the verifier OAuthManager sends for a registered user, and then opens
 * the session as that user.
 */
public class LoginTask extends ApiTask {

    private final SharedPreferences.Editor editor;

    public LoginTask(AbstractLoginActivity activity, SharedPreferences preferences,
                     SharedPreferences.Editor editor) {
        super(activity, "OPERATION_LOGIN_EMAIL");
        this.editor = editor;
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONObject reply = call("POST", "login", "email", params[0], "password", params[1]);
            result = reply;
            JSONObject data = reply.optJSONObject("data");
            if (reply.optBoolean("response") && data != null && data.optJSONObject("User") != null) {
                return 1;
            }
            return reply.has("response") ? 3 : 0;
        } catch (IOException e) {
            Logger.errorWithThrowable("LoginTask", "login failed", e);
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        if (status == 1) {
            storeAuthorization(editor, ((JSONObject) result).optJSONObject("data").optJSONObject("User"));
        }
        super.onPostExecute(status);
        if (status == 1) {
            openUserSession();
        }
    }
}
