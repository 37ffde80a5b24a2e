package com.norridex.drive.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.norridex.drive.BusMessages;
import com.norridex.drive.FakeMediaStore;
import com.norridex.drive.TestSupport;
import com.norridex.drive.gateway.GatewayStub;
import com.norridex.drive.ui.activities.RegisterActivity;
import com.norridex.drive.ui.activities.TakePictureActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.norridex.drive.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps shared by the registration job tests: a logged-in new driver, typing, the camera and the
 * press-and-hold button.
 */
final class RegistrationSupport {
    /**
     * Static, so it keeps counting across tests in the same process and every login gets a phone
     * not seen before.
     */
    private static int sPhones;
    /**
     * Every controller opened through open(), to be destroyed by closeAll.
     */
    private static final List<ActivityController<?>> sOpen = new ArrayList<>();

    private RegistrationSupport() {
    }

    /**
     * Starts the stand-in, grants the permission gate, fakes the camera's MediaStore and resets
     * the static review flags.
     */
    static GatewayStub prepare() {
        GatewayStub gateway = TestSupport.startGateway();
        TestSupport.rebindApi();
        TestSupport.grantPermissions();
        FakeMediaStore.install();
        // Static flags survive between tests; one left true by an edit test would put a later
        // registration into review mode.
        RegisterActivity.mInReviewMode = false;
        TakePictureActivity.mInReviewMode = false;
        return gateway;
    }

    /**
     * Logs a new 10-digit phone in without the UI; the stand-in makes it a status-0 driver.
     */
    static String logInNewDriver(GatewayStub gateway) {
        // "5590" plus the count padded to six digits: the first call gives "5590000001". Past
        // 999999 the number grows to 11 digits.
        String phone = String.format("5590%06d", ++sPhones);
        logIn(gateway, phone);
        return phone;
    }

    static void logIn(GatewayStub gateway, String phone) {
        BusMessages messages = new BusMessages().register();
        try {
            TestSupport.logIn(gateway, phone, messages.mList);
        } finally {
            // Unregistered even when the login throws, so the listener does not keep collecting
            // messages into later tests.
            messages.unregister();
        }
    }

    /**
     * Creates, starts and resumes the activity; closeAll() destroys it, so that it hears no more
     * bus messages.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> activity, Intent intent) {
        // setup() runs create, start, resume and makes the activity visible.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        sOpen.add(controller);
        return controller;
    }

    static void closeAll() {
        for (ActivityController<?> controller : sOpen) {
            // Skips controllers a test already closed, so each activity is destroyed once.
            if (!controller.get().isDestroyed()) {
                controller.close();
            }
        }
        // The list is static; clearing it keeps the next test from touching these controllers.
        sOpen.clear();
    }

    static Intent nextStarted() {
        // Taken from the application, so starts from any activity are seen. Each call consumes one
        // intent and returns null when none is left, which tests use to assert that nothing
        // opened.
        return shadowOf(app()).getNextStartedActivity();
    }

    static void idle() {
        // Runs the tasks posted by clicks and text watchers before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * The fragment shown in the given container, checked to be exactly of the given class.
     */
    static void assertShows(FragmentActivity a, int container, Class<? extends Fragment> step) {
        Fragment shown = a.getSupportFragmentManager().findFragmentById(container);
        // A null fragment is compared as null, so an empty container fails the assertion instead
        // of throwing. Only the exact class passes, not a subclass.
        assertEquals(step, shown == null ? null : shown.getClass());
    }

    /**
     * Presses the picture button, lets the camera write a 320x240 JPEG and answers OK.
     */
    static void takePhoto(Activity host, int button, int colour) throws IOException {
        host.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // The request must be a camera capture. The photo is written to its EXTRA_OUTPUT path, as
        // the camera would write it.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap shot = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        shot.eraseColor(colour);
        try (FileOutputStream file = new FileOutputStream(new File(out.getPath()))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        // OK with an empty intent: the app has to read the photo from the output file, not from
        // the result.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    /**
     * Holds a press-and-hold button for a little longer than its one-second fill, then releases
     * it.
     */
    static void hold(View container) {
        // Touches the centre of the view, which must already be laid out; with width 0 the touch
        // lands at 0,0.
        float x = container.getWidth() / 2f;
        float y = container.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves the main looper's clock 1100 ms, 100 ms past the fill, without real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        long up = SystemClock.uptimeMillis();
        // The up event keeps the down time, so both belong to one gesture.
        container.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
