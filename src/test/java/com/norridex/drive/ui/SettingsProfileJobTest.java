/*
 * Robolectric tests of the settings profile screen, reached from My Tasks through the settings tab
 * and then the profile button. The first test reads the driver's five fields and saves with no
 * edits. It then saves real edits and compares the driver record on the session's gateway. The
 * second test makes one update fail, then recreates the activity while the gateway's lock holds
 * the answer to another update back. Each test opens a DriverSession, and tearDown closes it.
 */
package com.norridex.drive.ui;

import android.app.ProgressDialog;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.norridex.drive.R;
import com.norridex.drive.TestSupport;
import com.norridex.drive.ui.activities.TaskActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, profile (J22): the driver as the gateway stand-in has it, and the changed fields sent
 * back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsProfileJobTest {
    /**
     * The same number logs the session in and looks up the driver record on the gateway.
     */
    private static final String DRIVER = "5550000002";
    private DriverSession mSession;

    @After
    public void tearDown() {
        mSession.close();
    }

    @Test
    public void profileShowsTheDriverAndSendsTheChanges() {
        mSession = new DriverSession(DRIVER);
        TaskActivity tasks = mSession.startTasks();
        // Waiting for a card in My Tasks makes sure the activity has loaded before settings is
        // opened.
        TestSupport.waitFor(() -> !MyTasksJobTest.cards(tasks).isEmpty());
        tasks.findViewById(R.id.navigation_settings).performClick();
        TestSupport.waitFor(() -> tasks.findViewById(R.id.profileButton) != null);
        tasks.findViewById(R.id.profileButton).performClick();
        TestSupport.waitFor(() -> tasks.findViewById(R.id.firstNameInput) != null);
        // text() joins the five boxes with single spaces in id order: first name, last name,
        // nickname, phone, email.
        assertEquals("Alex Active Al 5550000002 alex@example.com", text(tasks, R.id.firstNameInput, R.id.lastNameInput,
                R.id.nicknameInput, R.id.phoneInput, R.id.emailInput));

        tasks.findViewById(R.id.saveButton).performClick();
        // Saving untouched boxes shows the "nothing changed" toast at once, with no wait for a
        // reply.
        assertEquals("Nothing was changed.", ShadowToast.getTextOfLatestToast());

        // Only changes count: a new case or an emptied box is no change.
        ((EditText) tasks.findViewById(R.id.firstNameInput)).setText("ALEX");
        ((EditText) tasks.findViewById(R.id.lastNameInput)).setText("Driver");
        ((EditText) tasks.findViewById(R.id.nicknameInput)).setText("");
        ((EditText) tasks.findViewById(R.id.emailInput)).setText("alex.driver@example.com");
        tasks.findViewById(R.id.saveButton).performClick();
        // After the success toast, the record is read back.
        TestSupport.waitFor(() -> "Profile updated successfully!".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject driver = mSession.mGateway.driver(DRIVER);
        // The first name keeps its old value because only its case changed, and the nickname keeps
        // its old value because the box was emptied. The last name and email take the typed
        // values.
        assertEquals("Alex Driver Al alex.driver@example.com", driver.get("firstname").getAsString() + " "
                + driver.get("lastname").getAsString() + " " + driver.get("nickname").getAsString() + " "
                + driver.get("email").getAsString());
    }

    /**
     * A dropped update shows its error with no wait dialog left. The screen turns while an update
     * is under way: the new one, with no driver loaded yet, answers save with an error, and the
     * answer to the update is still told.
     */
    @Test
    public void saveFailsDropsOrTurnsCleanly() {
        mSession = new DriverSession("5550000006");
        // The controller is kept so that the activity can be recreated later, which is why start()
        // is given it instead of startTasks().
        ActivityController<TaskActivity> screen = Robolectric.buildActivity(TaskActivity.class);
        TaskActivity tasks = mSession.start(screen);
        TestSupport.waitFor(() -> !MyTasksJobTest.cards(tasks).isEmpty());
        tasks.findViewById(R.id.navigation_settings).performClick();
        TestSupport.waitFor(() -> tasks.findViewById(R.id.profileButton) != null);
        tasks.findViewById(R.id.profileButton).performClick();
        TestSupport.waitFor(() -> tasks.findViewById(R.id.firstNameInput) != null);
        ((EditText) tasks.findViewById(R.id.lastNameInput)).setText("Driver");
        // The gateway is set to drop the next /driver request, so this save fails.
        mSession.mGateway.dropNext("/driver");
        tasks.findViewById(R.id.saveButton).performClick();
        // A ProgressDialog is also an AlertDialog, so this waits until the error alert has
        // replaced the wait dialog as the latest one.
        TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Failed to update driver info", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Once the error is dismissed, no dialog may remain, wait dialog included.
        TestSupport.assertNoDialogShows();

        // The stand-in answers under its own lock: holding it holds the answer back.
        synchronized (mSession.mGateway) {
            // This save is sent, but its answer waits on the lock that is held here.
            tasks.findViewById(R.id.saveButton).performClick();
            // The activity is recreated while that answer is pending, so the new screen has no
            // driver loaded yet.
            screen.recreate();
            screen.get().findViewById(R.id.saveButton).performClick();
        }
        // The generic error comes from the recreated screen's save. Once the lock is released, the
        // pending update is answered and its success toast still shows.
        assertEquals("An error occurred, please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        TestSupport.waitFor(() -> "Profile updated successfully!".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(TaskActivity tasks, int... ids) {
        // A separator is added only after something has been written. For example, "" then "x"
        // gives "x", while "x" then "" gives "x " with a trailing space.
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(text.length() > 0 ? " " : "").append(((EditText) tasks.findViewById(id)).getText());
        }
        return text.toString();
    }
}
