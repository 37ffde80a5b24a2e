/*
 * Exercises the driver status screen and the bank details step that follows a passed background
 * check, driving real activities under Robolectric against GatewayStub through the
 * RegistrationSupport helpers. A status screen is opened with a "status" extra, and its content
 * frame is checked for the fragment it shows. The passed path follows the started intent into
 * RegisterActivity, types into the bank fields and watches the FAB's enabled state. After each
 * submit the test checks the gateway's stored bank record, the driver's status and the next
 * started activity. setUp prepares the gateway, and tearDown closes every activity opened through
 * RegistrationSupport.
 */
package com.norridex.drive.jobs;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.google.gson.JsonObject;
import com.norridex.drive.R;
import com.norridex.drive.TestSupport;
import com.norridex.drive.gateway.GatewayStub;
import com.norridex.drive.ui.activities.DriverStatusActivity;
import com.norridex.drive.ui.activities.RegisterActivity;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.ui.fragments.BackgroundCheckFailedFragment;
import com.norridex.drive.ui.fragments.BackgroundCheckPassedFragment;
import com.norridex.drive.ui.fragments.BackgroundCheckPendingFragment;
import com.norridex.drive.ui.fragments.RegisterBankFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.norridex.drive.TestSupport.app;
import static com.norridex.drive.jobs.RegistrationSupport.assertShows;
import static com.norridex.drive.jobs.RegistrationSupport.click;
import static com.norridex.drive.jobs.RegistrationSupport.nextStarted;
import static com.norridex.drive.jobs.RegistrationSupport.open;
import static com.norridex.drive.jobs.RegistrationSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6 and J7: the driver status screen, and the bank details that follow a passed check.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverStatusBankJobTest {
    /**
     * Phone of a driver whose check has passed; once the bank details are stored, the gateway is
     * expected to record this driver's status as 2.
     */
    private static final String PASSED = "5550000005";

    private GatewayStub mGateway;

    @Before
    public void setUp() {
        mGateway = RegistrationSupport.prepare();
    }

    @After
    public void tearDown() {
        RegistrationSupport.closeAll();
    }

    /**
     * Opens DriverStatusActivity with the given code in its "status" extra, going through
     * RegistrationSupport.open so tearDown closes it.
     */
    private static ActivityController<DriverStatusActivity> status(int status) {
        return open(DriverStatusActivity.class, new Intent(app(), DriverStatusActivity.class).putExtra("status", status));
    }

    @Test
    public void pendingAndFailedShowTheirScreens() {
        // Codes are paired with screens by index: 1 shows the pending fragment, and both 3 and 4
        // show the failed fragment.
        int[] statuses = {1, 3, 4};
        Class<?>[] screens = {BackgroundCheckPendingFragment.class, BackgroundCheckFailedFragment.class,
                BackgroundCheckFailedFragment.class};
        for (int i = 0; i < statuses.length; i++) {
            ActivityController<DriverStatusActivity> controller = status(statuses[i]);
            assertEquals(screens[i], controller.get().getSupportFragmentManager()
                    .findFragmentById(R.id.driver_status_content_frame).getClass());
        }
    }

    @Test
    public void passedLeadsToBankDetailsWhichOpenTheTasks() {
        RegistrationSupport.logIn(mGateway, PASSED);
        // Code 5 is the passed status.
        DriverStatusActivity passed = status(5).get();
        assertShows(passed, R.id.driver_status_content_frame, BackgroundCheckPassedFragment.class);
        click(passed, R.id.background_check_passed_fab);
        // Clicking the FAB only records a start; the intent is read back so the next screen can be
        // opened by hand.
        Intent toBank = nextStarted();
        assertEquals(RegisterActivity.class.getName(), toBank.getComponent().getClassName());

        RegisterActivity a = open(RegisterActivity.class, toBank).get();
        assertShows(a, R.id.register_content_frame, RegisterBankFragment.class);
        View fab = a.findViewById(R.id.register_fab);
        // With both fields empty, the FAB is off.
        assertFalse(fab.isEnabled());
        type(a, R.id.routingNumberInput, "0110000150");
        type(a, R.id.accountNumberInput, "123");
        // A three-digit account number keeps the FAB off, while "12345678" below turns it on.
        assertFalse(fab.isEnabled());
        type(a, R.id.accountNumberInput, "12345678");
        assertTrue(fab.isEnabled());

        // A routing number of ten digits is refused: the dialog says so and the FAB comes back.
        fab.performClick();
        // Submitting turns the FAB off at once; it is expected on again only after the refusal has
        // come back.
        assertFalse(fab.isEnabled());
        DialogFragment[] refusal = new DialogFragment[1];
        // The dialog fragment is added asynchronously, so the wait polls for it and keeps it in a
        // one-element array that the lambda can write to.
        TestSupport.waitFor(() -> (refusal[0] = (DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("fragment_edit_name")) != null);
        // The dialog is created after the fragment is added, so it gets a separate wait.
        TestSupport.waitFor(() -> refusal[0].getDialog() != null);
        assertEquals("Please enter a valid account and routing number",
                shadowOf((AlertDialog) refusal[0].getDialog()).getMessage());
        assertTrue(fab.isEnabled());
        // The refused routing number must store nothing at the gateway and start no screen.
        assertNull(mGateway.bank(PASSED));
        assertNull(nextStarted());

        // Mended, the details are stored and the tasks open.
        refusal[0].dismiss();
        // Nine digits replace the refused ten-digit value.
        type(a, R.id.routingNumberInput, "011000015");
        fab.performClick();
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(TaskActivity.class.getName(), next[0].getComponent().getClassName());
        JsonObject bank = mGateway.bank(PASSED);
        assertEquals("011000015", bank.get("routing").getAsString());
        assertEquals("12345678", bank.get("account").getAsString());
        // Storing the bank details moves the driver to status 2 at the gateway.
        assertEquals(2, mGateway.driver(PASSED).get("status").getAsInt());
    }

    /** The driver leaves before the stand-in answers the bank details. */
    @Test
    public void leavingWhileTheBankDetailsAreSentIsQuiet() {
        RegistrationSupport.logIn(mGateway, PASSED);
        // fragmentNumber 10 opens RegisterActivity straight on the bank step.
        ActivityController<RegisterActivity> screen = open(RegisterActivity.class,
                new Intent(app(), RegisterActivity.class).putExtra("fragmentNumber", 10));
        RegisterActivity a = screen.get();
        type(a, R.id.routingNumberInput, "011000015");
        type(a, R.id.accountNumberInput, "12345678");
        // The stand-in answers under its own lock: holding it holds the answer back.
        synchronized (mGateway) {
            // While the answer is held back, the submit, the back press and the full teardown all
            // happen before any callback can run.
            click(a, R.id.register_fab);
            a.onBackPressed();
            screen.pause().stop().destroy();
        }
        // Once the lock is released the answer arrives for a destroyed activity; this waits until
        // that request has been handled.
        TestSupport.waitForRequests();
        // The late answer must not start TaskActivity or any other screen.
        assertNull(nextStarted());
    }
}
