package com.mivirel.android.domiciliosbogota.tasks;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Stores the user's new city. Params: city id, user id. Status 1 when the server took it, else 0;
 * the screen does not act on the result.
 */
public class UserProfileTask extends ApiTask {

    public UserProfileTask(CheckoutBaseActivity activity) {
        super(activity, "actualizar_ciudad_usuario");
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONObject reply = call("POST", "actualizar_ciudad_usuario", "ciudad_id", params[0],
                    "usuario_id", params[1]);
            result = reply;
            return reply.optBoolean("response") ? 1 : 0;
        } catch (IOException e) {
            Logger.errorWithThrowable("UserProfileTask", "city update failed", e);
            return 0;
        }
    }
}
