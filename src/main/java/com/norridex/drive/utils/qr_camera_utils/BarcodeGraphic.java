/*
 * Draws a detected barcode's display value as white text on a green rectangle, with the text size
 * set from 16 sp using the system display metrics. Drawing starts at the top-left of the canvas it
 * is given; the overlay holding it moves the canvas down one row per graphic. getBarcode returns
 * the barcode the graphic was made for.
 */
package com.norridex.drive.utils.qr_camera_utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * The overlay graphic of one barcode in sight: its value, in a green label.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private static final float TEXT_SIZE_SP = 16;

    private final Barcode mBarcode;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint();

    BarcodeGraphic(Barcode barcode) {
        mBarcode = barcode;
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                Resources.getSystem().getDisplayMetrics()));
        mBackgroundPaint.setColor(Color.parseColor("#4cd964"));
    }

    public Barcode getBarcode() {
        return mBarcode;
    }

    @Override
    public void draw(Canvas canvas) {
        // Padding is half the text size. With a scaled density of 2, text is 32 px and pad is 16,
        // so the rectangle is the text width plus 32 by 48 px, and the text baseline sits at (16,
        // 32).
        float pad = mTextPaint.getTextSize() / 2;
        float textWidth = mTextPaint.measureText(mBarcode.displayValue);
        canvas.drawRect(0, 0, textWidth + 2 * pad, mTextPaint.getTextSize() + pad, mBackgroundPaint);
        canvas.drawText(mBarcode.displayValue, pad, mTextPaint.getTextSize(), mTextPaint);
    }
}
