/*
 * Stand-in for Google Play services' com.google.android.gms.vision.Detector (not served here):
 * finds items in camera frames and hands them to a processor, as the scanner uses it.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items of type T in frames. Each item found carries an id that stays the same for the same
 * item in later frames.
 *
 * @param <T> the type of item found
 */
public abstract class Detector<T> {
    private final Object mLock = new Object();
    private Processor<T> mProcessor;

    /**
     * Receives the items found in each frame.
     */
    public interface Processor<T> {
        /**
         * @param detections the items found in one frame, keyed by their ids; may be empty
         */
        void receiveDetections(SparseArray<T> detections);

        void release();
    }

    /**
     * The items in a frame, keyed by their ids.
     */
    public abstract SparseArray<T> detect(Frame frame);

    /**
     * True: detection runs in the app and needs nothing downloaded.
     */
    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        synchronized (mLock) {
            mProcessor = processor;
        }
    }

    /**
     * Detects the items in a frame and hands them to the processor, on the calling thread.
     */
    public void receiveFrame(Frame frame) {
        SparseArray<T> detections = detect(frame);
        synchronized (mLock) {
            if (mProcessor != null) {
                mProcessor.receiveDetections(detections);
            }
        }
    }

    /**
     * Releases the processor; later frames are still detected but go nowhere.
     */
    public void release() {
        synchronized (mLock) {
            if (mProcessor != null) {
                mProcessor.release();
                mProcessor = null;
            }
        }
    }
}
