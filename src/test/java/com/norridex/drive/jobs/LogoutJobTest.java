package com.norridex.drive.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.norridex.drive.R;
import com.norridex.drive.TestSupport;
import com.norridex.drive.data.DataSingleton;
import com.norridex.drive.ui.activities.LoginActivity;
import com.norridex.drive.ui.activities.ReviewInformationActivity;
import com.norridex.drive.ui.activities.TaskActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.norridex.drive.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J25: logging out from Settings and from the review screen, and the logout a 401 forces.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {
    private JobSupport mJobs;
    private ActivityController<?> mScreen;

    @Before
    public void setUp() {
        mJobs = new JobSupport().start();
        // Without the permissions granted, TaskActivity opens the permission gate instead of the
        // tasks.
        TestSupport.grantPermissions();
    }

    @After
    public void tearDown() {
        // Null when a test fails before it opens a screen.
        if (mScreen != null) {
            mScreen.pause().stop().destroy();
        }
        mJobs.stop();
    }

    private TaskActivity openTasks() {
        ActivityController<TaskActivity> tasks = Robolectric.buildActivity(TaskActivity.class).setup();
        mScreen = tasks;
        // The requests the tasks screen makes on opening are answered before the test goes on.
        TestSupport.waitForRequests();
        return tasks.get();
    }

    private static void pressOk() {
        // The dialog is only shown once the main looper has run, so its button cannot be fetched
        // before then.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The session is gone on the device and, when given, at the gateway; login is in front. */
    private void assertLoggedOut(Activity screen, String token) {
        TestSupport.waitFor(screen::isFinishing);
        assertFalse(prefs("session_management").contains("logged_in"));
        assertFalse(prefs("session_management").contains("token"));
        if (token != null) {
            // Skipped for a forced logout, where the token was replaced with one the gateway never
            // issued.
            assertNull(mJobs.mGateway.sessionPhone(token));
        }
        Application app = RuntimeEnvironment.getApplication();
        // Reading the started activity consumes it, which lets a later check assert that no second
        // login screen followed.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsLogoutEndsTheSession() {
        String token = mJobs.logIn("5550000002");
        TaskActivity tasks = openTasks();
        tasks.findViewById(R.id.navigation_settings).performClick();
        ShadowLooper.idleMainLooper();
        tasks.findViewById(R.id.logoutButton).performClick();
        pressOk();
        assertLoggedOut(tasks, token);
    }

    @Test
    public void reviewScreenLogoutEndsTheSession() {
        String token = mJobs.logIn("5550100001");
        // What the registration steps leave behind for the review screen.
        prefs("user_data").edit().putString("addressTwo", "").putString("dsExpDay", "14")
                .putString("dlExpMonth", "2").putString("dlExpYear", "2031").commit();
        DataSingleton.getInstance().setSocialSec("123-45-6789");
        ActivityController<ReviewInformationActivity> review =
                Robolectric.buildActivity(ReviewInformationActivity.class).setup();
        mScreen = review;
        review.get().findViewById(R.id.disclosure_close_button).performClick();
        pressOk();
        assertLoggedOut(review.get(), token);
    }

    /**
     * Coming back to the app asks the gateway for the driver's status and tasks; their 401s end
     * the session once, and login is in front.
     */
    @Test
    public void unknownSessionEndsWhenTheTasksComeBack() {
        mJobs.logIn("5550000002");
        TaskActivity tasks = openTasks();
        // Stopped before the token is replaced, so coming back is what triggers the status and
        // task requests.
        mScreen.pause().stop();
        // The gateway no longer knows the session the app holds.
        prefs("session_management").edit().putString("token", "forgotten").commit();
        mScreen.restart().resume();
        assertLoggedOut(tasks, null);
        TestSupport.waitForRequests();
        // Both requests answer 401, yet only one login screen may be started.
        assertNull("one login screen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Opening a task asks the gateway for it and hands a 401 on with no body, which ends the
     * session.
     */
    @Test
    public void unknownSessionEndsWhenOpeningATask() {
        mJobs.logIn("5550000002");
        TaskActivity tasks = openTasks();
        // The gateway no longer knows the session the app holds.
        prefs("session_management").edit().putString("token", "forgotten").commit();
        View row = tasks.findViewById(R.id.myTaskCardView);
        long now = SystemClock.uptimeMillis();
        // A tap is sent as a touch down and a touch up at (5, 5) inside the row, 50 ms apart, not
        // as performClick.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertLoggedOut(tasks, null);
    }
}
