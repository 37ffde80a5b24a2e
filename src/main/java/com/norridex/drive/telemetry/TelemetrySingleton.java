/*
 * Registers one LocationListener with the system LocationManager and copies each fix into
 * LocationDataSingleton. start() tests three gates in order: already started, tracking not wanted,
 * fine-location permission missing. It then asks each present provider, GPS and network, for
 * updates on the main looper; stop() removes them. mStarted is the only state and is set once any
 * provider request succeeds, so a start() that found no provider can be tried again. Both methods
 * need the application context to be set already.
 */
package com.norridex.drive.telemetry;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.norridex.drive.Copia_Drive_Android;

/**
 * Follows the driver's position while tracking is wanted, and keeps it in LocationDataSingleton.
 * start() and stop() may each be called any number of times.
 */
public class TelemetrySingleton {
    private static final String TAG = "TelemetrySingleton";
    /**
     * Passed to requestLocationUpdates as the minimum time (ms) and distance (metres) between
     * updates.
     */
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private static final TelemetrySingleton ourInstance = new TelemetrySingleton();

    /**
     * True once at least one provider accepted the request; start() and stop() read it so that
     * repeated calls do nothing.
     */
    private boolean mStarted;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Both providers feed this listener, so the latest fix wins, whichever provider sent
            // it.
            LocationDataSingleton.setLocation(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static TelemetrySingleton getInstance() {
        return ourInstance;
    }

    /**
     * Asks for location updates from GPS and the network, when tracking is wanted and location
     * permission is granted; otherwise does nothing.
     */
    public void start() {
        Context context = Copia_Drive_Android.getAppContext();
        // mStarted is tested first, so a repeat call returns before the permission lookup.
        if (mStarted || !LocationDataSingleton.shouldBeTrackingLocation()
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // A provider absent on the device is skipped, since requesting it would throw
            // IllegalArgumentException.
            if (manager.getAllProviders().contains(provider)) {
                try {
                    // The main looper makes callbacks arrive on the UI thread, whatever thread
                    // start() runs on.
                    manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, mListener, Looper.getMainLooper());
                    mStarted = true;
                } catch (SecurityException | IllegalArgumentException e) {
                    Log.e(TAG, "start: " + provider + ": " + e);
                }
            }
        }
    }

    public void stop() {
        if (mStarted) {
            LocationManager manager = (LocationManager) Copia_Drive_Android.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            // One call unregisters the listener from every provider it was registered with.
            manager.removeUpdates(mListener);
            mStarted = false;
        }
    }
}
