/*
 * Drives the first-run path through the permission gate and the phone login, using real activities
 * under Robolectric with GatewayStub behind ApiSingleton. Permission and notification state is set
 * through Robolectric shadows, and the gate's switches and FAB are checked as each grant changes.
 * The login tests type a phone number, wait for AccessCodeFragment, type one digit into each code
 * box and submit. They then check the session prefs, the gateway's session and push token, and
 * which activity starts next. Activities opened through open are kept in mOpened and torn down
 * after each test, and the JobSupport bus recorder is stopped after them.
 */
package com.norridex.drive.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.google.firebase.iid.FirebaseInstanceId;
import com.norridex.drive.R;
import com.norridex.drive.TestSupport;
import com.norridex.drive.ui.activities.AllowPermissionsActivity;
import com.norridex.drive.ui.activities.LoginActivity;
import com.norridex.drive.ui.MyTasksJobTest;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.ui.fragments.AccessCodeFragment;
import com.norridex.drive.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.norridex.drive.TestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1 and J2: the permission gate in front of the app, and logging in with the texted code.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionGateAndLoginTest {
    private JobSupport mJobs;
    private Application mApp;
    /**
     * Controllers opened through open, destroyed in tearDown so no activity outlives its test.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    @Before
    public void setUp() {
        mJobs = new JobSupport().start();
        mApp = RuntimeEnvironment.getApplication();
        // setFab is static, so its value is set to 0 before every test; static state outlives the
        // activities of a single test.
        LoginActivity.setFab(0);
    }

    @After
    public void tearDown() {
        // Each controller runs pause, stop and destroy in that order, the same order the framework
        // would use.
        for (ActivityController<?> c : mOpened) {
            c.pause().stop().destroy();
        }
        mJobs.stop();
    }

    /**
     * Builds the activity and runs it through setup, then records the controller for tearDown.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        mOpened.add(c);
        return c;
    }

    /**
     * Pops the next recorded start and returns its class name, or null once none are left; each
     * call consumes one start.
     */
    private String nextStarted() {
        Intent next = shadowOf(mApp).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void gateRequestsPermissionsAndOpensLoginOnceAllAreOn() {
        NotificationManager notificationManager =
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications start off, so the gate's second switch has something to wait for.
        shadowOf(notificationManager).setNotificationsEnabled(false);
        open(TaskActivity.class);
        List<String> started = new ArrayList<>();
        // The order of starts is not asserted; draining the whole queue lets the test look for the
        // gate among them.
        for (String s = nextStarted(); s != null; s = nextStarted()) {
            started.add(s);
        }
        assertTrue(started.toString(), started.contains(AllowPermissionsActivity.class.getName()));

        ActivityController<AllowPermissionsActivity> gate = open(AllowPermissionsActivity.class);
        AllowPermissionsActivity activity = gate.get();
        Switch permissions = activity.findViewById(R.id.switch_permissions);
        Switch notifications = activity.findViewById(R.id.switch_notifications);
        View fab = activity.findViewById(R.id.fab);
        // Nothing has been granted yet, so the FAB is off.
        assertFalse(fab.isEnabled());

        permissions.performClick();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One tap asks for the whole Constants.PERMISSIONS array at once.
        assertArrayEquals(Constants.PERMISSIONS, request.requestedPermissions);
        // The driver allows all of them in the system dialog, which then closes.
        TestSupport.grantPermissions();
        // The pause and resume around the result mimic the system dialog covering the screen and
        // then closing.
        gate.pause();
        activity.onRequestPermissionsResult(request.requestCode, Constants.PERMISSIONS,
                new int[Constants.PERMISSIONS.length]);
        gate.resume();
        assertTrue(permissions.isChecked());
        // Both switches must be on before the FAB is enabled, and notifications are still off.
        assertFalse("notifications are still off", fab.isEnabled());

        // The app cannot turn notifications on: the switch springs back until the driver does it
        // in the system settings and comes back.
        notifications.performClick();
        // Tapping cannot enable notifications, so the switch falls back to off.
        assertFalse(notifications.isChecked());
        shadowOf(notificationManager).setNotificationsEnabled(true);
        // Pausing and resuming makes the gate read the notification setting again, which now reads
        // as on.
        gate.pause().resume();
        assertTrue(notifications.isChecked());
        assertTrue(fab.isEnabled());

        fab.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted());
        // The gate finishes itself after starting login, so Back does not return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gateOpensTheTasksWithASessionAndPointsToSettingsAfterADenial() {
        // A logged_in flag alone counts as a session here, so the gate opens the tasks instead of
        // login.
        prefs("session_management").edit().putBoolean("logged_in", true).commit();
        TestSupport.grantPermissions();
        AllowPermissionsActivity activity = open(AllowPermissionsActivity.class).get();
        activity.findViewById(R.id.fab).performClick();
        assertEquals(TaskActivity.class.getName(), nextStarted());

        // A driver who denied a permission once is asked again; after "don't ask again" only the
        // settings can grant it, and the driver is pointed there.
        shadowOf(mApp).denyPermissions(Constants.PERMISSIONS[0]);
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(Constants.PERMISSIONS[0], true);
        activity = open(AllowPermissionsActivity.class).get();
        Switch permissions = activity.findViewById(R.id.switch_permissions);
        permissions.performClick();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(Constants.PERMISSIONS, asked.requestedPermissions);
        // Setting the rationale flag to false before the denied result arrives is the "don't ask
        // again" case.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(Constants.PERMISSIONS[0], false);
        int[] results = new int[Constants.PERMISSIONS.length];
        // Only the first result is denied; the rest stay 0, which means granted.
        results[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(asked.requestCode, Constants.PERMISSIONS, results);
        permissions.performClick();
        // The second tap sends no new request, since the last request is still the same object,
        // and the switch and FAB stay off.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertFalse(permissions.isChecked());
        assertFalse(activity.findViewById(R.id.fab).isEnabled());
    }

    /** Types the phone number and asks for a code, as the driver does on the first login step. */
    private LoginActivity askForCode(String phone) {
        return askForCode(open(LoginActivity.class).get(), phone);
    }

    /**
     * Typing the five-character "55512" must keep the FAB off; the full phone number turns it on,
     * and the click asks the gateway for a code.
     */
    private static LoginActivity askForCode(LoginActivity login, String phone) {
        EditText number = login.findViewById(R.id.etPhoneNumber);
        View fab = login.findViewById(R.id.login_fab);
        number.setText("55512");
        assertFalse(fab.isEnabled());
        number.setText(phone);
        assertTrue(fab.isEnabled());
        fab.performClick();
        // The code step appears only after the gateway answers, so the test waits for the fragment
        // to change.
        TestSupport.waitFor(() -> login.getSupportFragmentManager()
                .findFragmentById(R.id.login_content_frame) instanceof AccessCodeFragment);
        return login;
    }

    /** Types one digit into each code box, moving the focus along as the driver does. */
    private static void typeCode(LoginActivity login, String code) {
        // Six boxes take one character each, so the code must be at least six characters long or
        // substring throws.
        int[] boxes = {R.id.codeInput0, R.id.codeInput1, R.id.codeInput2, R.id.codeInput3,
                R.id.codeInput4, R.id.codeInput5};
        for (int i = 0; i < boxes.length; i++) {
            EditText box = login.findViewById(boxes[i]);
            // Each box gets focus before its text is set, as it would when the driver moves along
            // the boxes.
            shadowOf(login).setCurrentFocus(box);
            box.setText(code.substring(i, i + 1));
        }
    }

    /**
     * From the launcher's TaskActivity with nobody logged in, through login and back to the same
     * TaskActivity, which then lists the driver's tasks with no error over them.
     */
    @Test
    public void loginWithTheTextedCodeStoresTheSessionAndSendsThePushToken() {
        TestSupport.grantPermissions();
        // Permissions were granted first, and with no session the test expects TaskActivity to
        // start login rather than the gate.
        ActivityController<TaskActivity> tasks = open(TaskActivity.class);
        TestSupport.waitForRequests();
        Intent toLogin = shadowOf(mApp).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // A second recorded start here would mean login had been opened twice.
        assertNull("one login screen", nextStarted());
        tasks.pause().stop();

        String phone = "5550000002";
        // The login screen is built from the intent that TaskActivity actually sent.
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
        mOpened.add(loginScreen);
        LoginActivity login = askForCode(loginScreen.get(), phone);
        typeCode(login, mJobs.mGateway.accessCodeFor(phone));
        login.findViewById(R.id.login_fab).performClick();
        // The push token is the last thing sent, so the checks of the session and the token below
        // run after login has finished.
        TestSupport.waitFor(() -> mJobs.mGateway.pushToken(phone) != null);

        assertTrue(prefs("session_management").getBoolean("logged_in", false));
        String token = prefs("session_management").getString("token", null);
        assertEquals(phone, mJobs.mGateway.sessionPhone(token));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), mJobs.mGateway.pushToken(phone));
        Intent back = shadowOf(mApp).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP brings back the existing TaskActivity instead of making a new
        // one; newIntent below delivers the intent the same way.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        assertTrue(login.isFinishing());

        // The TaskActivity below comes back to the front.
        tasks.newIntent(back).restart().resume();
        // The cards fill in asynchronously; this driver is expected to have one card, listing its
        // stops in time order.
        TestSupport.waitFor(() -> MyTasksJobTest.cards(tasks.get()).size() == 1);
        assertTrue(MyTasksJobTest.cards(tasks.get()).get(0).endsWith(": Green Grocer 10:30 AM, Corner Bakery 11:30 AM, "
                + "Springfield Food Bank 5:00 PM, Hope Kitchen 6:00 PM"));
        TestSupport.waitForRequests();
        TestSupport.assertNoDialogShows();
        // No further start is expected after the tasks load, such as a second trip to login.
        assertNull(nextStarted());
    }

    /** The screen turns with the code typed; the restored boxes still make the code. */
    @Test
    public void codeTypedBeforeTheScreenTurnsStillLogsIn() {
        String phone = "5550000001";
        ActivityController<LoginActivity> screen = open(LoginActivity.class);
        typeCode(askForCode(screen.get(), phone), mJobs.mGateway.accessCodeFor(phone));
        // recreate destroys and rebuilds the activity from saved state, so the click relies only
        // on the restored box contents.
        screen.recreate();
        screen.get().findViewById(R.id.login_fab).performClick();
        TestSupport.waitFor(() -> mJobs.mMessages.contains("login_successful"));
    }

    @Test
    public void wrongCodeStaysOnTheCodeStepAndResendGivesACodeThatWorks() {
        String phone = "5550000001";
        LoginActivity login = askForCode(phone);
        String code = mJobs.mGateway.accessCodeFor(phone);
        // Changes only the first digit to the next digit mod 10, so a code starting with 4 now
        // starts with 5, and 9 wraps to 0; the result always differs from the right code.
        String wrong = (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);
        typeCode(login, wrong);
        login.findViewById(R.id.login_fab).performClick();
        TestSupport.waitFor(() -> mJobs.mMessages.contains("login_not_successful"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Access code incorrect"));
        // After a wrong code the screen stays on the code step, with no session stored.
        assertTrue(login.getSupportFragmentManager()
                .findFragmentById(R.id.login_content_frame) instanceof AccessCodeFragment);
        assertFalse(prefs("session_management").contains("logged_in"));

        mJobs.mMessages.clear();
        login.findViewById(R.id.resendCodeButton).performClick();
        // A resend gets the same "true" reply as the first request.
        TestSupport.waitFor(() -> mJobs.mMessages.contains("true"));
        assertTrue(login.getSupportFragmentManager()
                .findFragmentById(R.id.login_content_frame) instanceof AccessCodeFragment);
        // The code is read again, since the resend may have issued a new one.
        typeCode(login, mJobs.mGateway.accessCodeFor(phone));
        login.findViewById(R.id.login_fab).performClick();
        TestSupport.waitFor(() -> mJobs.mMessages.contains("login_successful"));
        assertTrue(prefs("session_management").getBoolean("logged_in", false));
    }
}
