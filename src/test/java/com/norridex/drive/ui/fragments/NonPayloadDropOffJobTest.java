/*
 * Robolectric test of a drop-off without payloads for task t304, driven through DropOffDriver.
 * setUp creates the driver with t304 already assigned and arrived at, and tearDown closes it. The
 * test raises the task's photo minimum, opens the fail screen and backs out, then chooses success.
 * It checks out a weight that is clamped to the estimate and backs out of the signature once
 * before signing. Finally it holds the done button and reads the completion the gateway received.
 */
package com.norridex.drive.ui.fragments;

import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norridex.drive.R;
import com.norridex.drive.ui.activities.SignatureCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.norridex.drive.TestSupport.prefs;
import static com.norridex.drive.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Drop-off without payloads (t304, Hope Kitchen, 30 lbs estimated): the weight checked out within
 * the estimate, signature with receipt, then completion at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NonPayloadDropOffJobTest {
    private DropOffDriver mDriver;

    @Before
    public void setUp() {
        // The task is marked arrived at (status 3) before TaskActivity starts, so its row opens
        // the drop-off screen.
        mDriver = new DropOffDriver("t304");
    }

    @After
    public void tearDown() {
        mDriver.close();
    }

    /**
     * The driver opens the fail screen by mistake, goes back and chooses success: the task is
     * completed, not failed, and the task's title, estimate and photo minimum outlive each return.
     */
    @Test
    public void checkOutWithinEstimateSignAndComplete() {
        DropOffDriver d = mDriver;
        synchronized (d.mGateway) {
            // The record is changed under the gateway's lock, as DropOffDriver does when it
            // assigns tasks. The minimum of 1 then shows as "0 of 1 pictures taken.".
            d.mGateway.task("t304").addProperty("minimumPhotos", 1);
        }
        assertTrue(d.open("t304") instanceof DropOffFoodFragmentNonPayload);
        // The failure box opens the fail-reason screen, and the activity's back button must bring
        // the drop-off screen back and resumed.
        d.click(R.id.failure_image_box);
        assertTrue(d.screen() instanceof TaskFailedReasonFragment);
        d.mActivity.getBackButton().performClick();
        waitFor(() -> d.screen() instanceof DropOffFoodFragmentNonPayload && d.screen().isResumed());
        d.click(R.id.success_image_box);
        // The signature box stays disabled until a check-out has been saved.
        assertFalse("no signature before the check-out", d.view(R.id.checkout_get_signature_box_image_view).isEnabled());

        // Check-out: the weight is capped at the task's estimate.
        d.click(R.id.checkout_food_image_box);
        EditText weight = d.view(R.id.check_out_estimated_weight_edit_text);
        // The hint reads as 0 lbs checked out of the task's 30 lbs estimate.
        assertEquals("0 of 30", weight.getHint().toString());
        d.click(R.id.check_out_enter_weight_click_box);
        weight.setText("45");
        // Typing 45 is clamped to the estimate, 30, in the box itself.
        assertEquals("30", weight.getText().toString());
        ((EditText) d.view(R.id.check_out_notes_edit_text)).setText("Kitchen door, signed by Hana");
        d.click(R.id.check_out_save_button);
        waitFor(() -> d.screen() instanceof DropOffFoodFragmentNonPayload && d.screen().isResumed());
        // Back on the drop-off screen, the label shows the 30 lbs checked out against the 30
        // estimated.
        assertEquals("Checked out: 30 of 30", d.text(R.id.checkout_food_bell_label));
        assertEquals("0 of 1 pictures taken.", d.text(R.id.checkout_food_take_picture_text));
        // The title still shows the task's company after returning from the child screens.
        assertEquals("Hope Kitchen", d.mActivity.<TextView>findViewById(R.id.tasks_activity_title).getText().toString());

        // Signature: backing out leaves it to do; signing uploads it and shows the receipt.
        d.click(R.id.checkout_get_signature_box_image_view);
        SignatureCaptureActivity signature = d.follow(SignatureCaptureActivity.class);
        signature.findViewById(R.id.signature_back_button).performClick();
        d.returnFrom(signature);
        assertFalse(d.view(R.id.checkout_food_im_done_button).isEnabled());
        d.click(R.id.checkout_get_signature_box_image_view);
        signature = d.follow(SignatureCaptureActivity.class);
        TextView receipt = signature.findViewById(R.id.receipt_link);
        waitFor(receipt::isShown);
        // The receipt link is the gateway URL with the task id and the checked-out pounds, 30.
        assertEquals(d.mGateway.url() + "/receipts/t304?pounds=30", receipt.getText().toString());
        DropOffDriver.sign(signature);
        d.returnFrom(signature);
        // The uploaded signature's URL is kept in the task's preferences, and the completion must
        // carry the same URL.
        String signatureUrl = prefs("t304").getString("signature_url", null);
        assertTrue(d.view(R.id.checkout_food_im_done_button).isEnabled());

        d.hold(R.id.button_relative_layout);
        // This waits for any change from status 3 and then requires 4, so a wrong status fails on
        // the assertion instead of timing out.
        waitFor(() -> d.mGateway.task("t304").get("status").getAsInt() != 3);
        assertEquals(4, d.mGateway.task("t304").get("status").getAsInt());
        JsonObject sent = d.mGateway.task("t304").getAsJsonObject("completion");
        assertEquals(30, sent.get("estimatedWeight").getAsInt());
        assertEquals(signatureUrl, sent.get("signature").getAsString());
        assertEquals("Kitchen door, signed by Hana", sent.get("notes").getAsString());
    }
}
