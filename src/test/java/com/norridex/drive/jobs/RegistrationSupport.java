package com.norridex.drive.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.TestSupport;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.Driver;
import com.norridex.drive.gateway.GatewayStub;
import com.norridex.drive.ui.activities.RegisterActivity;
import com.norridex.drive.ui.activities.TakePictureActivity;
import com.norridex.drive.utils.Constants;
import com.norridex.drive.utils.GlobalBus;
import com.norridex.drive.utils.OttoUtils.ResponseEvent;
import com.squareup.otto.Subscribe;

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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps shared by the registration job tests: a logged-in new driver, typing, the camera and the
 * press-and-hold button.
 */
final class RegistrationSupport {
    private static int sPhones;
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
        shadowOf(app()).grantPermissions(Constants.PERMISSIONS);
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        RegisterActivity.mInReviewMode = false;
        TakePictureActivity.mInReviewMode = false;
        return gateway;
    }

    /**
     * Logs a new 10-digit phone in without the UI; the stand-in makes it a status-0 driver.
     */
    static String logInNewDriver(GatewayStub gateway) {
        String phone = String.format("5590%06d", ++sPhones);
        logIn(gateway, phone);
        return phone;
    }

    static void logIn(GatewayStub gateway, String phone) {
        Messages messages = new Messages();
        GlobalBus.getBus().register(messages);
        try {
            ApiSingleton.getInstance().requestAccessCode(new Driver(phone));
            TestSupport.waitFor(() -> messages.mList.contains("true"));
            Driver driver = new Driver(phone);
            driver.setAccessCode(gateway.accessCodeFor(phone));
            ApiSingleton.getInstance().logUserIn(driver);
            TestSupport.waitFor(() -> messages.mList.contains("login_successful"));
        } finally {
            GlobalBus.getBus().unregister(messages);
        }
    }

    /**
     * Creates, starts and resumes the activity; closeAll() destroys it, so that it hears no more
     * bus messages.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        sOpen.add(controller);
        return controller;
    }

    static void closeAll() {
        for (ActivityController<?> controller : sOpen) {
            if (!controller.get().isDestroyed()) {
                controller.close();
            }
        }
        sOpen.clear();
    }

    static Application app() {
        return (Application) Copia_Drive_Android.getAppContext();
    }

    static SharedPreferences userData() {
        return app().getSharedPreferences("user_data", 0);
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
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
        assertEquals(step, shown == null ? null : shown.getClass());
    }

    /**
     * Presses the picture button, lets the camera write a 320x240 JPEG and answers OK.
     */
    static void takePhoto(Activity host, int button, int colour) throws IOException {
        host.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap shot = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        shot.eraseColor(colour);
        try (FileOutputStream file = new FileOutputStream(new File(out.getPath()))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    /**
     * Holds a press-and-hold button for a little longer than its one-second fill, then releases
     * it.
     */
    static void hold(View container) {
        float x = container.getWidth() / 2f;
        float y = container.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        long up = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Collects the bus messages while registered.
     */
    public static class Messages {
        final List<String> mList = new ArrayList<>();

        @Subscribe
        public void on(ResponseEvent.InternalMessage message) {
            mList.add(message.getMessage());
        }
    }

    /**
     * Robolectric has no MediaStore; a file:// camera output is scanned through it on SDK 35, so
     * this answers the scan with the file's own Uri.
     */
    public static class FakeMediaStore extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        // Nothing else is asked of it.
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
