/*
 * Lists feature flags; each constant carries the key that FeatureToggles passes to
 * Apptimize.isFeatureFlagOn to read that flag's state.
 */
package com.mivirel.android.domiciliosbogota.experiments;

public enum Feature {

    COUPON_LINK_FOR_GUEST("coupon_link_guest_user"),
    COUPON_LINK_FOR_REGISTERED_USER("coupon_link_registered_user");

    private final String key;

    Feature(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
