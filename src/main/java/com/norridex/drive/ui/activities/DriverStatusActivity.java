package com.norridex.drive.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.norridex.drive.R;
import com.norridex.drive.ui.fragments.BackgroundCheckFailedFragment;
import com.norridex.drive.ui.fragments.BackgroundCheckPassedFragment;
import com.norridex.drive.ui.fragments.BackgroundCheckPendingFragment;

/**
 * Shows the state of the driver's background check from the extra "status": 1 pending, 3 and 4
 * failed, 5 passed (whose button goes on to the bank details).
 */
public class DriverStatusActivity extends AppCompatActivity {

    private static final String TAG = DriverStatusActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_status);

        // On re-creation the support manager restores the fragment itself.
        if (savedInstanceState != null) {
            return;
        }

        // A missing extra reads as 1, pending. Any value other than 3, 4 or 5, e.g. 2, also shows
        // pending.
        int status = getIntent().getIntExtra("status", 1);
        Log.d(TAG, "onCreate: status " + status);
        Fragment fragment;
        switch (status) {
            case 3:
            case 4:
                fragment = new BackgroundCheckFailedFragment();
                break;
            case 5:
                fragment = new BackgroundCheckPassedFragment();
                break;
            default:
                fragment = new BackgroundCheckPendingFragment();
                break;
        }
        // add is enough here, as this runs only on a fresh start, when the frame is empty.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.driver_status_content_frame, fragment).commit();
    }
}
