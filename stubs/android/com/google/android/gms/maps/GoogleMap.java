/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (not served here),
 * with the members TaskOverviewFragment calls. Nothing is drawn: the map records the markers
 * added, the camera moves and the style, so they can be read back.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that records what is put on it.
 */
public class GoogleMap {
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private final List<CameraPosition> mCameraMoves = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private MapStyleOptions mStyle;

    GoogleMap() {
    }

    /**
     * Told when a camera animation ends.
     */
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /**
     * Keeps the style; true, as any style is accepted.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        mStyle = style;
        return true;
    }

    public void addMarker(MarkerOptions options) {
        // Void here; the real addMarker returns a Marker.
        mMarkers.add(options);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void animateCamera(CameraUpdate update) {
        mCameraMoves.add(update.getCameraPosition());
    }

    /**
     * Moves the camera at once; the callback is told it finished on the main thread, after the
     * caller has returned, as a real animation would end later.
     */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        animateCamera(update);
        if (callback != null) {
            // onCancel never comes here; the real map sends it when a move is interrupted.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    /** The markers added, in order. */
    public List<MarkerOptions> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** The camera positions moved to, in order. */
    public List<CameraPosition> getCameraMoves() {
        return new ArrayList<>(mCameraMoves);
    }

    /** The style last set, or null. */
    public MapStyleOptions getMapStyle() {
        return mStyle;
    }
}
