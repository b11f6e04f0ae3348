/*
 * Stand-in for Crashlytics (no registry here serves it): crash reports and logs are dropped,
 * nothing is sent.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
    }

    public static void log(String msg) {
    }
}
