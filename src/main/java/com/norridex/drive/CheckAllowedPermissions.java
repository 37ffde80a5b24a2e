/*
 * Tells whether the app may post notifications and holds both the fine-location and camera runtime
 * permissions, answering with one boolean. checkAllowedPermissionsMethod runs three private checks
 * in turn. Each check reads the current state from the platform and can only raise its own flag,
 * so the result depends only on the readings taken during that call.
 */
package com.norridex.drive;

import android.content.pm.PackageManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class CheckAllowedPermissions extends AppCompatActivity
{
    /**
     * Cleared at each check, then set to true for each permission seen granted.
     */
    private boolean NOTIFICATIONS_GRANTED = false;
    private boolean LOCATION_GRANTED = false;
    private boolean CAMERA_GRANTED = false;

    public boolean checkAllowedPermissionsMethod()
    {
        NOTIFICATIONS_GRANTED = LOCATION_GRANTED = CAMERA_GRANTED = false;
        updateNotificationsStatus();
        updateLocationStatus();
        updateCameraStatus();

        // True only when all three were seen granted on this call.
        return NOTIFICATIONS_GRANTED && LOCATION_GRANTED && CAMERA_GRANTED;
    }

    private void updateNotificationsStatus()
    {
        // Notifications are not a runtime permission here, so the user's per-app notification
        // switch is read through NotificationManagerCompat instead of checkSelfPermission.
        NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(this);
        boolean notificationsEnabled = mNotificationManagerCompat.areNotificationsEnabled();
        if (notificationsEnabled)
        {
            NOTIFICATIONS_GRANTED = true;
        }
    }

    private void updateLocationStatus()
    {
        // Only ACCESS_FINE_LOCATION is checked, so a grant of coarse location alone leaves
        // LOCATION_GRANTED false.
        int hasLocationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission == PackageManager.PERMISSION_GRANTED)
        {
            LOCATION_GRANTED = true;
        }
    }

    private void updateCameraStatus()
    {
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED)
        {
            CAMERA_GRANTED = true;
        }
    }
}
