/*
 * Checks in Robolectric that the manifest's launcher activity is TaskActivity, that it stays open
 * after setup and starts both the permission and login activities, and that the login screen then
 * inflates its phone number field.
 */
package com.norridex.drive;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.norridex.drive.ui.activities.AllowPermissionsActivity;
import com.norridex.drive.ui.activities.LoginActivity;
import com.norridex.drive.ui.activities.TaskActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app starts: the manifest's launcher comes up and, with nobody logged in, sends the driver to
 * the permission gate and the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        TestSupport.rebindApi();
    }

    @Test
    public void launcherLeadsToPermissionGateAndLogin() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TaskActivity.class.getName(), launch.getComponent().getClassName());

        TaskActivity tasks = Robolectric.buildActivity(TaskActivity.class, launch).setup().get();
        // Runs work posted to the main thread during setup, so any activities it starts are
        // recorded before they are read.
        ShadowLooper.idleMainLooper();
        assertFalse(tasks.isFinishing());

        List<String> opened = new ArrayList<>();
        Intent next;
        // Drains every started intent. Only membership is checked, so the order in which the two
        // screens were started does not matter.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            opened.add(next.getComponent().getClassName());
        }
        assertTrue(opened.toString(), opened.contains(AllowPermissionsActivity.class.getName()));
        assertTrue(opened.toString(), opened.contains(LoginActivity.class.getName()));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull((EditText) login.findViewById(R.id.etPhoneNumber));
    }
}
