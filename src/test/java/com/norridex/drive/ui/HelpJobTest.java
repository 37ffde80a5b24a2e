/*
 * Opens help from four screens, the settings tab, disclosure, review and picture screens, and
 * presses the buttons of its dialog. On the first three, positive starts a mail intent and
 * negative is Call. Started activities are taken one at a time from the application shadow through
 * next, so each test checks them in the order they were started. Each test builds its own
 * DriverSession, logged in only for settings, and tearDown closes it. With CALL_PHONE denied, Call
 * leads to a permission request, and a call is dialled only after the grant is delivered through
 * onRequestPermissionsResult.
 */
package com.norridex.drive.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.norridex.drive.R;
import com.norridex.drive.TestSupport;
import com.norridex.drive.data.DataSingleton;
import com.norridex.drive.ui.activities.DisclosureActivity;
import com.norridex.drive.ui.activities.ReviewInformationActivity;
import com.norridex.drive.ui.activities.TakePictureActivity;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Help (J24) on the settings, disclosure, review and picture screens: Email opens a mail
 * composer, Call asks for the call permission where it is missing and then dials the help line.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {
    /**
     * Created inside each test, because only the settings test needs a logged-in driver.
     */
    private DriverSession mSession;

    @Before
    public void setUp() {
        // Resets this static before each test, so no test depends on the value an earlier one
        // left.
        TakePictureActivity.mInReviewMode = false;
    }

    @After
    public void tearDown() {
        mSession.close();
    }

    @Test
    public void settingsHelpMailsAndCalls() {
        mSession = new DriverSession("5550000002");
        TaskActivity tasks = mSession.startTasks();
        // Waits until My tasks shows a card, so the first load is done before settings opens.
        TestSupport.waitFor(() -> !MyTasksJobTest.cards(tasks).isEmpty());
        tasks.findViewById(R.id.navigation_settings).performClick();
        TestSupport.waitFor(() -> tasks.findViewById(R.id.supportButton) != null);
        // The composer opens only where a mail app is there to take it.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        // Registers an activity that resolves the bare mailto SENDTO intent, so the package
        // manager reports a mail app.
        shadowOf(tasks.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);

        tasks.findViewById(R.id.supportButton).performClick();
        // Positive is Email here. The intent carries a bare mailto: and puts the address in
        // EXTRA_EMAIL, while the other screens put the address and a subject into the URI.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent mail = next();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"help@driver-support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Denying CALL_PHONE sends Call through the permission request path.
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        tasks.findViewById(R.id.supportButton).performClick();
        // Negative is Call; a second dialog follows, and its positive button leads to the request
        // that grantCallAndCheckDialled checks.
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        grantCallAndCheckDialled(tasks);
    }

    @Test
    public void disclosureHelpMailsAndCalls() {
        // No driver is logged in for this screen.
        mSession = new DriverSession();
        DisclosureActivity disclosure = mSession.start(Robolectric.buildActivity(DisclosureActivity.class));
        disclosure.findViewById(R.id.help_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertMailTo("help@support.example");

        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        disclosure.findViewById(R.id.help_button).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        grantCallAndCheckDialled(disclosure);
    }

    @Test
    public void reviewHelpMailsAndCalls() {
        mSession = new DriverSession();
        // What the registration steps have stored by the time the driver reviews them.
        TestSupport.prefs("user_data").edit().putString("addressTwo", "")
                .putString("dsExpDay", "14").putString("dlExpMonth", "2").putString("dlExpYear", "2030").commit();
        DataSingleton.getInstance().setSocialSec("123-45-6789");
        ReviewInformationActivity review = mSession.start(Robolectric.buildActivity(ReviewInformationActivity.class));
        review.findViewById(R.id.help_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertMailTo("help@helpdesk.example");

        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        review.findViewById(R.id.help_button).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        grantCallAndCheckDialled(review);
    }

    @Test
    public void pictureHelpCallsAndItsEmailOnlyCloses() {
        mSession = new DriverSession();
        TakePictureActivity pictures = mSession.start(Robolectric.buildActivity(TakePictureActivity.class));
        pictures.findViewById(R.id.help_button).performClick();
        // Positive only closes this dialog and starts nothing, which the null next intent
        // confirms.
        AlertDialog help = press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(help.isShowing());
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());

        // Past the permission gate the call permission is there: Call dials at once.
        pictures.findViewById(R.id.help_button).performClick();
        // The DriverSession constructor granted the permissions, so no request comes before the
        // call.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertDialled();

        // Without it, Call asks for it the first time.
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        pictures.findViewById(R.id.help_button).performClick();
        // Unlike the other three screens, no second dialog comes before the request.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next().getAction());
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(pictures).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * Runs the posted dialog up and presses one of its buttons.
     */
    private static AlertDialog press(int button) {
        // Idling first runs the posted show, so the latest dialog must be the one that is showing.
        // Idling after the click runs whatever the button posts. The cast fails if that latest
        // dialog is not a support AlertDialog.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static Intent next() {
        // Each call takes one started intent off the queue, and returns null once none is left.
        return shadowOf(TestSupport.app()).getNextStartedActivity();
    }

    private static void assertMailTo(String address) {
        Intent mail = next();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data string is the failure message, so a failure shows the actual URI.
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:" + address + "?subject="));
    }

    /**
     * Nothing is dialled until the driver grants the call permission the screen asks for.
     */
    private static void grantCallAndCheckDialled(Activity screen) {
        // The first intent after Call must be the permission request, not the call.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The screen dials only when the grant is delivered by hand with the request's own code
        // and permissions; Robolectric does not call back on its own.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertDialled();
    }

    private static void assertDialled() {
        Intent call = next();
        assertNotNull("nothing dialled", call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + Constants.CALL_NUM, call.getDataString());
        // Checks the dialled URI against both Constants.CALL_NUM and a literal, so a change to the
        // constant also fails here.
        assertEquals("tel:+15555550100", call.getDataString());
    }
}
