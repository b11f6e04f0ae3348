/*
 * Stand-in for the Adjust SDK (no registry here serves it): events and lifecycle calls are
 * dropped, nothing is sent.
 */
package com.adjust.sdk;

public class Adjust {

    public static void trackEvent(AdjustEvent event) {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }
}
