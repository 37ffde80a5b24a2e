/*
 * Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer (not served
 * here), as TaskOverviewFragment calls it.
 */
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Prepares the maps classes for use.
 */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * Nothing to prepare: the stand-in map has no renderer and no services to reach.
     */
    public static void initialize(Context context) {
    }
}
