/*
 * Stand-in for the Appboy SDK (no registry here serves it): user data, events and sessions are
 * dropped, nothing is sent. getCurrentUser never returns null.
 */
package com.appboy;

import android.app.Activity;
import android.content.Context;

import com.appboy.models.outgoing.AppboyProperties;

import java.math.BigDecimal;

public class Appboy {
    private static final Appboy instance = new Appboy();
    private final AppboyUser currentUser = new AppboyUser();

    private Appboy() {
    }

    public static Appboy getInstance(Context context) {
        return instance;
    }

    public void changeUser(String userId) {
    }

    public AppboyUser getCurrentUser() {
        return currentUser;
    }

    public void registerAppboyPushMessages(String registrationId) {
    }

    public void requestImmediateDataFlush() {
    }

    public void logCustomEvent(String eventName) {
    }

    public void logCustomEvent(String eventName, AppboyProperties properties) {
    }

    public void logPurchase(String productId, String currencyCode, BigDecimal price,
            AppboyProperties properties) {
    }

    /** Answers false: no session is kept here, so none is ever new. */
    public boolean openSession(Activity activity) {
        return false;
    }

    public void closeSession(Activity activity) {
    }

    public void requestInAppMessageRefresh() {
    }
}
