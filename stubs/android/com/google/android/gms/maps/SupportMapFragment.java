/*
 * Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment (not served
 * here; the served versions are AndroidX fragments), as TaskOverviewFragment uses it. It is a
 * support library Fragment whose view is plain: the map draws nothing.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment holding a map. Its {@link GoogleMap} records what is put on it; see
 * {@link GoogleMap#getMarkers()} and {@link GoogleMap#getCameraMoves()}.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    /**
     * Calls back with the map on the main thread, after the caller has returned, as the map is
     * handed out asynchronously.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Posts before any view exists; the real fragment waits for its map.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
