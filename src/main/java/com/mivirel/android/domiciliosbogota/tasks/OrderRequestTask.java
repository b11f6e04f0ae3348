package com.mivirel.android.domiciliosbogota.tasks;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Sends the survey answer of an order. Params: user id, chosen option id ("-1" when the user
 * closed the survey), order id. Status 1 when the server took it, else 0; nobody acts on it.
 */
public class OrderRequestTask extends ApiTask {

    public OrderRequestTask(CheckoutBaseActivity activity) {
        super(activity, "responder_encuesta");
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONObject reply = call("POST", "responder_encuesta", "usuario_id", params[0],
                    "opcion_id", params[1], "pedido_id", params[2]);
            result = reply;
            return reply.optBoolean("response") ? 1 : 0;
        } catch (IOException e) {
            Logger.errorWithThrowable("OrderRequestTask", "survey answer failed", e);
            return 0;
        }
    }
}
