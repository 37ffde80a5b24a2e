/*
 * Drives the registration screens under Robolectric the way a user would. The tests type into
 * fields, pick spinner items and dates, answer camera requests and press the floating action
 * button, then check which step fragment is shown and whether the button is enabled. Robolectric
 * only records an activity start, so each move between activities reads the next started intent
 * and opens it through the support helper, which also records the activity for tearDown. setUp
 * logs a fresh driver in against the gateway before each test. The longest test ends by comparing
 * every stored preference and each uploaded photo with what was entered.
 */
package com.norridex.drive.jobs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.norridex.drive.R;
import com.norridex.drive.TestSupport;
import com.norridex.drive.data.DataSingleton;
import com.norridex.drive.gateway.GatewayStub;
import com.norridex.drive.ui.activities.DisclosureActivity;
import com.norridex.drive.ui.activities.RegisterActivity;
import com.norridex.drive.ui.activities.ReviewInformationActivity;
import com.norridex.drive.ui.fragments.DisclosureListFragment;
import com.norridex.drive.ui.fragments.EmailVerificationFragment;
import com.norridex.drive.ui.fragments.RegisterAddressFragment;
import com.norridex.drive.ui.fragments.RegisterDriverInfoFragment;
import com.norridex.drive.ui.fragments.RegisterUserFragment;
import com.norridex.drive.ui.fragments.SocialSecurityFragment;
import com.norridex.drive.ui.fragments.TakeInsurancePictureFragment;
import com.norridex.drive.ui.fragments.TakeLicensePictureFragment;
import com.norridex.drive.ui.fragments.TakeRegistrationPictureFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

import static com.norridex.drive.TestSupport.app;
import static com.norridex.drive.TestSupport.prefs;
import static com.norridex.drive.TestSupport.text;
import static com.norridex.drive.jobs.RegistrationSupport.assertShows;
import static com.norridex.drive.jobs.RegistrationSupport.click;
import static com.norridex.drive.jobs.RegistrationSupport.idle;
import static com.norridex.drive.jobs.RegistrationSupport.nextStarted;
import static com.norridex.drive.jobs.RegistrationSupport.open;
import static com.norridex.drive.jobs.RegistrationSupport.takePhoto;
import static com.norridex.drive.jobs.RegistrationSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4: a new driver registers step by step (RegisterActivity, DisclosureActivity) up to the review.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationJobTest {
    /**
     * Container in which RegisterActivity swaps its step fragments; every step check on a
     * RegisterActivity here looks at this frame.
     */
    private static final int FRAME = R.id.register_content_frame;

    /**
     * Gateway the app talks to in these tests; the tests read the driver record from it to check
     * uploaded files.
     */
    private GatewayStub mGateway;
    /**
     * Phone number of the driver logged in by setUp; it is the key for finding that driver's
     * record in the gateway.
     */
    private String mPhone;

    @Before
    public void setUp() {
        // prepare runs before the login because it starts the gateway the login talks to and
        // rebinds the API to it.
        mGateway = RegistrationSupport.prepare();
        mPhone = RegistrationSupport.logInNewDriver(mGateway);
        // The social security number is held in a process-wide singleton, so it is cleared here
        // and a number stored by an earlier test does not carry over.
        DataSingleton.getInstance().setSocialSec(null);
    }

    @After
    public void tearDown() {
        // Destroys every activity opened through the support helper, including those only paused
        // and stopped during a test.
        RegistrationSupport.closeAll();
    }

    /**
     * Compares each item's toString with the label and selects every match. If nothing matches,
     * the selection is left unchanged and no error is raised, so a wrong label only shows up as a
     * later failed assertion.
     */
    private static void select(RegisterActivity a, int spinner, String item) {
        Spinner s = a.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            if (item.equals(s.getItemAtPosition(i).toString())) {
                s.setSelection(i);
            }
        }
        // Spinners report a selection through posted work, so the looper is drained before the
        // caller checks the button state.
        idle();
    }

    /**
     * Picks a date in the date picker dialog the field opened and presses its OK button.
     */
    private static void pickDate(RegisterActivity a, int field, int year, int month, int day) {
        click(a, field);
        // click has already drained the looper, so the dialog fragment the field shows is
        // committed and can be found by its tag. A null here means no picker was opened.
        DialogFragment picker = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Theme");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // The month is zero-based as in Calendar, so passing Calendar.MARCH (2) makes the field
        // show month 3.
        dialog.updateDate(year, month, day);
        // Pressing the positive button fires the dialog's date-set listener, and that listener is
        // what fills the field; updateDate alone only moves the picker.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void backFromSsnCrossesTheDisclosuresToEmail() {
        // The email step is expected to read this saved address back into its verification field
        // after the round trip.
        prefs("user_data").edit().putString("driverEmail", "rita@example.com").commit();
        // fragmentNumber 5 opens RegisterActivity directly on the SSN step, the same extra the
        // disclosures screen sends in the main test.
        ActivityController<RegisterActivity> ssnStep = open(RegisterActivity.class,
                new Intent(app(), RegisterActivity.class).putExtra("fragmentNumber", 5));
        RegisterActivity s = ssnStep.get();
        assertEquals(View.VISIBLE, s.findViewById(R.id.login_back_button).getVisibility());
        click(s, R.id.login_back_button);
        // Robolectric does not launch this intent. The test opens it itself after stopping the SSN
        // activity, as if that activity had gone to the background.
        Intent toDisclosures = nextStarted();
        assertEquals(DisclosureActivity.class.getName(), toDisclosures.getComponent().getClassName());
        ssnStep.pause().stop();

        // Back on the disclosures screen must finish it and start a RegisterActivity on the email
        // step, with the saved address already filled in and the FAB enabled.
        DisclosureActivity d = open(DisclosureActivity.class, toDisclosures).get();
        click(d, R.id.login_back_button);
        assertTrue(d.isFinishing());
        RegisterActivity e = open(RegisterActivity.class, nextStarted()).get();
        assertShows(e, FRAME, EmailVerificationFragment.class);
        assertEquals("rita@example.com", text(e, R.id.verify_email_edit_text));
        assertTrue(e.findViewById(R.id.register_fab).isEnabled());
        // One more Back from the email step lands on the insurance photo step, the step before it.
        click(e, R.id.login_back_button);
        assertShows(e, FRAME, TakeInsurancePictureFragment.class);
    }

    @Test
    public void termsReadTwiceThenBackLeavesTheDisclosures() {
        // With no extras the activity starts on its list of disclosures.
        DisclosureActivity d = open(DisclosureActivity.class, new Intent(app(), DisclosureActivity.class)).get();
        // Opens the terms, ticks the box and confirms, then opens the terms again and closes them
        // without confirming; the list must show afterwards.
        click(d, R.id.terms_iv);
        click(d, R.id.checkBox);
        click(d, R.id.looks_good_button);
        click(d, R.id.terms_iv);
        click(d, R.id.disclosure_close_button);
        assertShows(d, R.id.disclosure_content_frame, DisclosureListFragment.class);
        // Back from the list finishes the activity rather than leaving a fragment behind.
        d.onBackPressed();
        assertTrue(d.isFinishing());
    }

    /**
     * Back from an unconfirmed email, a camera that wrote no photo, then a photo and on again.
     */
    @Test
    public void unwrittenPhotoAndUnconfirmedEmailCountForNothing() throws Exception {
        // fragmentNumber 4 opens the email step directly.
        RegisterActivity a = open(RegisterActivity.class,
                new Intent(app(), RegisterActivity.class).putExtra("fragmentNumber", 4)).get();
        View fab = a.findViewById(R.id.register_fab);
        // Two different addresses, so the email step is left unconfirmed.
        type(a, R.id.pref_email_edit_text, "rita@example.com");
        type(a, R.id.verify_email_edit_text, "rita@example.org");
        click(a, R.id.login_back_button);
        click(a, R.id.take_picture_button);
        // Answers OK without writing anything to the output URI. The FAB must stay disabled, so an
        // OK result with no file does not count as a photo.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        idle();
        assertFalse(fab.isEnabled());
        // A written photo enables the FAB. Moving on returns to the email step, where the
        // mismatched entries still keep the FAB disabled.
        takePhoto(a, R.id.take_picture_button, Color.BLUE);
        fab.performClick();
        idle();
        assertShows(a, FRAME, EmailVerificationFragment.class);
        assertFalse(fab.isEnabled());
    }

    @Test
    public void registerStepByStep() throws Exception {
        // No fragmentNumber extra is given, and the first step is expected.
        ActivityController<RegisterActivity> steps = open(RegisterActivity.class,
                new Intent(app(), RegisterActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        RegisterActivity a = steps.get();
        // Both views belong to the activity, not to a step, so these references stay valid while
        // fragments are swapped below.
        View fab = a.findViewById(R.id.register_fab);
        View back = a.findViewById(R.id.login_back_button);

        // Name: the first step, so no way back; both names are needed.
        assertShows(a, FRAME, RegisterUserFragment.class);
        assertEquals(View.GONE, back.getVisibility());
        type(a, R.id.firstNameInput, "Rita");
        assertFalse(fab.isEnabled());
        type(a, R.id.lastNameInput, "Rider");
        assertTrue(fab.isEnabled());
        fab.performClick();
        idle();

        // Address: street, city and zip are needed; the state comes from the spinner.
        assertShows(a, FRAME, RegisterAddressFragment.class);
        assertFalse(fab.isEnabled());
        type(a, R.id.streetAddressInput, "12 Elm St");
        type(a, R.id.cityInput, "Springfield");
        select(a, R.id.stateInput, "IL");
        // The state is chosen but the zip is still empty, so the FAB stays off.
        assertFalse(fab.isEnabled());
        type(a, R.id.postalInput, "62701");
        assertTrue(fab.isEnabled());

        // Back shows the name step with what was typed; the address is kept too.
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        idle();
        assertShows(a, FRAME, RegisterUserFragment.class);
        assertEquals("Rider", text(a, R.id.lastNameInput));
        // Going forward again must show the street and state chosen earlier, with the FAB enabled
        // at once because the required fields are still filled.
        fab.performClick();
        idle();
        assertEquals("12 Elm St", text(a, R.id.streetAddressInput));
        assertEquals("IL", ((Spinner) a.findViewById(R.id.stateInput)).getSelectedItem().toString());
        assertTrue(fab.isEnabled());
        fab.performClick();
        idle();

        // Licence and vehicle: the expiry comes from the date picker.
        assertShows(a, FRAME, RegisterDriverInfoFragment.class);
        // Two years ahead keeps the expiry in the future whenever the test runs.
        int expYear = Calendar.getInstance().get(Calendar.YEAR) + 2;
        type(a, R.id.licenseNumberInput, "D1234567");
        assertFalse(fab.isEnabled());
        pickDate(a, R.id.licenseExpInput, expYear, Calendar.MARCH, 14);
        // Month index 2 and day 14 show as 3/14/ followed by the year: the field adds one to the
        // month.
        assertEquals("3/14/" + expYear, text(a, R.id.licenseExpInput));
        select(a, R.id.licenseStateInputSpinner, "WI");
        select(a, R.id.vehicleTypeInput, "Van");
        // The FAB turns on only once number, expiry, licence state and vehicle type are all set.
        assertTrue(fab.isEnabled());
        fab.performClick();
        idle();

        // The three document photos: each step needs its photo, which is uploaded.
        Class<?>[] photoSteps = {TakeLicensePictureFragment.class, TakeRegistrationPictureFragment.class,
                TakeInsurancePictureFragment.class};
        // Distinct colours give each upload different bytes, so the final check can tell the three
        // files apart.
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // The step class is compared directly because the array holds Class<?>, which
            // assertShows does not accept.
            assertEquals(photoSteps[i], a.getSupportFragmentManager().findFragmentById(FRAME).getClass());
            assertFalse(fab.isEnabled());
            takePhoto(a, R.id.take_picture_button, colours[i]);
            assertTrue(fab.isEnabled());
            fab.performClick();
            idle();
        }
        // Uploads run off the main thread, so the test polls the gateway until the driver record
        // lists three files.
        TestSupport.waitFor(() -> mGateway.driver(mPhone).has("files")
                && mGateway.driver(mPhone).getAsJsonObject("files").size() == 3);

        // Email: typed twice, the same valid address.
        assertShows(a, FRAME, EmailVerificationFragment.class);
        type(a, R.id.pref_email_edit_text, "rita@example.com");
        type(a, R.id.verify_email_edit_text, "rita@example.org");
        // A mismatched confirmation keeps the FAB off; retyping it to match enables it.
        assertFalse(fab.isEnabled());
        type(a, R.id.verify_email_edit_text, "rita@example.com");
        assertTrue(fab.isEnabled());
        fab.performClick();
        idle();
        Intent toDisclosures = nextStarted();
        assertEquals(DisclosureActivity.class.getName(), toDisclosures.getComponent().getClassName());
        steps.pause().stop();

        // Disclosures: open the terms, agree, continue, then the FAB.
        ActivityController<DisclosureActivity> disclosures = open(DisclosureActivity.class, toDisclosures);
        DisclosureActivity d = disclosures.get();
        View disclosureFab = d.findViewById(R.id.fab);
        // Confirming the terms without ticking the box leaves the FAB off; it turns on only after
        // the box is ticked and the terms are confirmed again.
        assertFalse(disclosureFab.isEnabled());
        click(d, R.id.terms_iv);
        click(d, R.id.looks_good_button);
        assertFalse(disclosureFab.isEnabled());
        click(d, R.id.checkBox);
        click(d, R.id.looks_good_button);
        assertTrue(disclosureFab.isEnabled());
        disclosureFab.performClick();
        Intent toSsn = nextStarted();
        assertEquals(5, toSsn.getIntExtra("fragmentNumber", 0));
        disclosures.pause().stop();

        // Social security number, typed digit by digit, and the birth date.
        ActivityController<RegisterActivity> ssnStep = open(RegisterActivity.class, toSsn);
        RegisterActivity s = ssnStep.get();
        View ssnFab = s.findViewById(R.id.register_fab);
        assertShows(s, FRAME, SocialSecurityFragment.class);
        EditText ssn = s.findViewById(R.id.social_sec_input);
        // Appending one digit at a time runs the field's formatting on each keystroke, which must
        // group nine digits as 3, 2 and 4 separated by dashes.
        for (char digit : "123456789".toCharArray()) {
            ssn.append(String.valueOf(digit));
        }
        assertEquals("123-45-6789", ssn.getText().toString());
        // A full SSN alone is not enough; the birth date is also required.
        assertFalse(ssnFab.isEnabled());
        pickDate(s, R.id.dob_input, 1990, Calendar.JULY, 4);
        assertTrue(ssnFab.isEnabled());
        ssnFab.performClick();
        assertEquals(ReviewInformationActivity.class.getName(), nextStarted().getComponent().getClassName());
        ssnStep.pause().stop();

        // Every answer is kept for the review; the photos are those the stand-in received.
        SharedPreferences data = prefs("user_data");
        // The month keys hold the picker's zero-based index (2 and 6) while the display strings
        // add one. addressTwo is stored empty because no second line was typed.
        String[][] expected = {{"driverFirstName", "Rita"}, {"driverLastName", "Rider"}, {"addressOne", "12 Elm St"},
                {"addressTwo", ""}, {"driverCity", "Springfield"}, {"driverState", "IL"}, {"driverPostal", "62701"},
                {"driverLicenseNumber", "D1234567"}, {"licenseExpDate", "3/14/" + expYear},
                {"driverLicenseState", "WI"}, {"vehicleType", "Van"}, {"dsExpDay", "14"}, {"dlExpMonth", "2"},
                {"dlExpYear", String.valueOf(expYear)}, {"day", "4"}, {"month", "6"}, {"year", "1990"},
                {"driverDob", "7/4/1990"}, {"driverEmail", "rita@example.com"}};
        for (String[] pair : expected) {
            // The key is the assertion message, so a failure names the preference that differs.
            assertEquals(pair[0], pair[1], data.getString(pair[0], null));
        }
        // The SSN is kept in the singleton, not in user_data.
        assertEquals("123-45-6789", DataSingleton.getInstance().getSocialSec());
        String[][] photos = {{"driverLicensePhoto", "license"}, {"driverRegistrationPhoto", "registration"},
                {"driverInsurancePhoto", "insurance"}};
        for (String[] photo : photos) {
            // Each preference holds its photo as Base64. Decoding it must give exactly the bytes
            // the gateway received at the URL it recorded for that document.
            String url = mGateway.driver(mPhone).getAsJsonObject("files").get(photo[1]).getAsString();
            assertArrayEquals(photo[1], mGateway.file(url), Base64.decode(data.getString(photo[0], ""), Base64.DEFAULT));
        }
    }
}
