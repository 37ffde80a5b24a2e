package com.norridex.drive.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norridex.drive.BusMessages;
import com.norridex.drive.FakeMediaStore;
import com.norridex.drive.R;
import com.norridex.drive.TestSupport;
import com.norridex.drive.api.Task;
import com.norridex.drive.gateway.GatewayStub;
import com.norridex.drive.helpers.SignatureView;
import com.norridex.drive.ui.activities.SignatureCaptureActivity;
import com.norridex.drive.ui.activities.TaskActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.norridex.drive.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the task screens as driver 5550000002 does in the drop-off and fail job tests: logged in,
 * TaskActivity showing My Tasks, a task opened from its row, other screens left and come back to
 * with TaskActivity's own lifecycle.
 */
final class DropOffDriver {
    static final String PHONE = "5550000002";

    final GatewayStub mGateway;
    private final BusMessages mBus = new BusMessages();
    final List<String> mMessages = mBus.mList;
    final ActivityController<TaskActivity> mController;
    final TaskActivity mActivity;
    /**
     * The intent and request code of the last activity taken by follow. returnFrom reads it, so
     * follow must come first.
     */
    private ShadowActivity.IntentForResult mPending;

    /**
     * Logs the driver in and opens TaskActivity; the tasks given are first assigned to the driver
     * and arrived at (status 3) at the stand-in.
     */
    DropOffDriver(String... arrived) {
        mGateway = TestSupport.startGateway();
        TestSupport.rebindApi();
        // The gateway answers under its own lock. Changing the tasks under it keeps an answer from
        // seeing a half-assigned task.
        synchronized (mGateway) {
            for (String id : arrived) {
                mGateway.task(id).addProperty("driver", PHONE);
                mGateway.task(id).addProperty("status", 3);
            }
        }
        // The bus is registered before logIn so that messages posted during login land in
        // mMessages.
        mBus.register();
        TestSupport.logIn(mGateway, PHONE, mMessages);
        TestSupport.grantPermissions();
        mController = Robolectric.buildActivity(TaskActivity.class).setup();
        mActivity = mController.get();
    }

    void close() {
        mBus.unregister();
        mController.pause().stop().destroy();
    }

    /** The screen in TaskActivity's content frame. */
    Fragment screen() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        // The cast is unchecked. A wrong target type fails with ClassCastException where the
        // result is assigned.
        return (T) screen().getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        View v = view(id);
        // A disabled view fails here instead of silently ignoring the click.
        assertTrue("enabled", v.isEnabled());
        v.performClick();
        // Runs the work the click posted to the main thread before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the task's row in My Tasks and waits for the screen it opens. */
    Fragment open(String taskId) {
        waitFor(() -> row(mActivity, taskId) != null);
        View card = row(mActivity, taskId).findViewById(R.id.myTaskCardView);
        // A real down/up pair instead of performClick, so the card's own touch handling runs.
        touch(card, MotionEvent.ACTION_DOWN, 0);
        touch(card, MotionEvent.ACTION_UP, 0);
        // Waits until the new screen is resumed, not just added, before handing it back.
        waitFor(() -> !(screen() instanceof MyTasksFragment) && screen().isResumed());
        return screen();
    }

    /** The row of the task in the activity's My Tasks list, or null. */
    static View row(TaskActivity activity, String taskId) {
        RecyclerView cards = activity.findViewById(R.id.myTaskRecyclerView);
        // cards is null when My Tasks is not showing; the result is then null.
        for (int c = 0; cards != null && c < cards.getChildCount(); c++) {
            ListView rows = cards.getChildAt(c).findViewById(R.id.myTasksCardListView);
            for (int r = 0; r < rows.getChildCount(); r++) {
                // A ListView only holds views for visible rows. Child r is adapter position
                // firstVisible + r, so off-screen rows are never found.
                Task task = (Task) rows.getItemAtPosition(rows.getFirstVisiblePosition() + r);
                if (taskId.equals(task.getTaskId())) {
                    return rows.getChildAt(r);
                }
            }
        }
        return null;
    }

    /** Holds the screen's hold button ("I'm done") until its fill is complete, then releases it. */
    void hold(int containerId) {
        View container = view(containerId);
        touch(container, MotionEvent.ACTION_DOWN, 0);
        // 1200 ms of main-looper time pass between down and up so that the fill completes. A
        // shorter hold releases it unfinished.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        touch(container, MotionEvent.ACTION_UP, 0);
    }

    private static void touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Touches at the view's centre, shifted by x pixels horizontally. The event is recycled
        // once dispatched.
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f + x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Follows the screen just started: TaskActivity goes to the background and the started
     * activity comes up.
     */
    <T extends Activity> T follow(Class<T> type) {
        // Must be called right after the start, as it takes the next activity started for a result
        // and checks its class.
        mPending = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(type.getName(), mPending.intent.getComponent().getClassName());
        // TaskActivity is paused and stopped, as when another activity covers it.
        mController.pause().stop();
        return Robolectric.buildActivity(type, mPending.intent).setup().get();
    }

    /** The followed screen has finished: TaskActivity comes back and gets its result if asked. */
    void returnFrom(Activity finished) {
        // Restart, then result, then resume. onActivityResult arrives before onResume, as on a
        // device.
        mController.restart();
        // A negative request code means the activity was started without asking for a result, so
        // none is delivered.
        if (mPending.requestCode >= 0) {
            shadowOf(mActivity).receiveResult(mPending.intent, shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
        mController.resume();
        ShadowLooper.idleMainLooper();
    }

    /**
     * In the photo gallery the photo box opened: takes a photo with the camera, or cancels it, and
     * returns the file the camera was asked to write.
     */
    static File snap(TaskPhotoGalleryFragment gallery, boolean taken) throws IOException {
        // The fake media store is installed before the click that asks for a camera file.
        FakeMediaStore.install();
        gallery.findViewById(R.id.take_photo_button).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        if (taken) {
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // A 64×48 JPEG at quality 90 stands for the shot. When cancelled, the file is
                // never written.
                Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        int result = taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // The empty intent is passed as the camera's result data; the photo is read from the file,
        // not the intent.
        shadowOf(gallery).receiveResult(camera.intent, result, new Intent());
        return photo;
    }

    /** Signs on the signature screen, presses Done and waits for it to close. */
    static void sign(SignatureCaptureActivity signature) {
        SignatureView pad = signature.findViewById(R.id.signature_view);
        // One stroke from 60 px left of the pad's centre to 60 px right of it.
        touch(pad, MotionEvent.ACTION_DOWN, -60);
        touch(pad, MotionEvent.ACTION_MOVE, 0);
        touch(pad, MotionEvent.ACTION_UP, 60);
        signature.findViewById(R.id.signature_done_button).performClick();
        // Waits until the screen has called finish; returnFrom reads its result after that.
        waitFor(signature::isFinishing);
    }
}
