/*
 * Exercises the task overview that a My Tasks row opens. The tests cover its texts, its map marker
 * and camera, the press-and-hold button that starts a task or arrives at it, the block on a second
 * started task, the prompt when the driver is far away, a details answer that comes after the
 * driver has left, and a dropped start request. Tasks are started directly through ApiSingleton
 * where a test needs that state. Results are checked in the gateway's stored JSON, in the shown
 * alert and in the button text. tearDown undoes tracking and resets every task status, so each
 * test begins from status 1.
 */
package com.norridex.drive.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.norridex.drive.R;
import com.norridex.drive.TestSupport;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.telemetry.LocationDataSingleton;
import com.norridex.drive.telemetry.TelemetrySingleton;
import com.norridex.drive.ui.activities.TaskActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static com.norridex.drive.TestSupport.text;
import static com.norridex.drive.ui.fragments.PickupJobSteps.dialog;
import static com.norridex.drive.ui.fragments.PickupJobSteps.hold;
import static com.norridex.drive.ui.fragments.PickupJobSteps.message;
import static com.norridex.drive.ui.fragments.PickupJobSteps.title;
import static com.norridex.drive.ui.fragments.PickupJobSteps.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task overview job (J11, J12): a My Tasks row opens the task with its map; holding the button
 * starts the task, or arrives at it and opens the screen of its kind.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskOverviewJobTest {
    private PickupJobSteps mSteps;

    @Before
    public void setUp() {
        mSteps = new PickupJobSteps();
    }

    @After
    public void tearDown() {
        // Closed first so that the activity stops before telemetry and location tracking are
        // turned off.
        mSteps.close();
        // The next test is a new device: nothing tracked, no updates asked for.
        TelemetrySingleton.getInstance().stop();
        LocationDataSingleton.setShouldBeTrackingLocation(false);
        // Back to the seeded state, so no test sees another test's started task.
        for (String id : new String[]{"t201", "t202", "t303", "t304"}) {
            // addProperty replaces the status in the stored JSON of the task.
            mSteps.mGateway.task(id).addProperty("status", 1);
        }
    }

    private void openOverview(TaskActivity activity, String street) {
        // Without arrival, tapping the row opens the overview rather than a task screen.
        mSteps.tapRow(activity, street);
        waitForScreen(activity, TaskOverviewFragment.class);
        // The details load after the screen resumes, so the test waits for the address; trimming
        // ignores padding around the text.
        TestSupport.waitFor(() -> text(activity, R.id.task_overview_address_one_text_view).trim().equals(street));
    }

    private static View holdButton(TaskActivity activity) {
        return activity.findViewById(R.id.button_relative_layout);
    }

    @Test
    public void rowShowsTheTaskOnTheMapAndHoldStartsIt() {
        TaskActivity activity = mSteps.openMyTasks("12 Market St");
        openOverview(activity, "12 Market St");

        assertEquals("Green Grocer", title(activity));
        // The second address line is compared with its trailing space.
        assertEquals("Springfield IL 62701 ", text(activity, R.id.task_overview_address_two_text_view));
        assertEquals("Gina Green", text(activity, R.id.task_overview_user_text_view));
        assertEquals("Loading dock at the back", text(activity, R.id.task_overview_instructions_text_view));
        // Only the shape is checked, because the date part depends on the seed: a capitalized
        // month, a two-digit day, two spaces, then 10:00 AM. The failure message shows the actual
        // text.
        assertTrue(text(activity, R.id.task_overview_arrive_text_view), text(activity, R.id.task_overview_arrive_text_view)
                .matches("Arrive [A-Z][a-z]+ \\d\\d  @ 10:00 AM"));
        // A one-element array lets the lambda hand the map back out.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.task_overview_map_sub_fragment))
                .getMapAsync(m -> map[0] = m);
        // Runs the queued getMapAsync callback so that map[0] is set.
        ShadowLooper.idleMainLooper();
        assertEquals(1, map[0].getMarkers().size());
        LatLng marker = map[0].getMarkers().get(0).getPosition();
        assertEquals(39.799, marker.latitude, 1e-9);
        assertEquals(-89.644, marker.longitude, 1e-9);
        // Exactly one camera move, centered on the task at zoom 18.
        List<CameraPosition> moves = map[0].getCameraMoves();
        assertEquals(1, moves.size());
        assertEquals(39.799, moves.get(0).target.latitude, 1e-9);
        assertEquals(18f, moves.get(0).zoom, 0f);

        assertEquals("Start Task", text(activity, R.id.start_button_text));
        hold(holdButton(activity));
        // Status 2 at the gateway is what the start leaves, and the button then offers the
        // arrival.
        TestSupport.waitFor(() -> mSteps.mGateway.task("t201").get("status").getAsInt() == 2);
        TestSupport.waitFor(() -> text(activity, R.id.start_button_text).equals("I've Arrived"));
        // This flag is what later makes a start on another task fail while this one is open.
        assertTrue(TestSupport.prefs("task_manager").getBoolean("already_started_task", false));
    }

    @Test
    public void anotherStartedTaskBlocksTheStart() {
        // Started through the API, not the hold, so a task is already open when the overview of a
        // different task is shown.
        mSteps.send(() -> ApiSingleton.getInstance().startTask("t303"), "task_started");
        TaskActivity activity = mSteps.openMyTasks("88 Hope St");
        openOverview(activity, "88 Hope St");

        hold(holdButton(activity));
        ShadowLooper.idleMainLooper();
        assertEquals("You cannot start a new task before finishing your current one.", message(dialog()));
        assertEquals("Start Task", text(activity, R.id.start_button_text));
        // The refused start sends nothing: the task stays at 1 and the button keeps its label.
        assertEquals(1, mSteps.mGateway.task("t304").get("status").getAsInt());
    }

    @Test
    public void arriveFarAsksFirstThenOpensTheScreenOfTheTaskKind() {
        mSteps.send(() -> ApiSingleton.getInstance().startTask("t303"), "task_started");
        // Both tasks are started through direct API calls, so the overview opens in its arrive
        // state.
        mSteps.send(() -> ApiSingleton.getInstance().startTask("t202"), "task_started");
        TaskActivity activity = mSteps.openMyTasks("7 Shelter Rd");
        // The phone's GPS puts the driver at the bakery (t202), some 2 km from the food bank (t303).
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.781);
        fix.setLongitude(-89.65);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        openOverview(activity, "7 Shelter Rd");
        // A started task shows the arrive label instead of Start Task.
        assertEquals("I've Arrived", text(activity, R.id.start_button_text));

        hold(holdButton(activity));
        // The prompt appears synchronously after the hold, before anything is sent.
        AlertDialog far = dialog();
        assertTrue(message(far), message(far).contains("still pretty far away"));
        ShadowLooper.idleMainLooper();
        // While the prompt is open, t303 stays started and not yet arrived.
        assertEquals(2, mSteps.mGateway.task("t303").get("status").getAsInt());
        // Confirming sends the arrival: status goes to 3 and the drop-off screen opens.
        far.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(activity, DropOffFoodFragment.class);
        assertEquals(3, mSteps.mGateway.task("t303").get("status").getAsInt());
        assertEquals("Springfield Food Bank", title(activity));

        activity.findViewById(R.id.task_back_button).performClick();
        TestSupport.waitFor(() -> PickupJobSteps.screen(activity) instanceof MyTasksFragment);
        mSteps.tapRow(activity, "40 Oak Ave, Suite 2");
        waitForScreen(activity, TaskOverviewFragment.class);
        TestSupport.waitFor(() -> text(activity, R.id.task_overview_user_text_view).equals("Ben Baker"));
        // The GPS fix lies at the bakery, so this arrival needs no prompt.
        hold(holdButton(activity));
        waitForScreen(activity, FoodPickupFragmentNonPayload.class);
        // The last alert is still the far prompt from before, which proves that no new prompt was
        // shown.
        assertEquals(far, dialog());
        assertEquals(3, mSteps.mGateway.task("t202").get("status").getAsInt());
        assertEquals("Corner Bakery", title(activity));
        assertEquals("0 of 1 pictures taken.", text(activity, R.id.checkin_non_payload_picture_label));
    }

    /** Going back from the task's details before they load: the late answer is dropped. */
    @Test
    public void leavingTheOverviewBeforeTheTaskLoads() {
        mSteps.startAndArrive("t202");
        TaskActivity activity = mSteps.openMyTasks("40 Oak Ave, Suite 2");
        mSteps.tapRow(activity, "40 Oak Ave, Suite 2");
        waitForScreen(activity, FoodPickupFragmentNonPayload.class);
        synchronized (mSteps.mGateway) {
            // Info opens the overview, which requests the task's details. Back is pressed before
            // the answer is delivered, and waitForRequests then lets the answer arrive.
            activity.getInfoButton().performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(PickupJobSteps.screen(activity) instanceof TaskOverviewFragment);
            activity.getBackButton().performClick();
            ShadowLooper.idleMainLooper();
        }
        TestSupport.waitForRequests();
        // The late answer must not replace the pickup screen the driver went back to.
        assertTrue(PickupJobSteps.screen(activity) instanceof FoodPickupFragmentNonPayload);
    }

    @Test
    public void networkFailureDuringTheHoldResetsTheButton() {
        TaskActivity activity = mSteps.openMyTasks("12 Market St");
        openOverview(activity, "12 Market St");

        // The next request to the start path is dropped, so the app's start call fails.
        mSteps.mGateway.dropNext("/tasks/t201/start");
        mSteps.mMessages.clear();
        hold(holdButton(activity));
        // Right after the hold, the button shows its filled state while the request is pending.
        assertEquals("Release to Start", text(activity, R.id.start_button_text));
        TestSupport.waitFor(() -> mSteps.mMessages.contains("on_failure_called_reset"));
        // After the failure the label goes back, the fill image hides, an error alert shows, and
        // the task stays at status 1.
        assertEquals("Start Task", text(activity, R.id.start_button_text));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_color_image_view).getVisibility());
        assertEquals("An error occurred, please check your internet connection and try again.", message(dialog()));
        assertEquals(1, mSteps.mGateway.task("t201").get("status").getAsInt());
    }
}
