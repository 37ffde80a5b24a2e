/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (not
 * served here): the image of a marker, as BitmapDescriptorFactory makes it.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * An image for a marker.
 */
public final class BitmapDescriptor {
    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
