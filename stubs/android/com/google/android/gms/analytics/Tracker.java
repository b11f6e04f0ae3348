/*
 * Stand-in for Google Play services analytics (no registry here serves it): a tracker whose hits
 * are dropped.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
