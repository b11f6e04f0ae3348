/*
 * Holds coupon campaigns and discounts loaded from JSON, and turns the selected campaign into a
 * discount amount for an order. loadDiscounts has to run before loadCampaigns, because a campaign
 * is kept only when it contains at least one discount id that is already loaded. Campaigns are
 * looked up by owner id. Only the first discount of a campaign is used for names, messages and
 * amounts. computeDiscount adds the selected campaign's discount to any merchant discount, and
 * applyDiscount subtracts that sum from an order total without going below zero.
 */
package com.mivirel.android.domiciliosbogota.models.coupons;

import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountManager implements Serializable {

    private List<Campaign> campaigns;
    private List<Discount> discounts;
    /**
     * Campaign whose discount computeDiscount applies; when null, only the merchant discount
     * counts.
     */
    private Campaign selectedCampaign;
    private Discount appliedDiscount = null;

    public DiscountManager() {
        campaigns = new ArrayList<>();
        discounts = new ArrayList<>();
    }

    /**
     * Entries that fail to parse are skipped, and a null array loads nothing; campaigns are
     * appended, so loading the same data twice keeps duplicates.
     */
    public void loadCampaigns(JSONArray source) {
        for (int i = 0; source != null && i < source.length(); i++) {
            Campaign campaign = new Campaign();
            try {
                campaign.parseJson(source.getJSONObject(i));
                addMatchingCampaign(campaign);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void loadDiscounts(JSONArray source) {
        for (int i = 0; source != null && i < source.length(); i++) {
            Discount discount = new Discount();
            try {
                discount.fromJson(source.getJSONObject(i));
                discounts.add(discount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the campaign once, on the first loaded discount it contains; with no discounts loaded
     * nothing is ever added.
     */
    private void addMatchingCampaign(Campaign campaign) {
        for (Discount discount : discounts) {
            if (campaign.getDiscounts() == null) {
                continue;
            }

            if (campaign.hasDiscount(discount.getDiscountId())) {
                campaigns.add(campaign);

                // we've determined that the campaign is valid, we don't need to continue finding
                break;
            }
        }
    }

    /**
     * A non-numeric id returns null, the same as an id with no matching campaign.
     */
    public Campaign findCampaignById(String id) {
        try {
            long ownerId = Long.parseLong(id);
            return findCampaign(ownerId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first campaign whose owner id matches, or null.
     */
    private Campaign findCampaign(long id) {
        for (Campaign campaign : campaigns) {
            if (campaign.getOwnerId() == id) {
                return campaign;
            }
        }
        return null;
    }

    /**
     * Throws when no campaign has that owner id or when the campaign has no discounts.
     */
    public String getDiscountName(long campaignId) throws Exception {
        Campaign ownerCampaign = findCampaign(campaignId);
        if (ownerCampaign != null) {
            if (ownerCampaign.getDiscounts().size() > 0) {
                // only one discount per campaign is supported
                Discount discount = ownerCampaign.getDiscounts().get(0);
                return discount.getName();
            }
        }
        throw new Exception("Ocurrió un error agregando el descuento");
    }

    public String getDiscountMessage(long campaignId, JSONObject currency) throws Exception {
        Campaign ownerCampaign = findCampaign(campaignId);
        if (ownerCampaign != null) {
            if (ownerCampaign.getDiscounts().size() > 0) {
                // only one discount per campaign is supported
                Discount descuento = ownerCampaign.getDiscounts().get(0);
                // Type "porcentaje" (case ignored) prints the amount as a percent, so an amount of
                // 15 reads as 15%. Every other type is treated as a fixed sum and formatted with
                // the given currency data.
                if (descuento.getDiscountType().equalsIgnoreCase("porcentaje")) {
                    return "Hemos agregado un descuento del " + descuento.getAmount() + "% a tu pedido";
                } else {
                    return "Hemos agregado un descuento de " +
                            DeliveryUtils.formatMoney(descuento.getAmount(), currency) + " a tu pedido";
                }
            }
        }
        throw new Exception("Ocurrió un error agregando el descuento");
    }

    /**
     * Example: total 50000 with a computed discount of 7000 returns 43000, while total 5000 with
     * the same discount returns 0.0 rather than -2000.
     */
    public double applyDiscount(JSONObject merchantDiscountData, double total) throws Exception {
        double discount = computeDiscount(merchantDiscountData, total);
        if (total < discount) {
            return 0.0;
        }
        return total - discount;
    }

    /**
     * A selected campaign that has a discount takes precedence; otherwise the merchant "discount"
     * string is parsed, and a missing string counts as "0". If the campaign path throws, the
     * merchant value alone is used. A merchant value that fails to parse throws again from the
     * catch block and reaches the caller.
     */
    public double computeDiscount(JSONObject merchantDiscountData, double total) throws Exception {
        try {
            if (selectedCampaign != null) {
                if (selectedCampaign.getDiscounts().size() > 0) {
                    // only one discount per campaign is supported
                    Discount discount = selectedCampaign.getDiscounts().get(0);
                    if (discount.getDiscountType().equalsIgnoreCase("porcentaje")) {
                        return computePercentDiscount(discount, merchantDiscountData, total);
                    } else {
                        return computeFixedDiscount(discount, merchantDiscountData, total);
                    }
                }
            }
            if (merchantDiscountData != null) {
                return Double.parseDouble(merchantDiscountData.optString("discount", "0"));
            }
        } catch (Exception e) {
            if (merchantDiscountData != null) {
                return Double.parseDouble(merchantDiscountData.optString("discount", "0"));
            }
        }
        return 0.0;
    }

    /**
     * A fixed discount ignores the total and adds the campaign amount to the merchant discount.
     */
    private double computeFixedDiscount(Discount discount, JSONObject merchantDiscountData, double total) {
        if (merchantDiscountData != null) {
            return Double.parseDouble(merchantDiscountData.optString("discount", "0")) +
                    discount.getAmount();
        } else {
            return discount.getAmount();
        }
    }

    /**
     * Example: an amount of 10 with total 50000 and merchant discount "2000" gives 2000 + 5000 =
     * 7000. The long amount times the double total keeps fractions, so 10% of 12345 is 1234.5.
     */
    private double computePercentDiscount(Discount discount, JSONObject merchantDiscountData, double total) {
        if (merchantDiscountData != null) {
            return Double.parseDouble(merchantDiscountData.optString("discount", "0")) +
                    ((discount.getAmount() * total) / 100);
        } else {
            return (discount.getAmount() * total) / 100;
        }
    }

    public Campaign getSelectedCampaign() {
        return selectedCampaign;
    }

    /**
     * Each call with a campaign whose owner id is -1 appends it again. Passing null removes every
     * campaign with owner id -1, while campaigns with other owner ids remain.
     */
    public void setSelectedCampaign(Campaign selectedCampaign) {
        this.selectedCampaign = selectedCampaign;

        if (selectedCampaign != null) {
            if (selectedCampaign.getOwnerId() == -1) {
                // keep it in the list so it can be found by id later
                campaigns.add(selectedCampaign);
            }
        }

        if (selectedCampaign == null) {
            Iterator<Campaign> iterator = campaigns.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getOwnerId() == -1) {
                    iterator.remove();
                }
            }
        }
    }

    public int getCampaignCount() {
        return campaigns.size();
    }

    public void removeCampaign(String ownerId) {
        try {
            long toRemove = Long.parseLong(ownerId);
            for (Campaign campaign : campaigns) {
                if (campaign.getOwnerId() == toRemove) {
                    campaigns.remove(campaign);
                    // Only the first match is removed. Breaking right after remove keeps the
                    // for-each loop from advancing its iterator over the modified list, which
                    // would throw ConcurrentModificationException.
                    break;
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
