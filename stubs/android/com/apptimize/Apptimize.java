/*
 * Stand-in for the Apptimize SDK (no registry here serves it): every test runs its baseline at
 * once and every feature flag is off.
 */
package com.apptimize;

import android.content.Context;

public class Apptimize {

    public static void setup(Context context, String appKey) {
    }

    public static void runTest(String testName, ApptimizeTest test) {
        test.baseline();
    }

    public static boolean isFeatureFlagOn(String featureFlagName) {
        return false;
    }
}
