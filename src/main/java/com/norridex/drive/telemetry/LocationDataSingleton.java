package com.norridex.drive.telemetry;

/**
 * The driver's last known position (0, 0 until one arrives) and whether it should be tracked.
 */
public class LocationDataSingleton {
    /**
     * Plain statics with no locking. The listener writes them on the main looper.
     */
    private static double sLat;
    private static double sLng;
    private static boolean sShouldBeTrackingLocation;

    public static double getLat() {
        return sLat;
    }

    public static double getLng() {
        return sLng;
    }

    public static void setLocation(double lat, double lng) {
        sLat = lat;
        sLng = lng;
    }

    public static boolean shouldBeTrackingLocation() {
        return sShouldBeTrackingLocation;
    }

    public static void setShouldBeTrackingLocation(boolean shouldBeTrackingLocation) {
        // Switching off only clears the flag. Updates keep coming until TelemetrySingleton.stop()
        // is called.
        sShouldBeTrackingLocation = shouldBeTrackingLocation;
        if (shouldBeTrackingLocation) {
            // Switching tracking on starts the updates; start() does nothing while they run.
            TelemetrySingleton.getInstance().start();
        }
    }
}
