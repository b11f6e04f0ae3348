/*
 * Stand-in for Google's ads conversion tracking (no registry here serves it): conversions are
 * dropped, nothing is sent.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {

    public static void reportWithConversionId(Context context, String conversionId, String label,
            String value, boolean isRepeatable) {
    }
}
