package com.norridex.drive.jobs;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.norridex.drive.R;
import com.norridex.drive.TestSupport;
import com.norridex.drive.ui.activities.DriverStatusActivity;
import com.norridex.drive.ui.activities.RegisterActivity;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.ui.fragments.BackgroundCheckFailedFragment;
import com.norridex.drive.ui.fragments.BackgroundCheckPassedFragment;
import com.norridex.drive.ui.fragments.BackgroundCheckPendingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J3: on start TaskActivity asks the gateway for the driver's status and opens the screen for it.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusRoutingTest {
    /**
     * The job support is created per test and stopped in tearDown, so each test gets its own
     * gateway and login.
     */
    private JobSupport mJobs;

    @Before
    public void setUp() {
        mJobs = new JobSupport().start();
        TestSupport.grantPermissions();
    }

    @After
    public void tearDown() {
        mJobs.stop();
    }

    /** Starts the app as the logged-in driver; returns the screen it opens, or null. */
    private Intent routeOf(String phone, int status) {
        mJobs.logIn(phone);
        // The status is set on the driver record before TaskActivity is built, so the status
        // request made on start sees it.
        mJobs.mGateway.driver(phone).addProperty("status", status);
        ActivityController<TaskActivity> tasks = Robolectric.buildActivity(TaskActivity.class).setup();
        // The route is chosen only once the status reply is in; reading the next intent earlier
        // finds none.
        TestSupport.waitForRequests();
        // Robolectric takes the intent off its queue, so each call sees only the screen this start
        // opened.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Routing opens another screen on top; TaskActivity itself stays open.
        assertFalse(tasks.get().isFinishing());
        // The activity is taken down so the next call starts a fresh one against its own status.
        tasks.pause().stop().destroy();
        return next;
    }

    /** The status screen the intent opens shows this fragment. */
    private static void assertShows(Intent intent, Class<? extends Fragment> fragment) {
        assertEquals(DriverStatusActivity.class.getName(), intent.getComponent().getClassName());
        DriverStatusActivity screen = Robolectric.buildActivity(DriverStatusActivity.class, intent).setup().get();
        assertEquals(fragment, screen.getSupportFragmentManager()
                .findFragmentById(R.id.driver_status_content_frame).getClass());
    }

    @Test
    public void eachStatusOpensItsScreen() {
        // A new phone is a new driver (status 0); 4 is not seeded, so a new driver is given it.
        assertEquals(RegisterActivity.class.getName(), routeOf("5550100000", 0).getComponent().getClassName());
        assertShows(routeOf("5550000001", 1), BackgroundCheckPendingFragment.class);
        assertShows(routeOf("5550000003", 3), BackgroundCheckFailedFragment.class);
        assertShows(routeOf("5550100004", 4), BackgroundCheckFailedFragment.class);
        assertShows(routeOf("5550000005", 5), BackgroundCheckPassedFragment.class);
        // Status 2 opens no other screen: the driver stays on the task list.
        assertNull(routeOf("5550000002", 2));
    }
}
