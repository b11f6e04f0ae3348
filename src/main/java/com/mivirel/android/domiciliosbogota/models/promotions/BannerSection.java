/*
 * Parses one named banner section, turning each entry of its "banners" array into a
 * BrandingBanner. The constructor is package-private and is called by BannerResponse.
 */
package com.mivirel.android.domiciliosbogota.models.promotions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerSection {

    private String section;
    private List<BrandingBanner> banners;

    BannerSection(JSONObject bannerSectionJson) throws JSONException {
        this.section = bannerSectionJson.getString("section");
        parseBanners(bannerSectionJson.getJSONArray("banners"));
    }

    public String getSection() {
        return section;
    }

    public List<BrandingBanner> getBanners() {
        return banners;
    }

    /**
     * Builds a new list each time, so calling this again replaces earlier banners rather than
     * appending. A non-object entry throws JSONException.
     */
    void parseBanners(JSONArray bannersJson) throws JSONException {
        banners = new ArrayList<>();
        for (int i = 0; i < bannersJson.length(); i++) {
            BrandingBanner banner = new BrandingBanner(bannersJson.getJSONObject(i));
            banners.add(banner);
        }
    }
}
