/*
 * Stand-in for Google Play services maps (no registry here serves it): the map's controls; no map
 * is drawn here, so there are none to show.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
