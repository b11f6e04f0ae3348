/*
 * Holds one discount parsed from a JSON object. Missing keys become 0 or empty strings, so
 * getDiscountType never returns null after fromJson.
 */
package com.mivirel.android.domiciliosbogota.models.coupons;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Discount implements Serializable {

    private long discountId;
    private String name;
    private long amount;
    private String discountType;

    public long getDiscountId() {
        return discountId;
    }

    public String getName() {
        return name;
    }

    public long getAmount() {
        return amount;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void fromJson(JSONObject json) throws JSONException {
        // A null object is reported as JSONException so that callers catching it skip the entry
        // like any malformed one.
        if (json == null) {
            throw new JSONException("bad json format");
        }
        discountId = json.optLong("id");
        name = json.optString("nombre");
        amount = json.optLong("valor_descuento");
        discountType = json.optString("tipo_descuento");
    }
}
