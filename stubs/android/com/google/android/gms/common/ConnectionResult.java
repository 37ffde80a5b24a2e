/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served
 * here): only the SUCCESS code that BarcodeCaptureActivity compares against.
 */
package com.google.android.gms.common;

/**
 * Result codes of a Play services availability check.
 */
public final class ConnectionResult {
    /** Play services are available. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
