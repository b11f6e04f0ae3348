/*
 * Lists the A/B experiments; each constant carries the test name that FeatureToggles passes to
 * Apptimize.runTest.
 */
package com.mivirel.android.domiciliosbogota.experiments;

public enum Experiment {

    EXPRESS_MENU_NEW_VIEW("Old/new express menu");

    private final String description;

    Experiment(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
