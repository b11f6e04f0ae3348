/*
 * Stand-in for Google Play services analytics (no registry here serves it): hit builders for
 * Tracker.send, which drops hits, so the builders keep nothing and build empty maps.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public ScreenViewBuilder setCampaignParamsFromUrl(String utmParams) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }

    public static class EventBuilder {

        public EventBuilder setCategory(String category) {
            return this;
        }

        public EventBuilder setAction(String action) {
            return this;
        }

        public EventBuilder setLabel(String label) {
            return this;
        }

        public EventBuilder setValue(long value) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }
}
