/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (not
 * served here), with the members BarcodeCaptureActivity calls. The stand-ins need no Play
 * services app on the device, so they are always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Answers whether Play services can be used, and gives the dialog to show when they cannot.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Always {@link ConnectionResult#SUCCESS}: the stand-ins are part of the app.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here, unlike Play services, which reports missing or outdated services.
        return ConnectionResult.SUCCESS;
    }

    /**
     * A dialog telling the user that Play services cannot be used, with the error code.
     * The request code is kept for the caller's signature; this dialog starts nothing.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
