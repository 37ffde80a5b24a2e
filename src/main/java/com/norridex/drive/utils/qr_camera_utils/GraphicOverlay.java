package com.norridex.drive.utils.qr_camera_utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview, holding one graphic per barcode in sight. Graphics are
 * added and removed from the detector's thread and drawn one below the other.
 *
 * @param <T> the type of graphic held
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private static final int ROW_HEIGHT_DP = 32;

    /**
     * Guards mGraphics: add and remove come from the detector thread while onDraw runs on the main
     * thread.
     */
    private final Object mLock = new Object();
    private final List<T> mGraphics = new ArrayList<>();

    /**
     * Something drawn on the overlay, within a row of its own starting at the canvas origin.
     */
    public abstract static class Graphic {
        public abstract void draw(Canvas canvas);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(T graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        // postInvalidate rather than invalidate, because callers are off the main thread.
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * A copy of the graphics held now, in the order they were added.
     */
    public List<T> getGraphics() {
        synchronized (mLock) {
            // A copy, so onDraw iterates without holding the lock and without seeing concurrent
            // changes.
            return new ArrayList<>(mGraphics);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 32 dp rows are 64 px at density 2.0.
        float rowHeight = ROW_HEIGHT_DP * Resources.getSystem().getDisplayMetrics().density;
        // restore undoes the row translations, so the next draw starts at the origin again.
        canvas.save();
        for (T graphic : getGraphics()) {
            graphic.draw(canvas);
            canvas.translate(0, rowHeight);
        }
        canvas.restore();
    }
}
