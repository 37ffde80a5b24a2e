package com.norridex.drive.ui.fragments;

import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norridex.drive.R;
import com.norridex.drive.ui.activities.TaskActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.norridex.drive.TestSupport.text;
import static com.norridex.drive.ui.fragments.PickupJobSteps.title;
import static com.norridex.drive.ui.fragments.PickupJobSteps.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pickup job without payloads (J14, J15, J21): the estimated weight, packaged switch and notes
 * are saved and shown; with the photo taken, "I'm done" completes the pickup at the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class NonPayloadPickupJobTest {
    private PickupJobSteps mSteps;

    @Before
    public void setUp() {
        mSteps = new PickupJobSteps();
    }

    @After
    public void tearDown() {
        mSteps.close();
    }

    @Test
    public void weightNotesAndPhotoThenDoneCompleteThePickup() throws Exception {
        // t202 is marked arrived at before My Tasks opens, so its row leads to the pickup screen.
        mSteps.startAndArrive("t202");
        TaskActivity activity = mSteps.openMyTasks("40 Oak Ave, Suite 2");
        mSteps.tapRow(activity, "40 Oak Ave, Suite 2");
        waitForScreen(activity, FoodPickupFragmentNonPayload.class);
        assertEquals("Corner Bakery", title(activity));
        assertEquals("0 of 1 pictures taken.", text(activity, R.id.checkin_non_payload_picture_label));

        activity.findViewById(R.id.checkin_food_non_payload_image_box).performClick();
        waitForScreen(activity, CheckInFoodFragmentNoQrDetails.class);
        TextView weight = activity.findViewById(R.id.estimated_weight_edit_text);
        weight.setText("0");
        // A typed 0 is cleared on entry, leaving the box empty.
        assertEquals("", weight.getText().toString());
        ((TextView) activity.findViewById(R.id.notes_edit_text)).setText("Two crates of bread");
        // Notes alone do not enable save while the weight is empty.
        assertFalse(activity.findViewById(R.id.save_button).isEnabled());
        weight.setText("25");
        ((Switch) activity.findViewById(R.id.packaged_food_switch)).setChecked(true);
        // With a weight of 25 and the packaged switch on, save is enabled.
        assertTrue(activity.findViewById(R.id.save_button).isEnabled());
        weight.setText("");
        // Clearing the weight disables save again.
        assertFalse(activity.findViewById(R.id.save_button).isEnabled());
        weight.setText("25");
        activity.findViewById(R.id.save_button).performClick();

        waitForScreen(activity, FoodPickupFragmentNonPayload.class);
        // Back on the pickup screen, the label shows the 25 entered, in pounds.
        assertEquals("Checked in: 25 Lbs.", text(activity, R.id.checkin_non_payload_bell_label));
        assertEquals("Corner Bakery", title(activity));
        assertEquals("0 of 1 pictures taken.", text(activity, R.id.checkin_non_payload_picture_label));
        assertFalse(activity.findViewById(R.id.non_payload_pickup_relative_layout).isEnabled());

        activity.findViewById(R.id.checkin_take_picture_image_box).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskPhotoGalleryFragment.class.getName(), gallery.getComponent().getClassName());
        // The gallery is started with the task id as the "task_id" extra.
        assertEquals("t202", gallery.getStringExtra("task_id"));
        // The returned photo value is passed to completePickup, which checks it against the
        // completion.
        String photo = mSteps.takePhotoInGallery("t202");
        assertEquals("1 of 1 pictures taken.", text(activity, R.id.checkin_non_payload_picture_label));
        assertTrue(activity.findViewById(R.id.non_payload_pickup_relative_layout).isEnabled());

        // completePickup is given the hold layout, the pickup t202, its drop-off t302, the photo,
        // the notes and the weight, and returns t302's record.
        JsonObject dropOff = mSteps.completePickup(activity, R.id.non_payload_pickup_relative_layout,
                "t202", "t302", photo, "Two crates of bread", 25);
        // The drop-off carries the pickup's 25 lbs as its estimated weight.
        assertEquals(25, dropOff.get("estimatedWeight").getAsInt());
    }
}
