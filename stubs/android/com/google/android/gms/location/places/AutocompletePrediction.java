/*
 * Stand-in for Google Play services Places (no registry here serves it): one autocomplete
 * prediction.
 */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {

    String getPlaceId();

    CharSequence getFullText(CharacterStyle matchStyle);
}
