/*
 * Robolectric test of a drop-off with payloads for task t303, driven through DropOffDriver, which
 * is created with t303 arrived at. The test checks out one payload by QR, then takes a cancelled
 * photo and a real one in the gallery. It fills details and signs, while the task's preferences
 * collect the checked-out weight, the photo URL and the signature URL. Holding the done button
 * sends them in the completion. After that the preferences are emptied and TaskActivity is started
 * again.
 */
package com.norridex.drive.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norridex.drive.R;
import com.norridex.drive.ui.activities.SignatureCaptureActivity;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.utils.qr_camera_utils.BarcodeCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static com.norridex.drive.TestSupport.prefs;
import static com.norridex.drive.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drop-off with payloads (t303: P303-1 of 15 lbs and P303-2 of 5 lbs checked in, one photo asked
 * for): QR check-out, photos, details, signature with receipt, then completion at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PayloadDropOffJobTest {
    private DropOffDriver mDriver;

    @Before
    public void setUp() {
        mDriver = new DropOffDriver("t303");
    }

    @After
    public void tearDown() {
        mDriver.close();
    }

    @Test
    public void checkOutPhotographSignAndComplete() throws Exception {
        DropOffDriver d = mDriver;
        // Opening the row of an arrived task with payloads gives the payload drop-off screen.
        assertTrue(d.open("t303") instanceof DropOffFoodFragment);
        TextView title = d.mActivity.findViewById(R.id.tasks_activity_title);
        assertEquals("Springfield Food Bank", title.getText().toString());
        // The signature stays disabled until a payload has been scanned.
        assertFalse("no signature before a scan", d.view(R.id.checkout_food_signature_image_view).isEnabled());

        // QR check-out of one payload.
        waitFor(() -> d.mMessages.contains("payloads_loaded"));
        d.click(R.id.checkout_food_qr_image_view);
        Intent scan = shadowOf(d.mActivity).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("isDropoff", false));
        assertArrayEquals(new String[]{"P303-1", "P303-2"}, scan.getStringArrayExtra("qr_codes"));
        // The scan result is delivered with result code 0 and only P303-1 in the Barcode extra.
        shadowOf(d.mActivity).receiveResult(scan, 0, new Intent().putExtra("Barcode", new String[]{"P303-1"}));
        waitFor(() -> d.mMessages.contains("payload_uploaded_success"));
        JsonObject checkedOut = d.mGateway.task("t303").getAsJsonArray("payloads").get(0).getAsJsonObject();
        // The first payload, P303-1, has status 2 at the gateway after the upload.
        assertEquals(2, checkedOut.get("status").getAsInt());
        assertTrue(d.text(R.id.checkout_food_qr_label).startsWith("Checked in: 1 of"));

        // Photos: a cancelled shot counts for nothing; the taken one is uploaded and counted.
        d.click(R.id.checkout_food_take_photo_image_view);
        TaskPhotoGalleryFragment gallery = d.follow(TaskPhotoGalleryFragment.class);
        assertEquals("t303", gallery.getIntent().getStringExtra("task_id"));
        // A cancelled shot leaves no file at the path the camera was given.
        assertFalse(DropOffDriver.snap(gallery, false).exists());
        File photo = DropOffDriver.snap(gallery, true);
        // Only the taken photo is recorded: its URL is the single entry in t303_photos.
        waitFor(() -> prefs("t303_photos").getAll().size() == 1);
        String photoUrl = (String) prefs("t303_photos").getAll().values().iterator().next();
        // The bytes the gateway stored must equal the JPEG written to the file.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), d.mGateway.file(photoUrl));
        gallery.findViewById(R.id.gallery_back_button).performClick();
        d.returnFrom(gallery);
        // Returning from the gallery counts the one uploaded photo against the one asked for.
        assertEquals("1 of 1 pictures taken.", d.text(R.id.checkout_food_photo_label));

        // Details: the checked-out weight against the payloads' total, and notes.
        waitFor(() -> "15".equals(prefs("t303").getString("drop_off_weight", null)));
        d.click(R.id.checkout_food_details_image_view);
        assertTrue(d.screen() instanceof CheckOutDetailsFragment);
        EditText weight = d.view(R.id.check_out_estimated_weight_edit_text);
        // The hint shows the 15 lbs checked out against 20, which is the 15 + 5 lbs of both
        // payloads.
        assertEquals("15 of 20", weight.getHint().toString());
        ((EditText) d.view(R.id.check_out_notes_edit_text)).setText("Left with Sam at the side door");
        d.click(R.id.check_out_save_button);
        waitFor(() -> d.screen() instanceof DropOffFoodFragment && d.screen().isResumed());

        // Signature, with the receipt for the weight checked out.
        d.click(R.id.checkout_food_signature_image_view);
        SignatureCaptureActivity signature = d.follow(SignatureCaptureActivity.class);
        TextView receipt = signature.findViewById(R.id.receipt_link);
        waitFor(() -> receipt.isShown());
        // The receipt is for the 15 lbs checked out, not for the 20 lbs total.
        assertEquals(d.mGateway.url() + "/receipts/t303?pounds=15", receipt.getText().toString());
        DropOffDriver.sign(signature);
        d.returnFrom(signature);
        String signatureUrl = prefs("t303").getString("signature_url", null);
        // The signature URL from the preferences must point at a file the gateway has stored.
        assertNotNull(d.mGateway.file(signatureUrl));
        assertTrue(d.view(R.id.checkout_food_im_done_button).isEnabled());

        d.hold(R.id.button_relative_layout);
        // Holding the button completes the task, and the wait ends when its status reaches 4.
        waitFor(() -> d.mGateway.task("t303").get("status").getAsInt() == 4);
        JsonObject sent = d.mGateway.task("t303").getAsJsonObject("completion");
        // The completion sends the photo URL, the signature URL, the 15 lbs and the notes.
        assertEquals(photoUrl, sent.getAsJsonArray("photos").get(0).getAsString());
        assertEquals(signatureUrl, sent.get("signature").getAsString());
        assertEquals(15, sent.get("estimatedWeight").getAsInt());
        assertEquals("Left with Sam at the side door", sent.get("notes").getAsString());
        // The task's preferences are emptied after completion.
        waitFor(() -> prefs("t303").getAll().isEmpty());
        Intent next = shadowOf(d.mActivity).getNextStartedActivity();
        // Completion starts TaskActivity again.
        assertEquals(TaskActivity.class.getName(), next.getComponent().getClassName());
    }
}
