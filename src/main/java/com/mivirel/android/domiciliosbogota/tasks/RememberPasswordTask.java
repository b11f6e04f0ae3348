package com.mivirel.android.domiciliosbogota.tasks;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * recordar_password: asks the server to mail a password reset. Param: e-mail. Result {response,
 * msg}; status 1 when the mail was sent, 2 when the server refuses (an unknown e-mail), 0 on
 * failure (empty object).
 */
public class RememberPasswordTask extends ApiTask {

    public RememberPasswordTask(CheckoutBaseActivity activity) {
        super(activity, "recordar_password");
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONObject reply = call("POST", "recordar_password", "email", params[0]);
            result = reply;
            return reply.optBoolean("response") ? 1 : 2;
        } catch (IOException e) {
            Logger.errorWithThrowable("RememberPasswordTask", "password reminder request failed", e);
            return 0;
        }
    }
}
