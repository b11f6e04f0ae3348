package com.mivirel.android.domiciliosbogota.tasks;

import android.content.SharedPreferences;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * aplicar_cupon. Params: coupon code, user id, restaurant id, city id, gps, the order summary JSON,
 * and one more value the checkout leaves empty. Result {response:true, data:{cod_cupon, discount,
 * productos, new_value}}, status 1; a refused coupon gives {response:false, message}, status 2; 0
 * and null on failure.
 */
public class CouponValidateTask extends ApiTask {

    /** The checkout passes null; the settings are not read. */
    public CouponValidateTask(CheckoutBaseActivity activity, SharedPreferences preferences) {
        super(activity, "aplicar_cupon");
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            JSONObject reply = call("POST", "aplicar_cupon", "codigo", params[0],
                    "usuario_id", params[1], "establecimiento_id", params[2], "ciudad_id", params[3],
                    "latlong", params[4], "pedido", params[5], "extra", params[6]);
            result = reply;
            return reply.optBoolean("response") && reply.optJSONObject("data") != null ? 1 : 2;
        } catch (IOException e) {
            Logger.errorWithThrowable("CouponValidateTask", "coupon request failed", e);
            return 0;
        }
    }
}
