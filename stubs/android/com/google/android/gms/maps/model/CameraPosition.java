/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition (not served
 * here) and its Builder, with the members TaskOverviewFragment calls.
 */
package com.google.android.gms.maps.model;

/**
 * Where the map's camera looks and how close.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /**
     * Builds a {@link CameraPosition}.
     */
    public static final class Builder {
        private LatLng mTarget;
        private float mZoom;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public CameraPosition build() {
            // A null target passes here; Play services rejects it.
            return new CameraPosition(mTarget, mZoom);
        }
    }
}
