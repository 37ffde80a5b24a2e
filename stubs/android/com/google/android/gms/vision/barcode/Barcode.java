/*
 * Stand-in for Google Play services' com.google.android.gms.vision.barcode.Barcode (not served
 * here): a decoded code with the one member the app reads, displayValue.
 */
package com.google.android.gms.vision.barcode;

/**
 * A code found in a camera frame.
 */
public class Barcode {
    /** The code's content as text. */
    public String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
