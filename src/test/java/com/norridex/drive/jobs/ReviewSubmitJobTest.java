/*
 * Tests the review screen that ends registration. It must show the answers stored in user_data and
 * the singleton, and its edit buttons reopen single steps in review mode. A press-and-hold on its
 * submit area sends the registration to the gateway. setUp writes a full set of answers, including
 * three one-colour JPEGs in Base64, so each test opens the review directly. Results are checked in
 * the gateway's driver record and in the next started intent, which the tests open themselves;
 * failures are checked through the latest alert dialog. Tests steer the app by dropping a gateway
 * request or changing the driver record.
 */
package com.norridex.drive.jobs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.norridex.drive.R;
import com.norridex.drive.TestSupport;
import com.norridex.drive.data.DataSingleton;
import com.norridex.drive.gateway.GatewayStub;
import com.norridex.drive.ui.activities.DriverStatusActivity;
import com.norridex.drive.ui.activities.RegisterActivity;
import com.norridex.drive.ui.activities.ReviewInformationActivity;
import com.norridex.drive.ui.activities.TakePictureActivity;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.ui.fragments.BackgroundCheckPendingFragment;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

import static com.norridex.drive.TestSupport.prefs;
import static com.norridex.drive.TestSupport.text;
import static com.norridex.drive.jobs.RegistrationSupport.assertShows;
import static com.norridex.drive.jobs.RegistrationSupport.click;
import static com.norridex.drive.jobs.RegistrationSupport.hold;
import static com.norridex.drive.jobs.RegistrationSupport.nextStarted;
import static com.norridex.drive.jobs.RegistrationSupport.open;
import static com.norridex.drive.jobs.RegistrationSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5: the review shows every stored answer, its edit buttons open the steps in review mode, and
 * holding "Looks Good" submits the registration.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewSubmitJobTest {
    /**
     * Gateway whose driver record is read to check what the submit sent and what status it set.
     */
    private GatewayStub mGateway;
    /**
     * Phone number of the logged-in driver; it is the key for that driver's record.
     */
    private String mPhone;

    /**
     * Stores the answers as the registration steps do (the picker months zero-based) and logs a
     * new driver in.
     */
    @Before
    public void setUp() {
        // prepare must come first because it starts the gateway that the login and later submits
        // talk to.
        mGateway = RegistrationSupport.prepare();
        mPhone = RegistrationSupport.logInNewDriver(mGateway);
        // Each photo key holds a JPEG of a different colour, so the review checks can tell which
        // image lands in which view.
        prefs("user_data").edit().putString("driverFirstName", "Rita").putString("driverLastName", "Rider")
                .putString("addressOne", "12 Elm St").putString("addressTwo", "Apt 3")
                .putString("driverCity", "Springfield").putString("driverState", "IL").putString("driverPostal", "62701")
                .putString("driverLicenseNumber", "D1234567").putString("licenseExpDate", "3/14/2031")
                .putString("driverLicenseState", "WI").putString("vehicleType", "Van")
                .putString("dsExpDay", "14").putString("dlExpMonth", "2").putString("dlExpYear", "2031")
                .putString("day", "4").putString("month", "6").putString("year", "1990").putString("driverDob", "7/4/1990")
                .putString("driverEmail", "rita@example.com")
                .putString("driverLicensePhoto", jpeg(Color.RED)).putString("driverRegistrationPhoto", jpeg(Color.GREEN))
                .putString("driverInsurancePhoto", jpeg(Color.BLUE)).commit();
        // The SSN is stored with dashes, while the submit is expected to send digits only.
        DataSingleton.getInstance().setSocialSec("123-45-6789");
    }

    @After
    public void tearDown() {
        RegistrationSupport.closeAll();
    }

    private static String jpeg(int colour) {
        // JPEG is lossy, so assertPhoto compares each colour channel with a tolerance rather than
        // exactly.
        Bitmap photo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    private static ActivityController<ReviewInformationActivity> review() {
        // A null intent gives a plain launch with no extras.
        return open(ReviewInformationActivity.class, null);
    }

    private static void assertPhoto(ReviewInformationActivity a, int id, int colour) {
        // Expects the view to hold a BitmapDrawable; any other drawable type fails with a
        // ClassCastException.
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
        // (24, 24) is the centre of the 48-pixel image, and each channel may differ by up to 8 to
        // absorb JPEG loss.
        int pixel = shown.getPixel(24, 24);
        assertEquals(Color.red(colour), Color.red(pixel), 8);
        assertEquals(Color.green(colour), Color.green(pixel), 8);
        assertEquals(Color.blue(colour), Color.blue(pixel), 8);
    }

    private JsonObject driver() {
        return mGateway.driver(mPhone);
    }

    @Test
    public void reviewShowsAnswersAndSubmits() {
        ReviewInformationActivity a = review().get();
        int[] shown = {R.id.legal_first_name_content, R.id.legal_last_name_content, R.id.street_address_content_review,
                R.id.address_two_content_review, R.id.city_content_review, R.id.state_content_review,
                R.id.zip_content_review, R.id.license_content_review, R.id.expiration_content_review,
                R.id.license_state_content_review, R.id.vehicle_type_content_review, R.id.email_content_review,
                R.id.review_social_sec_content, R.id.review_birthday_content};
        String[] answers = {"Rita", "Rider", "12 Elm St", "Apt 3", "Springfield", "IL", "62701", "D1234567", "3/14/2031",
                "WI", "Van", "rita@example.com", "123-45-6789", "7/4/1990"};
        // Parallel arrays: the view at each index must show the answer at the same index.
        for (int i = 0; i < answers.length; i++) {
            assertEquals(answers[i], text(a, shown[i]));
        }
        assertPhoto(a, R.id.drivers_license_iv, Color.RED);
        assertPhoto(a, R.id.vehicle_registration_iv, Color.GREEN);
        assertPhoto(a, R.id.car_insurance_iv, Color.BLUE);

        hold(a.findViewById(R.id.button_relative_layout));
        // Only the hold submits. The request runs off the main thread, so the test polls until the
        // gateway sets the driver's status to 1.
        TestSupport.waitFor(() -> driver().get("status").getAsInt() == 1);
        JsonObject d = driver();
        assertEquals("Rita", d.get("firstname").getAsString());
        assertEquals("rita@example.com", d.get("email").getAsString());
        assertEquals("Apt 3", d.getAsJsonObject("address").get("street2").getAsString());
        assertEquals("D1234567", d.get("dl").getAsString());
        assertEquals("WI", d.get("dlState").getAsString());
        assertEquals("Van", d.get("vehicleType").getAsString());
        // The SSN arrives without its dashes.
        assertEquals("123456789", d.get("ssn").getAsString());
        // The picker's months are zero-based: March and July go out as 3 and 7.
        assertEquals(14, d.get("dlExpDay").getAsInt());
        assertEquals(3, d.get("dlExpMonth").getAsInt());
        assertEquals(2031, d.get("dlExpYear").getAsInt());
        assertEquals(7, d.get("dobMonth").getAsInt());

        // A new registrant is pending: the status screen says so.
        Intent[] next = new Intent[1];
        // nextStarted removes the intent it returns, so the lambda keeps the first non-null one in
        // a one-element array for the checks below.
        TestSupport.waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(DriverStatusActivity.class.getName(), next[0].getComponent().getClassName());
        // The status extra carries the status 1 that the submit set, and the status screen is
        // expected to show the pending fragment for it.
        assertEquals(1, next[0].getIntExtra("status", 0));
        DriverStatusActivity status = open(DriverStatusActivity.class, next[0]).get();
        assertShows(status, R.id.driver_status_content_frame, BackgroundCheckPendingFragment.class);
        // The review below it, where Back leads, is left with no wait dialog.
        TestSupport.assertNoDialogShows();
    }

    @Test
    public void editButtonsOpenTheirStepInReviewModeAndUpdateReturns() {
        ActivityController<ReviewInformationActivity> controller = review();
        ReviewInformationActivity a = controller.get();
        // Edit button 4 is left out because it opens the photo editor rather than a register step;
        // it is checked below.
        int[] buttons = {R.id.edit_button_1, R.id.edit_button_2, R.id.edit_button_3, R.id.edit_button_5, R.id.edit_button_6};
        Class<?>[] steps = {RegisterUserFragment.class, RegisterAddressFragment.class, RegisterDriverInfoFragment.class,
                EmailVerificationFragment.class, SocialSecurityFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            click(a, buttons[i]);
            ActivityController<RegisterActivity> edit = open(RegisterActivity.class, nextStarted());
            Fragment step = edit.get().getSupportFragmentManager().findFragmentById(R.id.register_content_frame);
            assertEquals(steps[i], step.getClass());
            // In review mode the step hides the FAB and shows an update button instead.
            assertEquals(View.GONE, edit.get().findViewById(R.id.register_fab).getVisibility());
            assertEquals(View.VISIBLE, edit.get().findViewById(R.id.update_button).getVisibility());
            // Each edit activity is closed before the next button, so only one is alive at a time.
            edit.close();
        }
        click(a, R.id.edit_button_4);
        Intent photos = nextStarted();
        assertEquals(TakePictureActivity.class.getName(), photos.getComponent().getClassName());
        // The photo editor is started with launchingIntent set to review.
        assertEquals("review", photos.getStringExtra("launchingIntent"));

        // Update does nothing until something changed, then opens a new review showing the change.
        click(a, R.id.edit_button_1);
        ActivityController<RegisterActivity> edit = open(RegisterActivity.class, nextStarted());
        RegisterActivity e = edit.get();
        click(e, R.id.update_button);
        // Update with nothing changed must start no activity.
        assertNull(nextStarted());
        type(e, R.id.lastNameInput, "Rivers");
        click(e, R.id.update_button);
        // After a change, update starts a fresh review and finishes the edit activity; the new
        // review opened below reads the changed name from storage.
        assertEquals(ReviewInformationActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(e.isFinishing());
        edit.pause().stop();
        controller.pause().stop();
        assertEquals("Rivers", text(review().get(), R.id.legal_last_name_content));
    }

    @Test
    public void photoEditGoesThroughTakePicture() throws Exception {
        ReviewInformationActivity a = review().get();
        // The text label of the fourth item opens the photo editor as well.
        click(a, R.id.edit_text_4);
        ActivityController<TakePictureActivity> controller = open(TakePictureActivity.class, nextStarted());
        TakePictureActivity t = controller.get();
        int frame = R.id.picture_content_frame;
        assertShows(t, frame, TakeLicensePictureFragment.class);
        assertEquals(View.VISIBLE, t.findViewById(R.id.exit_button).getVisibility());
        // Turning the phone recreates the screen on the licence step.
        t = controller.recreate().get();
        click(t, R.id.next_button);
        assertShows(t, frame, TakeRegistrationPictureFragment.class);
        click(t, R.id.next_button);
        assertShows(t, frame, TakeInsurancePictureFragment.class);
        assertEquals(View.VISIBLE, t.findViewById(R.id.update_button).getVisibility());
        click(t, R.id.update_button);
        // Update before a new photo must start nothing.
        assertNull(nextStarted());

        RegistrationSupport.takePhoto(t, R.id.take_picture_button, Color.YELLOW);
        click(t, R.id.update_button);
        assertEquals(ReviewInformationActivity.class.getName(), nextStarted().getComponent().getClassName());
        controller.pause().stop();
        assertPhoto(review().get(), R.id.car_insurance_iv, Color.YELLOW);
        // The upload runs off the main thread. Once the files entry exists, the bytes stored at
        // the insurance URL must equal the stored Base64 photo.
        TestSupport.waitFor(() -> driver().has("files"));
        String url = driver().getAsJsonObject("files").get("insurance").getAsString();
        assertArrayEquals(mGateway.file(url), Base64.decode(prefs("user_data").getString("driverInsurancePhoto", ""), Base64.DEFAULT));

        // A later plain launch starts at the licence, where Back stays.
        TakePictureActivity plain = open(TakePictureActivity.class, null).get();
        click(plain, R.id.login_back_button);
        assertShows(plain, frame, TakeLicensePictureFragment.class);
    }

    @Test
    public void submitWithNoSecondLineReportsLostAnswers() {
        // No second address line was stored; the driver's status, then the bank check, is lost.
        prefs("user_data").edit().remove("addressTwo").commit();
        // dropNext makes the gateway lose the next matching request, so the status read made
        // during the submit fails.
        mGateway.dropNext("GET /driver");
        assertSubmitFails();
        // Status 2 sends the second submit down the approved path, where the bank request is the
        // one dropped.
        driver().addProperty("status", 2);
        mGateway.dropNext("/driver/bank");
        assertSubmitFails();
    }

    /**
     * Holds Looks Good: the wait dialog gives way to the error, and no screen opens.
     */
    private static void assertSubmitFails() {
        // Reset so getLatestAlertDialog cannot return a dialog from an earlier call.
        ShadowAlertDialog.reset();
        ReviewInformationActivity a = review().get();
        hold(a.findViewById(R.id.button_relative_layout));
        // The progress dialog is also an AlertDialog, so polling waits for a dialog of a different
        // kind.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The message is compared with the app's string resource rather than fixed text.
        assertEquals(a.getString(R.string.error_updating_driver_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        TestSupport.assertNoDialogShows();
        // The failed submit must start no activity.
        assertNull(nextStarted());
    }

    @Test
    public void submitShowsRefusalAndRoutesApprovedDrivers() {
        // The stand-in refuses a registration without an email; its reason is shown.
        prefs("user_data").edit().remove("driverEmail").commit();
        ActivityController<ReviewInformationActivity> first = review();
        hold(first.get().findViewById(R.id.button_relative_layout));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The gateway's own refusal text is shown. The button label returns to its idle text and
        // the status stays 0, so nothing was accepted.
        assertEquals("Registration is missing email.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("Looks Good", text(first.get(), R.id.save_button_text));
        assertEquals(0, driver().get("status").getAsInt());
        assertNull(nextStarted());
        first.pause().stop();

        // Approved, but bank details missing: the passed status screen, which leads to them.
        prefs("user_data").edit().putString("driverEmail", "rita@example.com").commit();
        // Changing the gateway's record changes the status the app reads on the next submit.
        driver().addProperty("status", 2);
        hold(review().get().findViewById(R.id.button_relative_layout));
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(DriverStatusActivity.class.getName(), next[0].getComponent().getClassName());
        // Status extra 5 is expected for an approved driver whose bank details are missing.
        assertEquals(5, next[0].getIntExtra("status", 0));

        // Approved, of the type that needs no bank details (0): straight to the tasks.
        driver().addProperty("type", 0);
        // With type 0 on the approved record, the submit must go straight to the task screen
        // instead of the status screen.
        hold(review().get().findViewById(R.id.button_relative_layout));
        TestSupport.waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(TaskActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
