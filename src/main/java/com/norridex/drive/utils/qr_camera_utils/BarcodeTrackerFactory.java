package com.norridex.drive.utils.qr_camera_utils;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes a {@link BarcodeGraphicTracker} for each new barcode, drawing on the given overlay and
 * telling the given context, which must be a {@link BarcodeGraphicTracker.BarcodeUpdateListener}.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private final BarcodeGraphicTracker.BarcodeUpdateListener mListener;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> graphicOverlay, Context context) {
        // Checked when the factory is built, so a wrong context fails here rather than at the
        // first detection on the worker thread.
        if (!(context instanceof BarcodeGraphicTracker.BarcodeUpdateListener)) {
            throw new IllegalArgumentException("The context must implement BarcodeUpdateListener");
        }
        mGraphicOverlay = graphicOverlay;
        mListener = (BarcodeGraphicTracker.BarcodeUpdateListener) context;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Each new barcode gets its own tracker, and all of them share one overlay and one
        // listener.
        return new BarcodeGraphicTracker(mGraphicOverlay, mListener);
    }
}
