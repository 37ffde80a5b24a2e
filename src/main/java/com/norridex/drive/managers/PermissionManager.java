package com.norridex.drive.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.utils.Constants;
import com.norridex.drive.utils.Utility;

public class PermissionManager {

    private static PermissionManager permissionManager;
    private boolean permissionGranted;
    private boolean hasNotIgnored;
    private final static String TAG = "PermissionManager";
    private Activity thisActivity;

    private PermissionManager() {

    }

    /**
     * Created lazily without synchronization, so it relies on being called from one thread.
     */
    public static PermissionManager getInstance() {
        if (permissionManager == null) {
            permissionManager = new PermissionManager();
        }
        return permissionManager;
    }

    public boolean hasCallPermission(){

        return ContextCompat.checkSelfPermission(Copia_Drive_Android.getAppContext(),
                android.Manifest.permission.CALL_PHONE)==PackageManager.PERMISSION_GRANTED;
    }

    public void requestCallPermission(Context context, View view) {

        Log.d(TAG, "requestCallPermission: started");

        // The context must be an Activity; any other Context type throws ClassCastException here.
        thisActivity = (Activity) context;
        permissionGranted = ContextCompat.checkSelfPermission(Copia_Drive_Android.getAppContext(),
                android.Manifest.permission.CALL_PHONE)==PackageManager.PERMISSION_GRANTED;

        // The rationale check is false both before the first request and after the user picks
        // "don't ask again", so a first request is told apart by firstRequest. A
        // NullPointerException falls back to true, so the request is still made.
        try {
            hasNotIgnored = ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, android.Manifest.permission.CALL_PHONE);
        } catch (NullPointerException nullPointGoogleMade) {
            hasNotIgnored = true;
        }

        Log.d(TAG, "requestCallPermission: permissionGranted is = " + permissionGranted);

        // When permission is already granted, the call starts at once using the application
        // context.
        if (permissionGranted) { Utility.initCall(Copia_Drive_Android.getAppContext());

        } else if (firstRequest(android.Manifest.permission.CALL_PHONE) || hasNotIgnored) {
            // Both permission requests use code 1010, so the result handler cannot tell call from
            // camera by the code alone.
            ActivityCompat.requestPermissions(thisActivity, new String[]{android.Manifest.permission.CALL_PHONE},
                    Constants.CALL_PERMISSION_REQUEST_CODE);
        } else {
            // When the rationale flag is false after an earlier request, an indefinite Snackbar
            // points to settings instead of asking again.
            Snackbar.make(view, "Please enable Phone in your app's permissions", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Settings>", goToSettingsClickListener).show();
        }
    }

    /**
     * Returns true only if the permission is already granted. Otherwise a request or a Snackbar is
     * shown and this returns false, so any grant arrives later through the Activity.
     */
    public boolean requestCameraPermission(Context context, View view) {

        Log.d(TAG, "requestCameraPermission: started");

        thisActivity = (Activity) context;
        permissionGranted =ContextCompat.checkSelfPermission(Copia_Drive_Android.getAppContext(),
                android.Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED;

            // Unlike the call request, an exception here is not caught.
            hasNotIgnored = ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, android.Manifest.permission.CAMERA);


        Log.d(TAG, "requestCameraPermission: permissionGranted is = " + permissionGranted);

        if (permissionGranted) { return true;
        } else if (firstRequest(android.Manifest.permission.CAMERA) || hasNotIgnored) {
            ActivityCompat.requestPermissions(thisActivity, new String[]{android.Manifest.permission.CAMERA},
                    1010);
        } else {
            Snackbar.make(view, "Please enable Camera in your app's permissions", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Settings>", goToSettingsClickListener).show();
        }
        return false;
    }

    /**
     * True the first time a missing permission is checked before a request, and remembered from
     * then on: before any request the rationale flag is false, as it is after "don't ask again".
     */
    public static boolean firstRequest(String permission) {
        SharedPreferences asked = Copia_Drive_Android.getAppContext().getSharedPreferences("permission_requests", Context.MODE_PRIVATE);
        boolean first = !asked.getBoolean(permission, false);
        asked.edit().putBoolean(permission, true).apply();
        return first;
    }

    /**
     * Shared by both Snackbar actions; a click currently does nothing.
     */
    private final View.OnClickListener goToSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
}
