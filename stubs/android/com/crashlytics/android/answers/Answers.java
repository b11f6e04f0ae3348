/*
 * Stand-in for Crashlytics Answers (no registry here serves it): events are dropped, nothing is
 * sent. getInstance never returns null.
 */
package com.crashlytics.android.answers;

public class Answers {
    private static final Answers instance = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
    }

    public void logPurchase(PurchaseEvent event) {
    }
}
