/*
 * Stand-in for Crashlytics Answers (no registry here serves it): a custom event that keeps
 * nothing; setters return this for chaining.
 */
package com.crashlytics.android.answers;

public class CustomEvent {

    public CustomEvent(String eventName) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
