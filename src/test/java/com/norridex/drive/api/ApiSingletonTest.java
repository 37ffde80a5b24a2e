/*
 * Checks the ApiSingleton behaviour that the login, task and registration flows rely on, running
 * against GatewayStub under Robolectric. Each test registers itself on the global Otto bus and
 * makes an asynchronous ApiSingleton call. It then uses TestSupport.waitFor to block until the
 * expected InternalMessage string or MyTasksList event arrives. Results are read from the app's
 * SharedPreferences files and from the stub's own records, so a test checks both what the device
 * stored and what the gateway saw. setUp rebinds the API to a fresh gateway before registering,
 * and tearDown unregisters so this instance stops receiving events.
 */
package com.norridex.drive.api;

import android.content.SharedPreferences;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.TestSupport;
import com.norridex.drive.gateway.GatewayStub;
import com.norridex.drive.utils.GlobalBus;
import com.norridex.drive.utils.OttoUtils.ResponseEvent;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of ApiSingleton that the jobs rest on, against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiSingletonTest {
    /**
     * Phone of a driver the gateway already knows; the tests below expect its status to read 2 and
     * tasks t201 and t202 to be assigned to it.
     */
    private static final String ACTIVE_DRIVER = "5550000002";

    private GatewayStub mGateway;
    /**
     * Message strings from InternalMessage events, in arrival order; tests check membership and
     * also position, so they clear the list before a step whose order matters.
     */
    private final List<String> mMessages = new ArrayList<>();
    /**
     * Counts MyTasksList events, so a test can wait for the first or the second task list rather
     * than any list.
     */
    private int mTaskLists;

    @Before
    public void setUp() {
        mGateway = TestSupport.startGateway();
        TestSupport.rebindApi();
        // Registration lets onMessage and onMyTasks fill the fields that every wait below polls.
        GlobalBus.getBus().register(this);
    }

    @After
    public void tearDown() {
        GlobalBus.getBus().unregister(this);
    }

    @Subscribe
    public void onMessage(ResponseEvent.InternalMessage message) {
        mMessages.add(message.getMessage());
    }

    @Subscribe
    public void onMyTasks(MyTasksList list) {
        mTaskLists++;
    }

    private static SharedPreferences prefs(String name) {
        return Copia_Drive_Android.getAppContext().getSharedPreferences(name, 0);
    }

    /**
     * Logs in with the given code and blocks until the expected outcome string, such as
     * "login_successful" or "login_not_successful", has been posted.
     */
    private void logIn(String phone, String code, String expected) {
        Driver driver = new Driver(phone);
        driver.setAccessCode(code);
        ApiSingleton.getInstance().logUserIn(driver);
        TestSupport.waitFor(() -> mMessages.contains(expected));
    }

    /**
     * The full successful path: ask for a code, wait for the "true" reply, then log in with the
     * code the gateway issued for that phone.
     */
    private void logIn(String phone) {
        ApiSingleton.getInstance().requestAccessCode(new Driver(phone));
        TestSupport.waitFor(() -> mMessages.contains("true"));
        logIn(phone, mGateway.accessCodeFor(phone), "login_successful");
    }

    @Test
    public void logInStoresTheSessionOnlyForTheRightCode() {
        String phone = "(555) 000-0001";
        ApiSingleton.getInstance().requestAccessCode(new Driver(phone));
        TestSupport.waitFor(() -> mMessages.contains("true"));

        // A wrong code must leave no token behind before the right code is tried.
        logIn(phone, "nope", "login_not_successful");
        assertFalse(prefs("session_management").contains("token"));

        logIn(phone, mGateway.accessCodeFor(phone), "login_successful");
        SharedPreferences session = prefs("session_management");
        assertTrue(session.getBoolean("logged_in", false));
        // The formatted number "(555) 000-0001" is expected to reach the gateway as the digits
        // 5550000001, and the stored token must map back to that driver.
        assertEquals("5550000001", mGateway.sessionPhone(session.getString("token", null)));
    }

    @Test
    public void errorsReachTheUser() {
        // 401: the session ends and the screens hear of it.
        prefs("session_management").edit().putBoolean("logged_in", true).putString("token", "expired").commit();
        // The gateway does not know the token "expired", so startTask gets a 401.
        ApiSingleton.getInstance().startTask("t201");
        TestSupport.waitFor(() -> mMessages.contains("user_logged_out"));
        // The 401 path removes logged_in from the session prefs, not only the token.
        assertFalse(prefs("session_management").contains("logged_in"));

        // Any other error: the gateway's reason is shown.
        logIn(ACTIVE_DRIVER);
        mMessages.clear();
        // Makes the next /tasks/assigned request fail with status 500 and this text as its reason.
        mGateway.failNext("/tasks/assigned", 500, "Dispatch is offline.");
        ApiSingleton.getInstance().getAssignedTasks();
        TestSupport.waitFor(() -> mMessages.contains("Dispatch is offline."));

        // 503: the no-connection notice comes first.
        mMessages.clear();
        // handleError is static and posts synchronously, so mMessages can be read at once with no
        // wait.
        ApiSingleton.handleError(503, null);
        assertEquals("no_internet", mMessages.get(0));

        // 250: the gateway's reason is shown as it is.
        mMessages.clear();
        Task task = new Task();
        task.setTaskId("t201");
        ApiSingleton.getInstance().checkInPayload("NOT-A-CODE", task);
        // Two messages are awaited; the second must carry the gateway's 250 reason word for word.
        TestSupport.waitFor(() -> mMessages.size() == 2);
        assertEquals("Code NOT-A-CODE is not part of this task.", mMessages.get(1));
    }

    @Test
    public void assignedTasksTellWhetherATaskIsUnderWay() {
        logIn(ACTIVE_DRIVER);
        SharedPreferences manager = prefs("task_manager");
        ApiSingleton.getInstance().getAssignedTasks();
        TestSupport.waitFor(() -> mTaskLists == 1);
        // The default of true makes this fail if the flag is never written, so the list response
        // must have stored false.
        assertFalse(manager.getBoolean("already_started_task", true));

        ApiSingleton.getInstance().startTask("t202");
        TestSupport.waitFor(() -> mMessages.contains("task_started"));
        ApiSingleton.getInstance().getAssignedTasks();
        TestSupport.waitFor(() -> mTaskLists == 2);
        // After t202 is started, the next list must set the flag; here the default of false guards
        // the check in the same way.
        assertTrue(manager.getBoolean("already_started_task", false));
    }

    @Test
    public void driverInfoKeepsTheStatusAndACheckInIsNotReportedDoneBeforeItsAnswer() {
        logIn(ACTIVE_DRIVER);
        ApiSingleton.getInstance().getDriverInfo();
        // The driver's status is posted as a string, here "2", and also kept in the session prefs
        // as an int.
        TestSupport.waitFor(() -> mMessages.contains("2"));
        assertEquals(2, prefs("session_management").getInt("driverStatus", -1));

        Task task = new Task();
        task.setTaskId("t201");
        ApiSingleton.getInstance().checkInPayload("P201-1", task);
        TestSupport.waitFor(() -> mMessages.contains("payload_uploaded_success"));
        // The return value comes before the gateway answers, so it must not claim success; the
        // refusal reason then arrives on the bus.
        assertFalse(ApiSingleton.getInstance().checkInPayload("NOT-A-CODE", task));
        TestSupport.waitFor(() -> mMessages.contains("Code NOT-A-CODE is not part of this task."));
    }

    @Test
    public void uploadedTaskPhotoIsListedUnderItsTask() throws IOException {
        logIn(ACTIVE_DRIVER);
        File photo = File.createTempFile("photo", ".jpg");
        // A small fixed byte array, compared byte for byte after the upload, so any change to the
        // body in transit fails the test.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 13, 10, 45, 45, 0};
        Files.write(photo.toPath(), bytes);
        ApiSingleton.getInstance().uploadTaskFile(photo, "t201");
        // Photo URLs are stored in a prefs file named after the task id, here "t201_photos".
        SharedPreferences photos = prefs("t201_photos");
        TestSupport.waitFor(() -> !photos.getAll().isEmpty());
        // Takes the first stored value as the URL; after one upload the file is expected to hold
        // one entry.
        String url = (String) photos.getAll().values().iterator().next();
        assertArrayEquals(bytes, mGateway.file(url));
    }
}
