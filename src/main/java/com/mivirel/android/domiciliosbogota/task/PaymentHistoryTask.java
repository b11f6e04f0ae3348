package com.mivirel.android.domiciliosbogota.task;

import android.content.SharedPreferences;

import com.mivirel.android.domiciliosbogota.tasks.ApiTask;
import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONArray;

import java.io.IOException;

/**
 * historial_pagos: the user's online payments. Params: user id, city id. Result: the array
 * [{estado, marca, creado, total, uuid, comprobante_pago}]; status 1 some, 2 none, 0 failure (an
 * empty array).
 */
public class PaymentHistoryTask extends ApiTask {

    /** The ids come as parameters; the settings are not read. */
    public PaymentHistoryTask(SharedPreferences preferences, CheckoutBaseActivity activity) {
        super(activity, "historial_pagos");
        result = new JSONArray();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONArray payments = call("GET", "historial_pagos", "usuario_id", params[0],
                    "ciudad_id", params[1]).optJSONArray("data");
            if (payments == null) {
                return 0;
            }
            result = payments;
            return payments.length() > 0 ? 1 : 2;
        } catch (IOException e) {
            Logger.errorWithThrowable("PaymentHistoryTask", "payment history request failed", e);
            return 0;
        }
    }
}
