/*
 * Stand-in for Google Play services maps (no registry here serves it): receives the map of
 * SupportMapFragment.getMapAsync.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
