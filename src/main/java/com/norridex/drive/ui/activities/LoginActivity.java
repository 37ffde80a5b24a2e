package com.norridex.drive.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.norridex.drive.R;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.Driver;
import com.norridex.drive.ui.fragments.AccessCodeFragment;
import com.norridex.drive.ui.fragments.MobileInputFragment;
import com.norridex.drive.utils.Constants;
import com.norridex.drive.utils.GlobalBus;
import com.norridex.drive.utils.OttoUtils.ResponseEvent;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.otto.Subscribe;

/**
 * Login screen: MobileInputFragment (step 0) takes the phone number, AccessCodeFragment (step 1)
 * the code texted to it. The fragments reach the FAB, the back button and the values they take
 * through static members, so the step is static too and outlives the activity; setFab(0) resets
 * it.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private static final int PHONE_STEP = 0;
    private static final int CODE_STEP = 1;

    /**
     * The step shown: 0 phone number, 1 access code.
     */
    private static int mFabCount = PHONE_STEP;
    /**
     * These stay set to the views of the last LoginActivity created. The null checks below only
     * cover calls made before the first onCreate.
     */
    private static FloatingActionButton mFab;
    private static ImageButton mBackButton;
    private static String mDriverPhoneNumber;
    private static String mUserGivenAccessCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Set before the fragments run, as they reach these through the static accessors.
        mFab = (FloatingActionButton) findViewById(R.id.login_fab);
        mBackButton = (ImageButton) findViewById(R.id.login_back_button);

        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The step decides the request: step 1 logs in with the phone and the code, and
                // any other step asks for a code for the phone.
                if (mFabCount == CODE_STEP) {
                    Driver driver = new Driver(mDriverPhoneNumber);
                    driver.setAccessCode(mUserGivenAccessCode);
                    ApiSingleton.getInstance().logUserIn(driver);
                } else {
                    ApiSingleton.getInstance().requestAccessCode(new Driver(mDriverPhoneNumber));
                }
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always shows a fresh phone step, even when the phone step is already shown.
                showStep(PHONE_STEP);
            }
        });

        // On re-creation the support manager restores the fragment itself.
        if (savedInstanceState == null) {
            // After a logout (setFab(0)) this is the phone step; otherwise it is the step the last
            // instance left.
            showStep(mFabCount);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so an answer that arrives while the screen is stopped is
        // not delivered here.
        GlobalBus.getBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // System back on the code step goes to the phone step instead of leaving the screen.
        if (mFabCount == CODE_STEP) {
            showStep(PHONE_STEP);
        } else {
            super.onBackPressed();
        }
    }

    private void showStep(int step) {
        // Set before the transaction, so the next FAB click already acts for the new step.
        mFabCount = step;
        Fragment fragment = step == CODE_STEP ? new AccessCodeFragment() : new MobileInputFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.login_content_frame, fragment).commit();
    }

    /**
     * The answers of ApiSingleton.requestAccessCode and logUserIn. "try_mobile_again" and
     * "login_not_successful" leave the step as it is (ApiSingleton shows a Toast); other messages
     * are for other screens.
     */
    @Subscribe
    public void getOttoMessage(ResponseEvent.InternalMessage message) {
        String msg = message.getMessage();
        Log.d(TAG, "getOttoMessage: " + msg);
        if ("true".equals(msg)) {
            // The resend button on step 1 gets this answer too.
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.login_content_frame);
            // Only a move from the phone step replaces the fragment. A resend leaves the code
            // fragment that is shown in place.
            if (!(shown instanceof AccessCodeFragment)) {
                showStep(CODE_STEP);
            }
        } else if ("login_successful".equals(msg)) {
            // Reset so that the next LoginActivity starts on the phone number.
            mFabCount = PHONE_STEP;
            ApiSingleton.getInstance().sendFCMToken(FirebaseInstanceId.getInstance().getToken());
            // Back to the TaskActivity waiting below, if there is one, which routes the driver.
            Intent intent = new Intent(this, TaskActivity.class);
            // CLEAR_TOP finishes the activities above an existing TaskActivity, and SINGLE_TOP
            // hands it this intent in onNewIntent rather than re-creating it. If none is below, a
            // new one starts.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    public static void enableFab() {
        if (mFab != null) {
            mFab.setEnabled(true);
            mFab.setAlpha(Constants.FAB_ENABLED);
        }
    }

    public static void disableFab() {
        if (mFab != null) {
            mFab.setEnabled(false);
            mFab.setAlpha(Constants.FAB_DISABLED);
        }
    }

    public static ImageButton getmBackButton() {
        return mBackButton;
    }

    /**
     * The phone number as typed, e.g. "(555) 123-4567".
     */
    public static void setDriverPhoneNumber(String driverPhoneNumber) {
        mDriverPhoneNumber = driverPhoneNumber;
    }

    public static void setUserGivenAccessCode(String userGivenAccessCode) {
        mUserGivenAccessCode = userGivenAccessCode;
    }

    /**
     * Sets the step the next LoginActivity shows: 0, the phone number, after a logout.
     */
    public static void setFab(int fabCount) {
        mFabCount = fabCount;
    }
}
