/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (not served
 * here), with the members TaskOverviewFragment calls and getters to read them back.
 */
package com.google.android.gms.maps.model;

/**
 * Where a marker goes and how it looks.
 */
public final class MarkerOptions {
    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    /** The icon, or null for the default marker. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
