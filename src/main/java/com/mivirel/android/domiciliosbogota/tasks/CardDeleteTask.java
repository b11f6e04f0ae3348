package com.mivirel.android.domiciliosbogota.tasks;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Deletes a saved card. Params: card id, user id. Status 1 when the server removed it, else 0;
 * nobody acts on it.
 */
public class CardDeleteTask extends ApiTask {

    public CardDeleteTask(CheckoutBaseActivity activity) {
        super(activity, "eliminar_tarjeta");
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONObject reply = call("POST", "eliminar_tarjeta", "tarjeta_id", params[0], "usuario_id", params[1]);
            result = reply;
            return reply.optBoolean("response") ? 1 : 0;
        } catch (IOException e) {
            Logger.errorWithThrowable("CardDeleteTask", "card delete failed", e);
            return 0;
        }
    }
}
