/*
 * Stand-in for the Facebook SDK (a sign-in service that cannot be reached here): app events are
 * dropped, nothing is sent.
 */
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
