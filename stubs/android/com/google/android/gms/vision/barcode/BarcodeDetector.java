/*
 * Stand-in for Google Play services' com.google.android.gms.vision.barcode.BarcodeDetector and its
 * Builder (not served here), as BarcodeCaptureActivity uses them. Decoding is done by ZXing
 * (com.google.zxing:core), so a frame holding QR codes yields their values.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the QR codes in a frame. A code's id is fixed by its value, so the same code keeps its id
 * from frame to frame.
 */
public class BarcodeDetector extends Detector<Barcode> {
    private final QRCodeMultiReader mReader = new QRCodeMultiReader();
    private final Map<String, Integer> mIds = new HashMap<>();

    private BarcodeDetector() {
    }

    /**
     * Builds a {@link BarcodeDetector}.
     */
    public static class Builder {
        /**
         * The context is not needed: ZXing runs in the app.
         */
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }

    /**
     * Reads the frame's luminance and decodes every QR code in it.
     */
    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        int width = frame.getWidth();
        int height = frame.getHeight();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                frame.getGrayscaleImageData(), width, height, 0, 0, width, height, false);
        Result[] results;
        try {
            // QR codes only; the real detector finds all supported formats by default.
            results = mReader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return found;
        }
        for (Result result : results) {
            String value = result.getText();
            Integer id = mIds.get(value);
            if (id == null) {
                id = mIds.size();
                mIds.put(value, id);
            }
            found.put(id, new Barcode(value));
        }
        return found;
    }
}
