/*
 * Parses a promotions banner response into named sections and tracks whether it is shown. Unlike
 * the coupon models it uses strict getters, so a missing "response", "msg" or "result" key, or a
 * malformed section, throws JSONException and no object is built. visible starts true and
 * dismissed starts false, and both change only through their setters.
 */
package com.mivirel.android.domiciliosbogota.models.promotions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerResponse {

    private boolean success;
    private String message;
    private List<BannerSection> sections;
    private boolean visible;
    private boolean dismissed;

    public BannerResponse(JSONObject bannerResponseJson) throws IllegalArgumentException, JSONException {
        if (bannerResponseJson == null) {
            throw new IllegalArgumentException("Argument should not be null");
        }
        this.success = bannerResponseJson.getBoolean("response");
        this.message = bannerResponseJson.getString("msg");
        parseSections(bannerResponseJson.getJSONArray("result"));
        this.dismissed = false;
        this.visible = true;
    }

    private void parseSections(JSONArray sectionsJson) throws JSONException {
        sections = new ArrayList<>();
        for (int i = 0; i < sectionsJson.length(); i++) {
            BannerSection section = new BannerSection(sectionsJson.getJSONObject(i));
            sections.add(section);
        }
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Case-insensitive match on the section name; returns the first match, or null when none
     * matches.
     */
    public BannerSection getSectionByName(String name) {
        for (BannerSection section : sections) {
            if (section.getSection().equalsIgnoreCase(name)) {
                return section;
            }
        }
        return null;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
