/*
 * Stand-in for Google Play services' com.google.android.gms.vision.Tracker (not served here):
 * follows one item over frames, as MultiProcessor drives it for the scanner.
 */
package com.google.android.gms.vision;

/**
 * Follows one detected item. Both calls come from the thread that processes frames.
 *
 * @param <T> the type of item followed
 */
public class Tracker<T> {
    /**
     * The item was found for the first time.
     */
    public void onNewItem(int id, T item) {
    }

    /**
     * The item has left the frames, or the processor was released.
     */
    public void onDone() {
    }
}
