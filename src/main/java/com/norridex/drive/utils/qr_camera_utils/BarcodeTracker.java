package com.norridex.drive.utils.qr_camera_utils;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Holds the callback for a QR code detected by the scanner.
 */
public class BarcodeTracker {

    /**
     * Told of a detected QR code.
     */
    public interface BarcodeGraphicTrackerCallback {
        /**
         * Receives the whole Barcode, so the caller picks which value to use.
         */
        void onDetectedQrCode(Barcode barcode);
    }
}
