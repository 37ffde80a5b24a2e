package com.norridex.drive.ui.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.norridex.drive.R;
import com.norridex.drive.ui.activities.TaskActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.norridex.drive.TestSupport.prefs;
import static com.norridex.drive.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Failing a task from each of the four task screens: a reason is picked (or Other with notes),
 * saved, and "I'm done" held; the stand-in records the failure and the tasks list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskFailJobTest {
    private DropOffDriver mDriver;

    @After
    public void tearDown() {
        mDriver.close();
    }

    /**
     * Fails the arrived task from its screen with the reason box given, typing the notes if any,
     * and returns the reason the stand-in recorded. The driver's drop-off t301 stays in the list.
     */
    private String fail(String taskId, Class<?> screen, int failBox, int reasonBox, String notes, int holdButton) {
        DropOffDriver d = mDriver = new DropOffDriver(taskId, "t301");
        assertTrue(screen.isInstance(d.open(taskId)));
        d.click(failBox);
        d.click(reasonBox);
        if (notes != null) {
            EditText other = d.view(R.id.other_edit_text);
            assertTrue(other.isShown());
            other.setText(notes);
        }
        d.click(R.id.task_failed_save);
        waitFor(() -> screen.isInstance(d.screen()) && d.screen().isResumed());
        d.hold(holdButton);
        waitFor(() -> d.mGateway.task(taskId).get("status").getAsInt() == 5);
        waitFor(() -> prefs(taskId).getAll().isEmpty());

        Intent next = shadowOf(d.mActivity).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<TaskActivity> list = Robolectric.buildActivity(TaskActivity.class, next).setup();
        waitFor(() -> DropOffDriver.row(list.get(), "t301") != null);
        assertNull(DropOffDriver.row(list.get(), taskId));
        list.pause().stop().destroy();
        return d.mGateway.task(taskId).getAsJsonObject("failure").get("reason").getAsString();
    }

    @Test
    public void payloadDropOffFailsWithReason() {
        assertEquals("Location closed", fail("t303", DropOffFoodFragment.class, R.id.fail_box_image_view,
                R.id.location_closed_click_box, null, R.id.button_relative_layout));
    }

    @Test
    public void nonPayloadDropOffFailsWithOtherNotes() {
        assertEquals("Recipient has moved away", fail("t304", DropOffFoodFragmentNonPayload.class,
                R.id.failure_image_box, R.id.other_click_box, "Recipient has moved away", R.id.button_relative_layout));
    }

    @Test
    public void payloadPickupFailsWithReason() {
        assertEquals("Pickup not prepared", fail("t201", FoodPickupFragmentPayload.class, R.id.failure_image_view,
                R.id.not_prepared_click_box, null, R.id.payload_pickup_relative_layout));
    }

    /** The fail screen opens with no reason picked: none is checked or stored, and Save is off. */
    @Test
    public void failScreenOpensWithNoReasonPicked() {
        DropOffDriver d = mDriver = new DropOffDriver("t304");
        d.open("t304");
        d.click(R.id.failure_image_box);
        assertEquals(View.GONE, d.view(R.id.not_prepared_check).getVisibility());
        assertFalse(d.view(R.id.task_failed_save).isEnabled());
        assertFalse(prefs("t304").contains("failed_reason"));
    }

    /** Notes shorter than five characters go as "other". */
    @Test
    public void nonPayloadPickupSendsShortNotesAsOther() {
        assertEquals("other", fail("t202", FoodPickupFragmentNonPayload.class, R.id.checkin_fail_box,
                R.id.other_click_box, "n/a", R.id.non_payload_pickup_relative_layout));
    }
}
