/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.CommonStatusCodes (not
 * served here): only SUCCESS, which the payload fragments compare with the scanner's result code.
 */
package com.google.android.gms.common.api;

/**
 * Status codes shared by the Play services APIs.
 */
public class CommonStatusCodes {
    /** The operation succeeded. */
    public static final int SUCCESS = 0;

    private CommonStatusCodes() {
    }
}
