/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (not served here):
 * a camera move, as CameraUpdateFactory makes it for TaskOverviewFragment.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A move of the map's camera to a position.
 */
public final class CameraUpdate {
    private final CameraPosition mCameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        mCameraPosition = cameraPosition;
    }

    CameraPosition getCameraPosition() {
        return mCameraPosition;
    }
}
