/*
 * Runs BarcodeCaptureActivity under Robolectric with a shadow camera. LastCameraShadow keeps the
 * last opened camera, so show() can push a generated NV21 preview frame with a QR code through
 * that camera's preview callback. startScanner registers a back camera, grants the permission,
 * starts the activity with three codes, their types and their statuses, and then fires
 * surfaceCreated so that the camera opens. show depends on that having run first. The tests check
 * the row colors, what Done returns, and the permission request that follows a flash tap when the
 * camera was denied once.
 */
package com.norridex.drive.utils.qr_camera_utils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norridex.drive.R;
import com.norridex.drive.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanner job: a payload code shown to the camera turns its row green and is returned by Done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeCaptureActivityTest.LastCameraShadow.class)
public class BarcodeCaptureActivityTest {
    /**
     * Compared exactly with the text and icon colors, so the 0xFF alpha byte has to match what the
     * views report.
     */
    private static final int GREEN = 0xFF4CD964;
    private static final int BLUE = 0xFF007AFF;

    /** Keeps the camera the activity opens, so the test can feed it a preview frame. */
    @Implements(Camera.class)
    public static class LastCameraShadow extends ShadowCamera {
        /**
         * Static and overwritten on every open, so show() always uses the camera of the most
         * recent scanner.
         */
        static Camera sLast;

        @Implementation
        protected static Camera open(int id) {
            // Delegates to ShadowCamera so the camera still works normally; the override only
            // keeps the reference.
            sLast = ShadowCamera.open(id);
            return sLast;
        }
    }

    @Test
    public void scannedPayloadTurnsGreenAndIsReturnedByDone() throws Exception {
        // As FoodPickupFragmentPayload starts it for a pickup: a box, a bag and a box, none scanned.
        String[] codes = {"PL-1001", "PL-1002", "PL-1003"};
        BarcodeCaptureActivity activity = startScanner(new int[]{0, 0, 0});
        show("PL-1002");

        // Detection runs asynchronously, so the test waits for the green row before checking all
        // the rows.
        TestSupport.waitFor(() -> rowText(activity, 1).getCurrentTextColor() == GREEN);
        for (int i = 0; i < codes.length; i++) {
            // Only index 1, the code shown, turns green; the others stay blue in both text and
            // icon.
            int expected = i == 1 ? GREEN : BLUE;
            assertEquals(codes[i], rowText(activity, i).getText().toString());
            assertEquals("row " + i + " text", expected, rowText(activity, i).getCurrentTextColor());
            GradientDrawable icon = (GradientDrawable) ((ImageView) row(activity, i).getChildAt(0)).getDrawable();
            assertEquals("row " + i + " icon", expected, icon.getColor().getDefaultColor());
        }

        View done = activity.findViewById(R.id.qr_scanner_done_toolbar_item);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(activity).getResultCode());
        // Done returns only the codes scanned in this session.
        assertArrayEquals(new String[]{"PL-1002"},
                shadowOf(activity).getResultIntent().getStringArrayExtra("Barcode"));
    }

    @Test
    public void aPayloadCheckedInBeforeIsNotCountedAgain() throws Exception {
        // The second payload comes in with status 1, so it was already checked in.
        BarcodeCaptureActivity activity = startScanner(new int[]{0, 1, 0});
        // Showing that code must neither turn anything green nor add it to the result.
        show("PL-1002");
        // Frames are dropped while the detector is busy, so the next code is shown until it is read.
        TestSupport.waitFor(() -> {
            show("PL-1001");
            return rowText(activity, 0).getCurrentTextColor() == GREEN;
        });
        activity.findViewById(R.id.qr_scanner_done_toolbar_item).performClick();
        // PL-1002 was shown, but only PL-1001 is returned.
        assertArrayEquals(new String[]{"PL-1001"},
                shadowOf(activity).getResultIntent().getStringArrayExtra("Barcode"));
    }

    @Test
    public void withTheCameraDeniedOnceFlashIsSafeAndTheCameraIsAskedForAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // Reporting a flash makes the flash button act, which leads to the rationale dialog.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Intent intent = new Intent(app, BarcodeCaptureActivity.class).putExtra("qr_codes", new String[]{"PL-1001"})
                .putExtra("taskId", "task-42");
        BarcodeCaptureActivity activity =
                Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
        activity.findViewById(R.id.flash_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the permission request that the dialog's positive button posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /** Starts the scanner for the three payloads with these statuses and opens its camera. */
    private static BarcodeCaptureActivity startScanner(int[] status) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as back-facing so that the activity finds a camera to open.
        ShadowCamera.addCameraInfo(0, info);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(app, BarcodeCaptureActivity.class)
                .putExtra("qr_codes", new String[]{"PL-1001", "PL-1002", "PL-1003"})
                .putExtra("payload_type", new int[]{1, 2, 1})
                .putExtra("taskId", "task-42")
                .putExtra("payload_status", status);
        BarcodeCaptureActivity activity =
                Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
        // The first child of the preview is the SurfaceView whose holder the camera source waits
        // on.
        SurfaceView sv = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
        // A copy is iterated because a callback may change the holder's callback list during
        // surfaceCreated.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
        }
        return activity;
    }

    /** Shows the camera a frame with this code. */
    private static void show(String code) {
        // The frame is sized to the camera's preview size, so the detector reads it with the
        // dimensions it expects.
        Camera.Size size = LastCameraShadow.sLast.getParameters().getPreviewSize();
        try {
            shadowOf(LastCameraShadow.sLast).invokePreviewCallback(nv21Frame(code, size.width, size.height));
        } catch (Exception e) {
            // Checked exceptions from encoding or the callback become assertion errors, so a
            // failure surfaces in the test.
            throw new AssertionError(e);
        }
    }

    private static LinearLayout row(Activity activity, int i) {
        // The strip holds a spacer, then one column (icon, text) per payload.
        return (LinearLayout) ((LinearLayout) activity.findViewById(R.id.linear)).getChildAt(i + 1);
    }

    private static TextView rowText(Activity activity, int i) {
        // Child 0 of each column is the icon and child 1 is the text.
        return (TextView) row(activity, i).getChildAt(1);
    }

    /** An NV21 frame, white, with the QR code of {@code text} (about 200 px) in its middle. */
    private static byte[] nv21Frame(String text, int width, int height) throws Exception {
        // The QR code is at most 200 px and never wider than the frame's shorter side; for
        // example, a 176x144 preview gives 144.
        int side = Math.min(200, Math.min(width, height));
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full luma plane followed by interleaved chroma at a quarter resolution, so the
        // size is 1.5 times width times height. For example, 640x480 gives 307200 + 153600 =
        // 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 255);
        // A chroma value of 128 is neutral, so the frame carries no color.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // Centers the code; for example, (640 - 200) / 2 = 220 px from the left.
        int left = (width - qr.getWidth()) / 2;
        int top = (height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // A dark module gets luma 0, black on the white background.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
