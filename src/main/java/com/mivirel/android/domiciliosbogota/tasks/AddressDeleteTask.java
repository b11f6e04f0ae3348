package com.mivirel.android.domiciliosbogota.tasks;

import android.content.SharedPreferences;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Deletes a saved address. Params: address id, user id, city id. Status 1 when the server removed
 * it, else 0; nobody acts on it.
 */
public class AddressDeleteTask extends ApiTask {

    /** The ids come as parameters; the settings are not read. */
    public AddressDeleteTask(CheckoutBaseActivity activity, SharedPreferences preferences) {
        super(activity, "eliminar_direccion");
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONObject reply = call("POST", "eliminar_direccion", "direccion_id", params[0],
                    "usuario_id", params[1], "ciudad_id", params[2]);
            result = reply;
            return reply.optBoolean("response") ? 1 : 0;
        } catch (IOException e) {
            Logger.errorWithThrowable("AddressDeleteTask", "address delete failed", e);
            return 0;
        }
    }
}
