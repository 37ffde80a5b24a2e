/*
 * Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (not served here),
 * with the one member TaskOverviewFragment calls.
 */
package com.google.android.gms.maps;

/**
 * The user interface settings of a {@link GoogleMap}.
 */
public final class UiSettings {
    private boolean mAllGesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
    }

    /** Whether the user may pan, zoom, tilt and rotate the map. */
    public boolean isAllGesturesEnabled() {
        return mAllGesturesEnabled;
    }
}
