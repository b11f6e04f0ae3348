package com.mivirel.android.domiciliosbogota.models.promotions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One banner of a branding section of the get_brandings reply: {name, label, image_url}. The
 * name is required; a banner without an image URL has none (null).
 */
public class BrandingBanner {

    private final String name;
    private final String label;
    private final String imageUrl;

    public BrandingBanner(JSONObject bannerJson) throws JSONException {
        this.name = bannerJson.getString("name");
        this.label = bannerJson.optString("label", "");
        this.imageUrl = bannerJson.optString("image_url", null);
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
