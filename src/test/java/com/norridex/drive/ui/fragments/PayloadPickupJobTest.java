/*
 * Drives one payload pickup, task t201, from the My Tasks row to completion at the gateway. Along
 * the way it marks the pickup failed and then successful again, scans codes twice, edits the
 * details and takes one photo. Each screen change is awaited with waitForScreen, and each
 * asynchronous load is awaited through bus messages or label text. The scan helper answers the
 * scanner's start request directly with a result intent. Each test gets a fresh PickupJobSteps,
 * which logs the driver in when it is built and is closed afterwards.
 */
package com.norridex.drive.ui.fragments;

import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.gson.JsonObject;
import com.norridex.drive.R;
import com.norridex.drive.TestSupport;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.utils.qr_camera_utils.BarcodeCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.norridex.drive.TestSupport.text;
import static com.norridex.drive.ui.fragments.PickupJobSteps.dialog;
import static com.norridex.drive.ui.fragments.PickupJobSteps.message;
import static com.norridex.drive.ui.fragments.PickupJobSteps.title;
import static com.norridex.drive.ui.fragments.PickupJobSteps.waitForScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pickup job with payloads (J13, J15, J21): codes scanned are checked in and counted; details,
 * photos and the fail and success boxes work; "I'm done" completes the pickup at the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class PayloadPickupJobTest {
    /**
     * Holds the gateway and the bus message list that every wait below polls; it is replaced in
     * each setUp, so no state carries between tests.
     */
    private PickupJobSteps mSteps;

    @Before
    public void setUp() {
        mSteps = new PickupJobSteps();
    }

    @After
    public void tearDown() {
        // Runs even when the test fails, so a paused activity or a registered bus listener never
        // leaks into the next test.
        mSteps.close();
    }

    /** Opens the scanner from the QR box and returns the codes as the scanner's Done does. */
    private static void scan(TaskActivity activity, String... codes) {
        // Each click must start exactly one scanner for a result; getNextStartedActivityForResult
        // consumes that start, so a second scan sees only its own start.
        activity.findViewById(R.id.qr_food_checkout_image_view).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // The intent always lists all three codes of t201 and their payload types in the same
        // order, whatever codes this call then returns.
        assertArrayEquals(new String[]{"P201-1", "P201-2", "P201-3"}, scanner.intent.getStringArrayExtra("qr_codes"));
        assertArrayEquals(new int[]{1, 2, 1}, scanner.intent.getIntArrayExtra("payload_type"));
        assertEquals("t201", scanner.intent.getStringExtra("taskId"));
        // The codes go back unchecked, just as the scanner's Done would send them, so a code
        // foreign to the task such as P999-9 reaches the fragment.
        shadowOf(activity).receiveResult(scanner.intent, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", codes));
    }

    private int payloadStatus(int i) {
        // Reads the stored JSON of t201 at the gateway; after a check-in the test expects status 1
        // at each index.
        return mSteps.mGateway.task("t201").getAsJsonArray("payloads").get(i).getAsJsonObject().get("status").getAsInt();
    }

    @Test
    public void scanDetailsPhotosAndDoneCompleteThePickup() throws Exception {
        // Because the task is already arrived at, the row opens the pickup screen directly instead
        // of the overview.
        mSteps.startAndArrive("t201");
        TaskActivity activity = mSteps.openMyTasks("12 Market St");
        // Cleared before the tap so that the wait on payloads_loaded matches this screen's load,
        // not an earlier message.
        mSteps.mMessages.clear();
        mSteps.tapRow(activity, "12 Market St");
        waitForScreen(activity, FoodPickupFragmentPayload.class);
        TestSupport.waitFor(() -> mSteps.mMessages.contains("payloads_loaded"));
        assertEquals("Green Grocer", title(activity));
        assertEquals("Check In Food", text(activity, R.id.checkin_food_qr_label));
        assertEquals("0 of 1 pictures taken.", text(activity, R.id.checkin_food_take_picture_text));
        // The done button stays off while 0 of 1 photos are taken.
        assertFalse(activity.findViewById(R.id.payload_pickup_relative_layout).isEnabled());

        // Failed: the steps grey out and "I'm done" may fail it; success brings the steps back.
        activity.findViewById(R.id.failure_image_view).performClick();
        waitForScreen(activity, TaskFailedReasonFragment.class);
        mSteps.mMessages.clear();
        activity.findViewById(R.id.not_prepared_click_box).performClick();
        activity.findViewById(R.id.task_failed_save).performClick();
        waitForScreen(activity, FoodPickupFragmentPayload.class);
        // Coming back from the reason screen reloads the payloads, so the test waits for the load
        // again before checking the state.
        TestSupport.waitFor(() -> mSteps.mMessages.contains("payloads_loaded"));
        // While the task is failed, scanning is off and done is on even with no photo.
        assertFalse(activity.findViewById(R.id.qr_food_checkout_image_view).isEnabled());
        assertTrue(activity.findViewById(R.id.payload_pickup_relative_layout).isEnabled());
        activity.findViewById(R.id.success_image_view).performClick();
        assertTrue(activity.findViewById(R.id.qr_food_checkout_image_view).isEnabled());
        assertFalse(activity.findViewById(R.id.payload_pickup_relative_layout).isEnabled());

        // A code not of this task is refused and not counted.
        scan(activity, "P201-1", "P999-9");
        // Two codes are scanned but only one is counted, since P999-9 is not in the task's list.
        TestSupport.waitFor(() -> text(activity, R.id.checkin_food_qr_label).equals("Checked in: 1 of 3"));
        TestSupport.waitFor(() -> dialog() != null && message(dialog()).equals("Code P999-9 is not part of this task."));
        scan(activity, "P201-2", "P201-3");
        // Counts add up across scans: 1 from the first scan plus 2 from this one gives 3 of 3.
        TestSupport.waitFor(() -> text(activity, R.id.checkin_food_qr_label).equals("Checked in: 3 of 3"));
        for (int i = 0; i < 3; i++) {
            assertEquals(1, payloadStatus(i));
        }

        activity.findViewById(R.id.checkin_add_details_box_image_view).performClick();
        waitForScreen(activity, CheckInFoodPayloadDetails.class);
        // The details screen opens with 40 as the estimated weight, the value completePickup later
        // expects to be sent.
        assertEquals("40", text(activity, R.id.estimated_weight_edit_text));
        ((Switch) activity.findViewById(R.id.packaged_food_switch)).setChecked(true);
        ((TextView) activity.findViewById(R.id.notes_edit_text)).setText("Boxes by the door");
        activity.findViewById(R.id.save_button).performClick();
        waitForScreen(activity, FoodPickupFragmentPayload.class);
        assertEquals("Green Grocer", title(activity));
        // Saving the details does not change the photo count.
        assertEquals("0 of 1 pictures taken.", text(activity, R.id.checkin_food_take_picture_text));

        activity.findViewById(R.id.checkin_food_take_picture_image_box).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskPhotoGalleryFragment.class.getName(), gallery.getComponent().getClassName());
        assertEquals("t201", gallery.getStringExtra("task_id"));
        // The helper pauses and restarts the activity; on resume the label rereads the task's
        // count, so the label goes to 1 of 1 and done turns on.
        String photo = mSteps.takePhotoInGallery("t201");
        TestSupport.waitFor(() -> text(activity, R.id.checkin_food_take_picture_text).equals("1 of 1 pictures taken."));
        assertTrue(activity.findViewById(R.id.payload_pickup_relative_layout).isEnabled());

        // The unprepared reason saved earlier still has to be sent as true, even after success was
        // chosen again.
        JsonObject dropOff = mSteps.completePickup(activity, R.id.payload_pickup_relative_layout,
                "t201", "t301", photo, "Boxes by the door", 40);
        // The drop-off task carries all three payloads picked up here.
        assertEquals(3, dropOff.getAsJsonArray("payloads").size());
    }
}
