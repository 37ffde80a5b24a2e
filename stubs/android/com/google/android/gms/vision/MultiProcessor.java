/*
 * Stand-in for Google Play services' com.google.android.gms.vision.MultiProcessor (not served
 * here), its Builder and Factory, as BarcodeCaptureActivity and BarcodeTrackerFactory use them.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * Gives each newly detected item a tracker of its own, made by a factory. An item seen again
 * keeps its tracker and is not announced again; a tracker ends once its item has been missing
 * from more than {@link #MAX_GAP_FRAMES} frames in a row.
 *
 * @param <T> the type of item detected
 */
public class MultiProcessor<T> implements Detector.Processor<T> {
    static final int MAX_GAP_FRAMES = 3;

    private final Factory<T> mFactory;
    private final SparseArray<Tracker<T>> mTrackers = new SparseArray<>();
    private final SparseIntArray mMissedFrames = new SparseIntArray();

    /**
     * Makes the tracker for a new item.
     */
    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    /**
     * Builds a {@link MultiProcessor}.
     */
    public static class Builder<T> {
        private final Factory<T> mFactory;

        public Builder(Factory<T> factory) {
            if (factory == null) {
                throw new IllegalArgumentException("No tracker factory");
            }
            mFactory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(mFactory);
        }
    }

    private MultiProcessor(Factory<T> factory) {
        mFactory = factory;
    }

    @Override
    public synchronized void receiveDetections(SparseArray<T> detections) {
        for (int i = 0; i < detections.size(); i++) {
            int id = detections.keyAt(i);
            mMissedFrames.put(id, 0);
            // Seen items get no onUpdate and missing ones no onMissing here, unlike Play services.
            if (mTrackers.get(id) == null) {
                T item = detections.valueAt(i);
                Tracker<T> tracker = mFactory.create(item);
                mTrackers.put(id, tracker);
                tracker.onNewItem(id, item);
            }
        }
        for (int i = mTrackers.size() - 1; i >= 0; i--) {
            int id = mTrackers.keyAt(i);
            if (detections.get(id) == null) {
                int missed = mMissedFrames.get(id) + 1;
                mMissedFrames.put(id, missed);
                if (missed > MAX_GAP_FRAMES) {
                    Tracker<T> tracker = mTrackers.valueAt(i);
                    mTrackers.removeAt(i);
                    mMissedFrames.delete(id);
                    tracker.onDone();
                }
            }
        }
    }

    /**
     * Ends every tracker.
     */
    @Override
    public synchronized void release() {
        for (int i = 0; i < mTrackers.size(); i++) {
            mTrackers.valueAt(i).onDone();
        }
        mTrackers.clear();
        mMissedFrames.clear();
    }
}
