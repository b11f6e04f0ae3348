package com.mivirel.android.domiciliosbogota.tasks;

import android.content.SharedPreferences;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * validar_campania_banco: the bank campaign of a card. Params: city id, card number; only its first
 * six digits (the bank's prefix) are sent. Result {response:true, data:[{id, nombre,
 * valor_descuento, tipo_descuento}]} or {response:false, msg}, status 1; 0 with an empty object on
 * failure.
 */
public class CardValidationTask extends ApiTask {

    /** The ids come as parameters; the settings are not read. */
    public CardValidationTask(CheckoutBaseActivity activity, SharedPreferences preferences) {
        super(activity, "validar_campania_banco");
        result = new JSONObject();
    }

    @Override
    protected Integer doInBackground(String... params) {
        String digits = params[1].replaceAll("\\D", "");
        try {
            result = call("GET", "validar_campania_banco", "ciudad_id", params[0],
                    "bin", digits.substring(0, Math.min(6, digits.length())));
            return 1;
        } catch (IOException e) {
            Logger.errorWithThrowable("CardValidationTask", "bank campaign request failed", e);
            return 0;
        }
    }
}
