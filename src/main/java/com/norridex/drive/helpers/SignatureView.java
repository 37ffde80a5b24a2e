package com.norridex.drive.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A surface to sign on with a finger: it draws the touch path, can be cleared and gives the
 * signature as a bitmap.
 */
public class SignatureView extends View {

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mIsEmpty = true;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // 4 dp in pixels, e.g. 12 px at density 3.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each down starts a new sub-path, so strokes are not joined to one another.
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                // A tap with no move still adds a zero-length line, which the round cap draws as a
                // dot, and it counts as a stroke.
                mIsEmpty = false;
                break;
            default:
                // Other actions, such as cancel, return false and leave the path as it is.
                return false;
        }
        invalidate();
        return true;
    }

    public void clear() {
        mPath.reset();
        mIsEmpty = true;
        invalidate();
    }

    /**
     * True until a stroke has been drawn since the last clear.
     */
    public boolean isEmpty() {
        return mIsEmpty;
    }

    /**
     * The view as it shows, background included.
     */
    public Bitmap getBitmap() {
        // Call only after layout: createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
