/*
 * Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback (not served
 * here), as TaskOverviewFragment implements it.
 */
package com.google.android.gms.maps;

/**
 * Told when the map of a {@link SupportMapFragment} can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
