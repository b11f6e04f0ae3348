package com.mivirel.android.domiciliosbogota.tasks;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * pedido_atomico: one call that creates the guest's account and places the order. Params: address
 * JSON, user JSON (password RSA-encrypted), delivery JSON, city id; takeout orders have no
 * address. Result {response, crear_usuario:{User}, hacer_pedido:{pedido_id, numero_orden,
 * soporte:{nombre, imagen}, info_pago_online?}}, status 1; else 0 with {msg}. On success it stores
 * the new user's authorization_token, as the logins do.
 */
public class OrderSubmitTask extends ApiTask {

    private final boolean takeout;

    public OrderSubmitTask(CheckoutBaseActivity activity, boolean takeout) {
        super(activity, "pedido_atomico");
        this.takeout = takeout;
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONObject reply = call("POST", "pedido_atomico", "direccion", params[0],
                    "usuario", params[1], "pedido", params[2], "ciudad_id", params[3],
                    "para_llevar", String.valueOf(takeout));
            result = reply;
            return reply.optBoolean("response") && reply.has("crear_usuario")
                    && reply.has("hacer_pedido") ? 1 : 0;
        } catch (IOException e) {
            Logger.errorWithThrowable("OrderSubmitTask", "order failed", e);
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        if (status == 1) {
            storeAuthorization(activity.settingsPreferences.edit(),
                    ((JSONObject) result).optJSONObject("crear_usuario").optJSONObject("User"));
        }
        super.onPostExecute(status);
        if (status == 1) {
            openUserSession();
        }
    }
}
