package com.norridex.drive.utils.qr_camera_utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode: shows its graphic on the overlay while it is in sight and tells the
 * listener, on the main thread, when it is first detected.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {
    private static final String TAG = "BarcodeGraphicTracker";

    private final GraphicOverlay<BarcodeGraphic> mOverlay;
    private final BarcodeUpdateListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BarcodeGraphic mGraphic;

    /**
     * Told of each newly detected barcode, on the main thread.
     */
    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeUpdateListener listener) {
        mOverlay = overlay;
        mListener = listener;
    }

    /**
     * Runs on the detector's worker thread. The graphic is added here, but the listener is posted
     * to the main looper.
     */
    @Override
    public void onNewItem(int id, final Barcode item) {
        Log.d(TAG, "onNewItem: " + id + " " + item.displayValue);
        // Each tracker holds one graphic, kept so onDone can take it off the overlay.
        mGraphic = new BarcodeGraphic(item);
        mOverlay.add(mGraphic);
        // The listener runs later on the main thread, possibly after onDone has already removed
        // the graphic.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onBarcodeDetected(item);
            }
        });
    }

    @Override
    public void onDone() {
        // A second onDone, or one with no onNewItem before it, does nothing.
        if (mGraphic != null) {
            mOverlay.remove(mGraphic);
            mGraphic = null;
        }
    }
}
