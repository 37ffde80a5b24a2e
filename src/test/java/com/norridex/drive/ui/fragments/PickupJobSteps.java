package com.norridex.drive.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norridex.drive.BusMessages;
import com.norridex.drive.R;
import com.norridex.drive.TestSupport;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.gateway.GatewayStub;
import com.norridex.drive.ui.activities.TaskActivity;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static com.norridex.drive.TestSupport.prefs;
import static com.norridex.drive.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the task-running job tests share: the active driver 5550000002 logged in, the task list,
 * a row tap, a press and hold, and a photo taken the way the gallery takes it.
 */
final class PickupJobSteps {
    static final String PHONE = "5550000002";

    private final BusMessages mBus = new BusMessages();
    /** The bus messages seen since the last clear. */
    final List<String> mMessages = mBus.mList;
    final GatewayStub mGateway;
    private ActivityController<TaskActivity> mController;

    PickupJobSteps() {
        mGateway = TestSupport.startGateway();
        TestSupport.rebindApi();
        mBus.register();
        TestSupport.logIn(mGateway, PHONE, mMessages);
    }

    /** Ends the activity and stops listening, so later tests in the JVM get no stray messages. */
    void close() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mBus.unregister();
    }

    /** Starts and then arrives at a task through the app's own calls. */
    void startAndArrive(String taskId) {
        send(() -> ApiSingleton.getInstance().startTask(taskId), "task_started");
        send(() -> ApiSingleton.getInstance().arriveAtTask(taskId), "ive_arrived");
    }

    void send(Runnable call, String answer) {
        mMessages.clear();
        call.run();
        TestSupport.waitFor(() -> mMessages.contains(answer));
    }

    /** Opens the main screen, which shows My Tasks, and waits for the row of the given street. */
    TaskActivity openMyTasks(String street) {
        TestSupport.grantPermissions();
        mController = Robolectric.buildActivity(TaskActivity.class).setup();
        TaskActivity activity = mController.get();
        TestSupport.waitFor(() -> row(activity, street) != null);
        return activity;
    }

    /** Taps the My Tasks row of the street, as a finger does. */
    void tapRow(TaskActivity activity, String street) {
        View card = row(activity, street);
        while (card.getId() != R.id.myTaskCardView) {
            card = (View) card.getParent();
        }
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static View row(View view, String street) {
        if (view instanceof TextView && view.getId() == R.id.taskAddress
                && street.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), street);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(TaskActivity activity, String street) {
        return row(activity.getWindow().getDecorView(), street);
    }

    /** Waits until content_frame holds a screen of the given class, and returns it. */
    static <T extends Fragment> T waitForScreen(TaskActivity activity, Class<T> type) {
        TestSupport.waitFor(() -> type.isInstance(screen(activity)) && screen(activity).isResumed());
        return type.cast(screen(activity));
    }

    static Fragment screen(TaskActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Presses the hold button for 1.1 s, longer than its 1 s fill, and releases it. */
    static void hold(View container) {
        long t = SystemClock.uptimeMillis();
        float x = container.getWidth() / 2f;
        float y = container.getHeight() / 2f;
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y, 0));
    }

    static String title(TaskActivity activity) {
        return text(activity, R.id.tasks_activity_title);
    }

    /** The alert shown last, leaving out wait dialogs; null if none. */
    static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Takes a photo while the gallery hides the main screen, as TaskPhotoGalleryFragment does:
     * uploads it and counts it in the task's preferences. Returns the photo's URL.
     */
    String takePhotoInGallery(String taskId) throws IOException {
        mController.pause().stop();
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        ApiSingleton.getInstance().uploadTaskFile(photo, taskId);
        prefs(taskId).edit().putInt("num_pics_taken", prefs(taskId).getInt("num_pics_taken", 0) + 1).apply();
        TestSupport.waitFor(() -> prefs(taskId + "_photos").getAll().size() == 1);
        mController.restart().resume();
        return (String) prefs(taskId + "_photos").getAll().values().iterator().next();
    }

    /**
     * Holds "I'm done" and checks that the pickup is completed at the stand-in with what the
     * driver entered, that its drop-off goes to the driver, that the task's stored data is
     * cleared and that the task list opens. Returns the drop-off as the stand-in holds it.
     */
    JsonObject completePickup(TaskActivity activity, int doneButton, String taskId, String dropOffId,
                              String photo, String notes, int weight) {
        hold(activity.findViewById(doneButton));
        TestSupport.waitFor(() -> mGateway.task(taskId).get("status").getAsInt() == 4);
        JsonObject sent = mGateway.task(taskId).getAsJsonObject("completion");
        assertEquals(photo, sent.getAsJsonArray("photos").get(0).getAsString());
        assertEquals(notes, sent.get("notes").getAsString());
        assertEquals(weight, sent.get("estimatedWeight").getAsInt());
        assertTrue(sent.get("unprepared").getAsBoolean());
        JsonObject dropOff = mGateway.task(dropOffId);
        assertEquals(PHONE, dropOff.get("driver").getAsString());
        assertEquals(1, dropOff.get("status").getAsInt());
        TestSupport.waitFor(() -> prefs(taskId).getAll().isEmpty());
        assertEquals(TaskActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return dropOff;
    }
}
