/*
 * Parses one coupon campaign from JSON and holds the discounts it offers. parseJson fills the
 * scalar fields with opt getters, so missing keys give empty strings or 0. It then passes the
 * "campania" array to parseDiscounts. DiscountManager reads the discounts and owner id to match
 * campaigns and look them up.
 */
package com.mivirel.android.domiciliosbogota.models.coupons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Campaign implements Serializable {

    private List<Discount> discounts;
    private String alias;
    private long ownerId;
    private long campaignId;
    private String document;
    private String brand;
    private String campaignName;

    public Campaign() {
        discounts = new ArrayList<>();
    }

    public void parseJson(JSONObject json) throws JSONException {
        this.alias = json.optString("alias");
        this.campaignId = json.optLong("id");
        this.document = json.optString("documento");
        this.brand = json.optString("marca");
        this.campaignName = json.optString("nombre");
        // The owner id is read from the same "id" key as campaignId, so both hold equal values
        // after parsing; setOwnerId can change it afterwards.
        this.ownerId = json.optLong("id");
        parseDiscounts(json.optJSONArray("campania"));
    }

    public void parseDiscounts(JSONArray discountsJson) {
        // The null test in the loop condition makes a missing array load nothing. An entry that is
        // not a JSON object is logged and skipped while the remaining entries still load.
        for (int i = 0; discountsJson != null && i < discountsJson.length(); i++) {
            Discount discount = new Discount();
            try {
                discount.fromJson(discountsJson.getJSONObject(i));
                discounts.add(discount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public List<Discount> getDiscounts() {
        return discounts;
    }

    /**
     * Linear scan over the parsed discounts; discounts parsed without an "id" key hold 0 and so
     * match a lookup for 0.
     */
    public boolean hasDiscount(long discountId) {
        for (Discount discount : discounts) {
            if (discount.getDiscountId() == discountId) {
                return true;
            }
        }
        return false;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }
}
