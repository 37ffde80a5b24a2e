/*
 * Shows the driver's saved registration details for a final check and submits them to the server
 * when the Looks Good button is held long enough. onCreate reads the values from the "user_data"
 * preferences and DataSingleton, fills the review views and decodes the stored Base64 photos. It
 * also builds the Driver request object, once. The edit labels and pencil icons reopen the
 * registration or photo screens. A touch listener drives a fill animation whose isAnimating and
 * infoReviewed flags decide, on release, whether to submit; a successful submit fetches the
 * driver's status and routes through a bank check or handleDriverStatusResponse. Logout completes
 * through the event bus, which this activity is registered on only between onStart and onStop.
 */
package com.norridex.drive.ui.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.BankInfoClass;
import com.norridex.drive.api.Driver;
import com.norridex.drive.data.DataSingleton;
import com.norridex.drive.telemetry.TelemetrySingleton;
import com.norridex.drive.utils.Constants;
import com.norridex.drive.utils.DialogUtils;
import com.norridex.drive.utils.GlobalBus;
import com.norridex.drive.utils.OttoUtils.ResponseEvent;
import com.norridex.drive.utils.Utility;
import com.squareup.otto.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Review-and-submit screen. The Driver payload is filled only in onCreate, not on resume, so
 * values changed elsewhere reach it only when this activity is created again.
 */
public class ReviewInformationActivity extends AppCompatActivity {
    /**
     * Request body for updateDriverInfo, filled once in onCreate from preferences and from the
     * social number held in DataSingleton.
     */
    final Driver driver = new Driver();
    private static final String TAG = ReviewInformationActivity.class.getSimpleName();
    /**
     * The "user_data" preferences file that every field value and photo shown here is read from.
     * It is opened through the application context when the instance is constructed, which is
     * before onCreate runs.
     */
    SharedPreferences prefs = Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);
    /**
     * Activity context kept for the DialogUtils calls made inside anonymous listeners and Retrofit
     * callbacks, where this would refer to the inner class.
     */
    Context mContext = this;
    /**
     * Label on the hold button. It switches to release_to_submit once the fill completes and back
     * to looks_good when the button is reset.
     */
    TextView saveButtonText;
    /**
     * True once the fill animation has run to its end while the finger is still down; a release in
     * that state submits. It is cleared on every reset path and right after a submit is enqueued.
     */
    private boolean infoReviewed;

    /**
     * Colored overlay whose width is animated from 0 up to the container width to show how far the
     * hold has progressed.
     */
    private ImageView buttonOverlay;
    /**
     * Container the hold gesture listens on; its measured width, read at press time, is the
     * animation's end value.
     */
    private RelativeLayout taskItemContainer;
    /**
     * True from ACTION_DOWN until a release, a reset or the animation ending. As soon as it goes
     * false, the update listener collapses the overlay to zero and cancels the animation.
     */
    private boolean isAnimating;

    /**
     * Permission state captured once in onCreate. handleDriverStatusResponse uses this snapshot
     * for status 2, so later grants are not seen through this field.
     */
    boolean allPermissionsGranted;

    /**
     * Binds the views, wires the edit links, shows the stored photos and text, builds the Driver
     * payload and attaches the hold listener. Text values missing from preferences show as empty
     * views, while the birth-date parts fall back to zero strings.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_information_activity);

        ImageButton mHelpButton = findViewById(R.id.help_button);
        TextView mFirstNameLabel = findViewById(R.id.legal_first_name_label);
        TextView mLastNameLabel = findViewById(R.id.legal_last_name_title);

        TextView mFirstNameContent = findViewById(R.id.legal_first_name_content);
        TextView mLastNameContent = findViewById(R.id.legal_last_name_content);

        TextView mStreetAddressLabel = findViewById(R.id.street_address_title_review);
        TextView mStreetAddressContent = findViewById(R.id.street_address_content_review);

        TextView mAptLabel = findViewById(R.id.address_two_title_review);
        TextView mAptContent = findViewById(R.id.address_two_content_review);

        TextView mCityLabel = findViewById(R.id.city_title_review);
        TextView mCityContent = findViewById(R.id.city_content_review);

        TextView mStateLabel = findViewById(R.id.state_title_review);
        TextView mStateContent = findViewById(R.id.state_content_review);

        TextView mZipLabel = findViewById(R.id.zip_title_review);
        TextView mZipContent = findViewById(R.id.zip_content_review);

        TextView mLicenseNumberLabel = findViewById(R.id.license_label_text_view);
        TextView mLicenseNumberContent = findViewById(R.id.license_content_review);

        TextView mLicenseExpirationLabel = findViewById(R.id.expiration_title_review);
        TextView mLicenseExpirationContent = findViewById(R.id.expiration_content_review);

        TextView mLicenseStateLabel = findViewById(R.id.license_state_title_review);
        TextView mLicenseStateContent = findViewById(R.id.license_state_content_review);

        TextView mVehicleTypeLabel = findViewById(R.id.vehicle_type_title_review);
        TextView mVehicleTypeContent = findViewById(R.id.vehicle_type_content_review);

        TextView mLicensePhotoLabel = findViewById(R.id.license_photo_title_review);

        TextView mVehicleRegistrationLabel = findViewById(R.id.vehicle_registration_edit_label);
        TextView mCarInsuranceLabel = findViewById(R.id.car_insurance_edit_label);

        TextView mEmailLabel = findViewById(R.id.pref_email_review_tv);
        TextView mEmailContent = findViewById(R.id.email_content_review);

        TextView mSocialLabel = findViewById(R.id.review_social_sec_tv);
        TextView mSocialContent = findViewById(R.id.review_social_sec_content);

        TextView mBirthdayLabel = findViewById(R.id.review_birthday_tv);
        TextView mBirthdayContent = findViewById(R.id.review_birthday_content);

        TextView mEditText1 = findViewById(R.id.edit_button_1);
        TextView mEditText2 = findViewById(R.id.edit_button_2);
        TextView mEditText3 = findViewById(R.id.edit_button_3);
        TextView mEditText4 = findViewById(R.id.edit_button_4);
        TextView mEditText5 = findViewById(R.id.edit_button_5);
        TextView mEditText6 = findViewById(R.id.edit_button_6);

        saveButtonText = findViewById(R.id.save_button_text);

        ImageView mLicensePic = findViewById(R.id.drivers_license_iv);
        ImageView mRegistrationPic = findViewById(R.id.vehicle_registration_iv);
        ImageView mInsurancePic = findViewById(R.id.car_insurance_iv);

        ImageView mPencilImage1 = findViewById(R.id.edit_text_1);
        ImageView mPencilImage2 = findViewById(R.id.edit_text_2);
        ImageView mPencilImage3 = findViewById(R.id.edit_text_3);
        ImageView mPencilImage4 = findViewById(R.id.edit_text_4);
        ImageView mPencilImage5 = findViewById(R.id.edit_text_5);
        ImageView mPencilImage6 = findViewById(R.id.edit_text_6);

        ImageView divider1 = findViewById(R.id.divider1);
        ImageView divider2 = findViewById(R.id.divider2);
        ImageView divider3 = findViewById(R.id.divider3);
        ImageView divider4 = findViewById(R.id.divider4);
        ImageView divider5 = findViewById(R.id.divider5);

        ImageButton mLogoutButton = findViewById(R.id.disclosure_close_button);

        buttonOverlay = findViewById(R.id.button_color_image_view);
        taskItemContainer = findViewById(R.id.button_relative_layout);

        // Help opens a dialog offering email, a phone call or cancel.
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: mHelpBtn");
                showHelpDialog();
            }
        });

        // The close button asks before logging out, using the same dialog the back button shows.
        mLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoutDialogue();
            }
        });

        //implement intents to open the same edit texts as the driver registration activity
        mEditText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each edit label and its pencil icon open the same target. The first three pairs
                // select RegisterActivity fragments 1, 2 and 3, the fourth pair opens
                // TakePictureActivity, and the fifth and sixth pairs select fragments 4 and 5.
                // Every one of these intents carries launchingIntent "review".
                Intent intent = new Intent(ReviewInformationActivity.this, RegisterActivity.class);
                intent.putExtra("fragmentNumber", 1);
                intent.putExtra("launchingIntent", "review");
                startActivity(intent);
            }
        });

        mEditText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReviewInformationActivity.this, RegisterActivity.class);
                intent.putExtra("fragmentNumber", 2);
                intent.putExtra("launchingIntent", "review");
                startActivity(intent);
            }
        });

        mEditText3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReviewInformationActivity.this, RegisterActivity.class);
                intent.putExtra("fragmentNumber", 3);
                intent.putExtra("launchingIntent", "review");
                startActivity(intent);
            }
        });

        mEditText4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The photo section opens the picture screen instead of a registration fragment,
                // so it passes no fragmentNumber. The numbering of the later sections therefore
                // continues from 4.
                Intent intent = new Intent(ReviewInformationActivity.this, TakePictureActivity.class);
                intent.putExtra("launchingIntent", "review");
                startActivity(intent);
            }
        });

        mEditText5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReviewInformationActivity.this, RegisterActivity.class);
                intent.putExtra("fragmentNumber", 4);
                intent.putExtra("launchingIntent", "review");
                startActivity(intent);
            }
        });

        mEditText6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReviewInformationActivity.this, RegisterActivity.class);
                intent.putExtra("fragmentNumber", 5);
                intent.putExtra("launchingIntent", "review");
                startActivity(intent);
            }
        });

        // The pencil icons repeat the label handlers one for one, so a tap on either the word or
        // the icon of a section behaves the same.
        mPencilImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReviewInformationActivity.this, RegisterActivity.class);
                intent.putExtra("fragmentNumber", 1);
                intent.putExtra("launchingIntent", "review");
                startActivity(intent);
            }
        });

        mPencilImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReviewInformationActivity.this, RegisterActivity.class);
                intent.putExtra("fragmentNumber", 2);
                intent.putExtra("launchingIntent", "review");
                startActivity(intent);
            }
        });

        mPencilImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReviewInformationActivity.this, RegisterActivity.class);
                intent.putExtra("fragmentNumber", 3);
                intent.putExtra("launchingIntent", "review");
                startActivity(intent);
            }
        });

        mPencilImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReviewInformationActivity.this, TakePictureActivity.class);
                intent.putExtra("launchingIntent", "review");
                startActivity(intent);
            }
        });

        mPencilImage5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReviewInformationActivity.this, RegisterActivity.class);
                intent.putExtra("fragmentNumber", 4);
                intent.putExtra("launchingIntent", "review");
                startActivity(intent);
            }
        });

        mPencilImage6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReviewInformationActivity.this, RegisterActivity.class);
                intent.putExtra("fragmentNumber", 5);
                intent.putExtra("launchingIntent", "review");
                startActivity(intent);
            }
        });

        // Photos are stored as Base64 text. The empty default means no photo was saved, and the
        // image view then keeps whatever its layout set. decodeByteArray returns null for bytes it
        // cannot decode as an image.
        String driverLicensePhoto = prefs.getString("driverLicensePhoto", "");
        if (!driverLicensePhoto.equalsIgnoreCase("")) {
            byte[] b = Base64.decode(driverLicensePhoto, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            mLicensePic.setImageBitmap(bitmap);
        }
        // Same decode path as the license photo, for the registration picture.
        String driverRegistrationPhoto = prefs.getString("driverRegistrationPhoto", "");
        if (!driverRegistrationPhoto.equalsIgnoreCase("")) {
            byte[] b = Base64.decode(driverRegistrationPhoto, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            mRegistrationPic.setImageBitmap(bitmap);
        }
        // Same decode path, for the insurance picture.
        String driverInsurancePhoto = prefs.getString("driverInsurancePhoto", "");
        if (!driverInsurancePhoto.equalsIgnoreCase("")) {
            byte[] b = Base64.decode(driverInsurancePhoto, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            mInsurancePic.setImageBitmap(bitmap);
        }

        // Text values default to null, and setText(null) leaves the view empty.
        String firstName = prefs.getString("driverFirstName", null);
        String lastName = prefs.getString("driverLastName", null);
        String address1 = prefs.getString("addressOne", null);
        String address2 = prefs.getString("addressTwo", null);
        String city = prefs.getString("driverCity", null);
        String state = prefs.getString("driverState", null);
        String zip = prefs.getString("driverPostal", null);
        String licenseNumber = prefs.getString("driverLicenseNumber", null);
        String expDate = prefs.getString("licenseExpDate", null);
        String licenseState = prefs.getString("driverLicenseState", null);
        String vehicleType = prefs.getString("vehicleType", null);
        String email = prefs.getString("driverEmail", null);
        String dob = prefs.getString("driverDob", null);
        // The social number comes from the in-memory DataSingleton rather than from preferences.
        String social = DataSingleton.getInstance().getSocialSec();

        String day, month, year;

        prefs.getString("day", null);
        prefs.getString("month", null);
        prefs.getString("year", null);

        // Each birth-date part falls back to zero digits when it is not stored, so the parseInt
        // calls below receive "00" or "0000" and yield 0.
        if (prefs.getString("day", null) != null) {
            day = prefs.getString("day", null);
        } else {
            day = "00";
        }

        if (prefs.getString("month", null) != null) {
            month = prefs.getString("month", null);
        } else {
            month = "00";
        }

        if (prefs.getString("year", null) != null) {
            year = prefs.getString("year", null);
        } else {
            year = "0000";
        }

        // The license expiry parts are read without fallbacks, so these keys must hold numeric
        // strings for the parseInt calls below.
        String expDay = prefs.getString("dsExpDay", null);
        String expMonth = prefs.getString("dlExpMonth", null);
        String expYear = prefs.getString("dlExpYear", null);


        // The review shows the composed strings expDate and dob, while the payload below is built
        // from the separate day, month and year parts. The two can therefore differ if only one
        // form was stored.
        mFirstNameContent.setText(firstName);
        mLastNameContent.setText(lastName);
        mStreetAddressContent.setText(address1);
        mAptContent.setText(address2);
        mCityContent.setText(city);
        mStateContent.setText(state);
        mZipContent.setText(zip);
        mLicenseNumberContent.setText(licenseNumber);
        mLicenseExpirationContent.setText(expDate);
        mLicenseStateContent.setText(licenseState);
        mVehicleTypeContent.setText(vehicleType);
        mEmailContent.setText(email);
        mSocialContent.setText(social);
        mBirthdayContent.setText(dob);

        driver.setFirstname(firstName);
        driver.setLastname(lastName);
        driver.setDlState(licenseState);
        driver.setVehicleType(vehicleType);
        // The address is nested in its own bean and attached to the driver after every part is
        // set.
        Driver.AddressBean addressBean = new Driver.AddressBean();
        addressBean.setStreet(address1);
        // Street 2 is set only when it is non-empty, so a blank apartment line leaves that field
        // unset rather than sending an empty string.
        if (address2 != null && address2.length() > 0) {
            addressBean.setStreet2(address2);
        }
        addressBean.setCity(city);
        addressBean.setState(state);
        addressBean.setPostal(zip);
        // The country is the same fixed value on every submission.
        addressBean.setCountry("united states");
        driver.setAddress(addressBean);
        driver.setDobDay(Integer.parseInt(day));
        // Months are stored zero-based and sent one-based. A stored "4" is sent as 5, and the "00"
        // fallback becomes 1 while the day and year stay 0.
        driver.setDobMonth(Integer.parseInt(month) + 1);
        driver.setDobYear(Integer.parseInt(year));
        driver.setEmail(email);
        driver.setIsRegistering(true);
        driver.setDl(licenseNumber);
        driver.setDlExpDay(Integer.parseInt(expDay));
        // Stored zero-based, like the birth month, so it is sent one higher.
        driver.setDlExpMonth(Integer.parseInt(expMonth) + 1);
        driver.setDlExpYear(Integer.parseInt(expYear));
        // Strips every non-digit, so "12-3 4" becomes "1234"; only the digits are placed in the
        // payload.
        String formattedSocial = social.replaceAll("[^0-9]", "");
        driver.setSsn(formattedSocial);
        Log.e(TAG, "onCreate: SSN set");

        // The hold-to-submit gesture runs entirely through animationTouchListener on this
        // container.
        taskItemContainer.setOnTouchListener(animationTouchListener);

        // Captured once here for the status-2 route in handleDriverStatusResponse.
        allPermissionsGranted = AllowPermissionsActivity.allPermissionsGranted(this);
    }

    /**
     * Registering here and unregistering in onStop ties the bus subscription to the started state,
     * so getMessage receives the logout event only while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GlobalBus.getBus().register(this);
    }

    /**
     * Checked on every resume, including returns from the edit screens. The permissions screen is
     * opened on top whenever permissionsGranted reports something missing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean allPermsOk = AllowPermissionsActivity.permissionsGranted();
        if (!allPermsOk) {
            Intent intent = new Intent(this, AllowPermissionsActivity.class);
            startActivity(intent);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }

    /**
     * Uptime of the previous ACTION_UP, used to spot two releases less than 40 ms apart.
     */
    long time = 0;


    /**
     * Implements the hold-to-submit button. ACTION_DOWN starts a one-second linear animation that
     * widens buttonOverlay, and holding until it ends sets infoReviewed, so the following
     * ACTION_UP submits the driver. Releasing early, moving outside the button vertically, or any
     * other action resets the flags. Every path returns false, so the event is not consumed by
     * this listener.
     */
    private View.OnTouchListener animationTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // A new animator and its listeners are built on every call, but only the one created
            // for ACTION_DOWN is ever started. Because the end width is read at press time, a
            // container measured at 600 px animates the overlay from 0 to 600 over 1000 ms, about
            // 0.6 px per ms.
            final int endWidth = taskItemContainer.getMeasuredWidth();

            final ValueAnimator reviewAnimation = ValueAnimator.ofInt(0, endWidth);
            reviewAnimation.setDuration(1000);
            reviewAnimation.setInterpolator(new LinearInterpolator());
            reviewAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Once the press is released, the next frame collapses the overlay and
                    // cancels. Cancel still calls onAnimationEnd, which then sees isAnimating
                    // false and leaves infoReviewed false.
                    if (isAnimating) {
                        buttonOverlay.getLayoutParams().width = (int) animation.getAnimatedValue();
                        Log.e(TAG, "onAnimationUpdate: width " + (int) animation.getAnimatedValue());
                    } else {
                        buttonOverlay.getLayoutParams().width = 0;
                        reviewAnimation.cancel();
                    }
                    // A change to the LayoutParams width takes effect only after a layout pass is
                    // requested.
                    buttonOverlay.requestLayout();
                }
            });

            reviewAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Reaching the end with the finger still down arms submission: the text asks
                    // for release, and isAnimating is cleared so the next ACTION_UP takes the
                    // submit branch.
                    if (isAnimating) {
                        Log.e(TAG, "onAnimationEnd: taskAccepted true");
                        saveButtonText.setText(R.string.release_to_submit);
                        infoReviewed = true;
                    } else {
                        Log.e(TAG, "onAnimationEnd: action_up before animation filled");
                        infoReviewed = false;
                    }
                    isAnimating = false;
                }
            });

            // getAction is used without masking, so pointer actions that carry a pointer index
            // fall into default and reset the button.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.e(TAG, "onTouch: ACTION DOWN");
                    buttonOverlay.setVisibility(View.VISIBLE);
                    isAnimating = true;
                    reviewAnimation.start();
                    // Returning here skips the vertical bounds check below for the down event.
                    return false;
                case MotionEvent.ACTION_UP:
                    // Two releases within 40 ms are treated as a quick tap and answered with a
                    // hint dialog. For example, releases at uptime 5000 and 5030 differ by 30 and
                    // show it, while the first release compares against 0 and does not.
                    if (SystemClock.uptimeMillis() - time < 40) {
                        DialogUtils.showDialog(mContext, "Hey there!", "Press and hold the Looks Good button to submit your information.");
                    }
                    time = SystemClock.uptimeMillis();

                    // Still animating means the finger came up before the one-second fill
                    // finished. Clearing isAnimating makes the update listener collapse and cancel
                    // the animation.
                    if (isAnimating) {
                        isAnimating = false;
                        infoReviewed = false;
                        break;
                    } else if (!isAnimating && infoReviewed) {
                        startLoading(null);
                        Call<Driver> driverInformationCall = ApiSingleton.getInstance().updateDriverInfo(driver);
                        driverInformationCall.enqueue(new Callback<Driver>() {
                            @Override
                            public void onResponse(Call<Driver> call, Response<Driver> response) {
                                // A 200 on the update is followed by a fresh driver fetch, whose
                                // status and type decide where to go next.
                                if (response.code() == 200) {
                                    final Call<Driver> statusCall = ApiSingleton.getInstance().getDriverInfoCall();
                                    statusCall.enqueue(new Callback<Driver>() {
                                        @Override
                                        public void onResponse(Call<Driver> call, Response<Driver> response) {
                                            if (response.code() == 200) {
                                                Driver d = response.body();
                                                int status = d.getStatus();
                                                int type = d.getType();
                                                // Status 2 with type 0 goes straight to the task
                                                // screen, and any other type first needs a valid
                                                // bank setup. Any status other than 2 is passed to
                                                // handleDriverStatusResponse.
                                                if (status == 2) {
                                                    if (type == 0) {
                                                        Intent intent = new Intent(ReviewInformationActivity.this, TaskActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent);
                                                        finish();
                                                    } else {
                                                        Call<BankInfoClass> bankInfoClassCall = ApiSingleton.getInstance().checkDriverBankValidity();
                                                        bankInfoClassCall.enqueue(new Callback<BankInfoClass>() {
                                                            @Override
                                                            public void onResponse(Call<BankInfoClass> call, Response<BankInfoClass> response) {
                                                                DialogUtils.responseDone();
                                                                if (response.code() == 200) {
                                                                    // When the bank is not set up, the driver is routed
                                                                    // as status 5, the same screen a server status of 5
                                                                    // leads to.
                                                                    if (response.body().isSetup()) {
                                                                        Intent intent = new Intent(ReviewInformationActivity.this, TaskActivity.class);
                                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                        startActivity(intent);
                                                                        finish();
                                                                    } else {
                                                                        handleDriverStatusResponse(5);
                                                                    }
                                                                } else if (response.code() == 401) {
                                                                    DialogUtils.showDialog(mContext,
                                                                            getResources().getString(R.string.error_updating_title),
                                                                            getResources().getString(R.string.error_updating_driver_info));
                                                                } else {
                                                                    DialogUtils.showDialog(mContext,
                                                                            getResources().getString(R.string.error_updating_title),
                                                                            getResources().getString(R.string.error_updating_driver_info));
                                                                }

                                                            }

                                                            @Override
                                                            public void onFailure(Call<BankInfoClass> call, Throwable t) {
                                                                Log.e(TAG, "onFailure: failed: " + t);
                                                                DialogUtils.responseDone();
                                                                DialogUtils.showDialog(mContext,
                                                                        getResources().getString(R.string.error_updating_title),
                                                                        getResources().getString(R.string.error_updating_driver_info));
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    handleDriverStatusResponse(status);
                                                }
                                            } else {
                                                DialogUtils.responseDone();
                                                DialogUtils.showDialog(mContext,
                                                        getResources().getString(R.string.error_updating_title),
                                                        getResources().getString(R.string.error_updating_driver_info));
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Driver> call, Throwable t) {
                                            DialogUtils.responseDone();
                                            DialogUtils.showDialog(mContext,
                                                    getResources().getString(R.string.error_updating_title),
                                                    getResources().getString(R.string.error_updating_driver_info));
                                        }
                                    });
                                } else if (response.code() == 250) {

                                    DialogUtils.responseDone();
                                    DialogUtils.showErrorDialog(mContext, response.body().getError().getReason());

                                    buttonOverlay.setVisibility(View.INVISIBLE);
                                    saveButtonText.setText(R.string.looks_good);
                                    isAnimating = false;
                                    infoReviewed = false;
                                } else {
                                    DialogUtils.responseDone();
                                    DialogUtils.showDialog(mContext,
                                            getResources().getString(R.string.error_updating_title),
                                            getResources().getString(R.string.error_updating_driver_info));
                                }

                            }

                            @Override
                            public void onFailure(Call<Driver> call, Throwable t) {
                                DialogUtils.responseDone();
                                DialogUtils.showDialog(mContext,
                                        getResources().getString(R.string.error_updating_title),
                                        getResources().getString(R.string.error_updating_driver_info));

                            }
                        });
                        // Cleared as soon as the request is enqueued, before any response arrives,
                        // so another release cannot resend without a new full hold.
                        isAnimating = false;
                        infoReviewed = false;
                    }
                    break;

                // Moves fall through to the vertical bounds check below.
                case MotionEvent.ACTION_MOVE:
                    break;
                // Any other action hides the overlay and disarms the button without running the
                // bounds check.
                default:
                    buttonOverlay.setVisibility(View.INVISIBLE);
                    isAnimating = false;
                    infoReviewed = false;
                    return false;
            }
            // Cancel the press when the finger leaves the button vertically
            float currentY = event.getY();
            // Runs only after ACTION_MOVE and ACTION_UP. The event Y is in the container's
            // coordinates and is compared with the overlay's top and bottom within its parent.
            if (currentY < buttonOverlay.getTop() || currentY > buttonOverlay.getBottom()) {
                saveButtonText.setText(R.string.looks_good);
                buttonOverlay.setVisibility(View.INVISIBLE);
                isAnimating = false;
                infoReviewed = false;
            }
            return false;
        }
    };

    /**
     * Back never leaves the screen directly; it offers logout instead.
     */
    @Override
    public void onBackPressed() {
        showLogoutDialogue();
    }

    /**
     * Only the call-permission request is handled. A denial, or an empty result from a cancelled
     * request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // CALL_PERMISSION_REQUEST_CODE is the request code used by
            // checkCallPermissionsAndGenerateCall. A grant places
            // the call that was asked for.
            case Constants.CALL_PERMISSION_REQUEST_CODE: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utility.initCall(this);
                }
            }
        }
    }


    /**
     * Posting to a main-looper Handler shows the dialog on the UI thread after the current event
     * has finished.
     */
    private void showHelpDialog() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AlertDialog helpDialog = new AlertDialog.Builder(ReviewInformationActivity.this, R.style.AlertDialog)
                        .setTitle("Help")
                        .setMessage("Having trouble with the app? Don't worry, we got you!")
                        .setPositiveButton("Email", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The subject and body are URI-encoded so spaces and punctuation
                                // survive in the mailto query.
                                String mailto = "mailto:help@helpdesk.example?" +
                                        "subject=" + Uri.encode("Driver help needed") +
                                        "&body=" + Uri.encode("I need help with the following: ");

                                // ACTION_SENDTO with a mailto URI targets email apps only. When
                                // none is installed, startActivity throws
                                // ActivityNotFoundException, which is caught below to show a
                                // toast.
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                emailIntent.setData(Uri.parse(mailto));

                                try {
                                    startActivity(emailIntent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(Copia_Drive_Android.getAppContext(), "No email apps found", Toast.LENGTH_SHORT).show();
                                }


                            }
                        }).setNegativeButton("Call", new DialogInterface.OnClickListener() {
                            // The Call button opens a second confirmation instead of dialing
                            // directly.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showCallDialog();
                            }
                        }).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                helpDialog.show();
            }
        });

    }

    /**
     * Confirms before dialing. The dialog is made non-cancelable right after show, so back and
     * outside taps do not dismiss it, leaving only its two buttons.
     */
    private void showCallDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AlertDialog callDialog = new AlertDialog.Builder(ReviewInformationActivity.this)
                        .setTitle("Need help?")
                        .setMessage("You are about to place a call to Acme Delivery.")
                        .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                checkCallPermissionsAndGenerateCall();

                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                callDialog.show();
                callDialog.setCancelable(false);
            }
        });

    }

    /**
     * Dials at once when CALL_PHONE is held. Otherwise it asks for the permission, and the outcome
     * arrives in onRequestPermissionsResult under CALL_PERMISSION_REQUEST_CODE.
     */
    private void checkCallPermissionsAndGenerateCall() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            Utility.initCall(this);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, Constants.CALL_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Opens the login screen without finishing this one.
     */
    private void returnToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Shows DialogUtils' wait dialog, defaulting to "Working..." when no message is given. The
     * response paths call DialogUtils.responseDone after it has been shown.
     */
    private void startLoading(String message) {
        if (message == null)
            message = "Working...";
        DialogUtils.showWaitProgressDialog(this, message, true);
    }


    /**
     * Logout is asynchronous: OK starts logUserOut and a "Logging Out" wait dialog, and the screen
     * changes only when getMessage receives user_logged_out. Cancel has a null listener, so the
     * button just dismisses the dialog.
     */
    private void showLogoutDialogue() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReviewInformationActivity.this, R.style.YourAlertDialogTheme);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ApiSingleton.getInstance().logUserOut();
                startLoading("Logging Out");
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.setMessage("The progress you\u2019ve made will be saved. You can return at any time to finish registering as a Food Hero.\n");
        AlertDialog dialog = builder.create();
        dialog.setTitle("Logout");
        dialog.show();
    }
    /**
     * Routes on a server status. 0 reopens registration, and 1, 3, 4 and 5 open
     * DriverStatusActivity with the status as an extra. 2 starts telemetry and opens the task
     * screen when permissions were all granted at creation, or the permissions screen otherwise.
     * Any other value leaves the driver on this screen.
     */
    private void handleDriverStatusResponse(int driverStatus) {
        // The driver is routed on: the submit's wait dialog is done.
        DialogUtils.responseDone();
        switch (driverStatus) {
            case 0:
                Intent registerIntent = new Intent(this, RegisterActivity.class);
                registerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(registerIntent);
                break;

            case 1:
            case 3:
            case 4:
            case 5:
                Intent statusIntent = new Intent(this, DriverStatusActivity.class);
                statusIntent.putExtra("status", driverStatus);
                statusIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(statusIntent);
                break;
            case 2:

                if (allPermissionsGranted) {
                    // Telemetry is started only on this route, before TaskActivity opens.
                    TelemetrySingleton single = TelemetrySingleton.getInstance();
                    single.start();

                    Intent intent = new Intent(this, TaskActivity.class);
                    startActivity(intent);
                    Log.e(TAG, "onCreate: All permissions enabled!");
                } else {
                    Intent intent = new Intent(this, AllowPermissionsActivity.class);
                    startActivity(intent);
                    Log.e(TAG, "onCreate: not all permissions enabled");
                }
                break;
            default:
                break;
        }
    }


    /**
     * Bus handler that acts only on "user_logged_out" and ignores other messages. It closes the
     * wait dialog, opens login and finishes this activity, so back does not return here.
     */
    @Subscribe
    public void getMessage(ResponseEvent.InternalMessage message) {
        if (message.getMessage().equals("user_logged_out")) {
            DialogUtils.responseDone();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }


}
