/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.LatLng (not served here):
 * a point in degrees, as TaskOverviewFragment makes it.
 */
package com.google.android.gms.maps.model;

/**
 * A latitude and longitude, in degrees.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Unlike Play services, no clamping or wrapping.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
