/*
 * Stand-in for the Appboy SDK (no registry here serves it): no in-app message ever arrives, so
 * registering an activity does nothing.
 */
package com.appboy.ui.inappmessage;

import android.app.Activity;

public class AppboyInAppMessageManager {
    private static final AppboyInAppMessageManager instance = new AppboyInAppMessageManager();

    private AppboyInAppMessageManager() {
    }

    public static AppboyInAppMessageManager getInstance() {
        return instance;
    }

    public void registerInAppMessageManager(Activity activity) {
    }

    public void unregisterInAppMessageManager(Activity activity) {
    }
}
