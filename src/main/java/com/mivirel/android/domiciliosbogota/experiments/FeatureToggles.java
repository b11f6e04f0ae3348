/*
 * Reads every experiment variant and feature flag from Apptimize when an instance is constructed,
 * and caches the answers in one map keyed by the enum constants. The constructor runs each
 * Experiment through Apptimize.runTest, where the baseline callback stores false and the variant
 * callback stores true. It then stores the isFeatureFlagOn result for each Feature. The two query
 * methods only read that map.
 */
package com.mivirel.android.domiciliosbogota.experiments;

import android.util.Log;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.mivirel.android.domiciliosbogota.util.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FeatureToggles {

    private static final String TAG = FeatureToggles.class.getSimpleName();

    /**
     * Experiment and Feature constants share this map without colliding, because they are distinct
     * enum types.
     */
    private final Map<Object, Boolean> results;

    public FeatureToggles() {
        results = new HashMap<>();
        runExperiments();
        checkFeatureFlags();
    }

    private void runExperiments() {
        final Experiment[] experiments = Experiment.values();
        Logger.debug(TAG, "Experiments to be checked: " + Arrays.toString(experiments));
        for (final Experiment experiment : experiments) {
            Apptimize.runTest(experiment.getDescription(), new ApptimizeTest() {
                @Override
                public void baseline() {
                    Log.d(TAG, "Experiment " + experiment + " must follow BASELINE (inactive)");
                    results.put(experiment, false);
                }

                // Variation methods are found by name, not declared by ApptimizeTest
                public void variation1() {
                    Log.d(TAG, "Experiment " + experiment + " must follow VARIANT (active)");
                    results.put(experiment, true);
                }
            });
        }
    }

    private void checkFeatureFlags() {
        final Feature[] features = Feature.values();
        Logger.debug(TAG, "Features to be checked: " + Arrays.toString(features));
        for (final Feature feature : features) {
            // The flag is sampled once here, so a flag changed in Apptimize later is not reflected
            // in this instance.
            boolean featureFlagOn = Apptimize.isFeatureFlagOn(feature.getKey());
            Log.d(TAG, "Feature " + feature + " is " + (featureFlagOn ? "enabled" : "disabled"));
            results.put(feature, featureFlagOn);
        }
    }

    public boolean isExperimentOn(Experiment experiment) {
        // containsKey guards the unboxing: an experiment whose callback has not stored a result
        // reports false instead of throwing a NullPointerException.
        return results.containsKey(experiment) && results.get(experiment);
    }

    public boolean isFeatureOn(Feature feature) {
        return results.containsKey(feature) && results.get(feature);
    }
}
