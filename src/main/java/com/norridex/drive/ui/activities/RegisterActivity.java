package com.norridex.drive.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.norridex.drive.R;
import com.norridex.drive.ui.fragments.EmailVerificationFragment;
import com.norridex.drive.ui.fragments.RegisterAddressFragment;
import com.norridex.drive.ui.fragments.RegisterBankFragment;
import com.norridex.drive.ui.fragments.RegisterDriverInfoFragment;
import com.norridex.drive.ui.fragments.RegisterUserFragment;
import com.norridex.drive.ui.fragments.SocialSecurityFragment;
import com.norridex.drive.ui.fragments.TakeInsurancePictureFragment;
import com.norridex.drive.ui.fragments.TakeLicensePictureFragment;
import com.norridex.drive.ui.fragments.TakeRegistrationPictureFragment;

/**
 * Registration wizard. The FAB moves to the next step and the back button to the one before; the
 * step is the static mFabCount: 0 name, 1 address, 2 licence and vehicle, 3 licence photo,
 * 4 registration photo, 5 insurance photo, 6 email, 7 DisclosureActivity, 8 social security
 * number, 10 bank details. The extra "fragmentNumber" picks the first step (1 name, 2 address,
 * 3 licence and vehicle, 4 email, 5 social security number, 10 bank); "launchingIntent"="review"
 * shows that step alone, with the Update button in place of the FAB.
 */
public class RegisterActivity extends AppCompatActivity {

    private static final String TAG = RegisterActivity.class.getSimpleName();
    private static final int USER = 0;
    private static final int ADDRESS = 1;
    private static final int DRIVER_INFO = 2;
    private static final int LICENSE_PICTURE = 3;
    private static final int REGISTRATION_PICTURE = 4;
    private static final int INSURANCE_PICTURE = 5;
    private static final int EMAIL = 6;
    private static final int DISCLOSURES = 7;
    private static final int SOCIAL_SECURITY = 8;
    private static final int BANK = 10;

    /**
     * The current step. DisclosureActivity, DisclosureListFragment and SocialSecurityFragment step
     * it down when they go back; onResume sets it to the step this instance shows.
     */
    public static int mFabCount = USER;
    /**
     * Static and set by every onCreate, so the steps read the mode of the instance created last.
     */
    public static boolean mInReviewMode = false;
    /**
     * Set by the steps in review mode when an edit is complete; onCreate resets it.
     */
    private static boolean wasSomethingChanged = false;

    /**
     * Views are looked up in onCreate only: TakeInsurancePictureFragment calls getFab() on an
     * instance made with new, which must give null rather than throw.
     */
    private FloatingActionButton mFab;
    private ImageButton mBackButton;
    private Button mUpdateButton;
    /**
     * The step this instance shows. Unlike mFabCount, no other class changes it.
     */
    private int mStep;

    public static void setWasSomethingChanged(boolean wasSomethingChanged) {
        RegisterActivity.wasSomethingChanged = wasSomethingChanged;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Reset for each instance, so an edit made on an earlier review screen does not make this
        // one's Update act.
        wasSomethingChanged = false;
        mFab = (FloatingActionButton) findViewById(R.id.register_fab);
        mBackButton = (ImageButton) findViewById(R.id.login_back_button);
        mUpdateButton = (Button) findViewById(R.id.update_button);

        // Any other or missing value runs the wizard.
        mInReviewMode = "review".equals(getIntent().getStringExtra("launchingIntent"));
        if (mInReviewMode) {
            mFab.setVisibility(View.GONE);
            mBackButton.setVisibility(View.GONE);
            mUpdateButton.setVisibility(View.VISIBLE);
            // Update acts only once a step has reported a complete edit; until then a click does
            // nothing.
            mUpdateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new review screen, as it reads the saved answers when it is created.
                    if (wasSomethingChanged) {
                        startActivity(new Intent(RegisterActivity.this, ReviewInformationActivity.class));
                        finish();
                    }
                }
            });
        } else {
            // The picture steps read TakePictureActivity's flag, which only that activity sets.
            TakePictureActivity.mInReviewMode = false;
            // Set before any step is shown: the social security and bank steps put their own.
            mFab.setOnClickListener(nextClickListener);
            mBackButton.setOnClickListener(backClickListener);
        }

        // On re-creation the support manager restores the step's fragment itself.
        if (savedInstanceState != null) {
            // Takes the step from the static mFabCount, which outlives the re-created instance,
            // while mStep does not.
            mStep = mFabCount;
            return;
        }
        // A missing extra starts at the name step, and so does any value not listed, e.g. 6.
        showStep(firstStep(getIntent().getIntExtra("fragmentNumber", 1)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also undoes the 7 that the FAB set before DisclosureActivity started: back from it,
        // mFabCount is 6 again, email.
        mFabCount = mStep;
    }

    /**
     * Maps the extra's numbers to the step constants: 2 becomes 1 (address), 4 becomes 6 (email),
     * 5 becomes 8 (social security), and 10 stays 10.
     */
    private static int firstStep(int fragmentNumber) {
        switch (fragmentNumber) {
            case 2:
                return ADDRESS;
            case 3:
                return DRIVER_INFO;
            case 4:
                return EMAIL;
            case 5:
                return SOCIAL_SECURITY;
            case 10:
                return BANK;
            default:
                return USER;
        }
    }

    private void showStep(int step) {
        Fragment fragment;
        switch (step) {
            case ADDRESS:
                fragment = new RegisterAddressFragment();
                break;
            case DRIVER_INFO:
                fragment = new RegisterDriverInfoFragment();
                break;
            case LICENSE_PICTURE:
                fragment = new TakeLicensePictureFragment();
                break;
            case REGISTRATION_PICTURE:
                fragment = new TakeRegistrationPictureFragment();
                break;
            case INSURANCE_PICTURE:
                fragment = new TakeInsurancePictureFragment();
                break;
            case EMAIL:
                fragment = new EmailVerificationFragment();
                break;
            case SOCIAL_SECURITY:
                fragment = new SocialSecurityFragment();
                break;
            case BANK:
                fragment = new RegisterBankFragment();
                break;
            default:
                fragment = new RegisterUserFragment();
                break;
        }
        Log.d(TAG, "showStep: " + step);
        // Both are set before the commit, so a FAB click right after already counts from the new
        // step.
        mStep = step;
        mFabCount = step;
        // In review mode the back button stays hidden for every step.
        if (!mInReviewMode) {
            // The social security step shows the button itself and gives it its own action.
            mBackButton.setVisibility(step > USER && step <= EMAIL ? View.VISIBLE : View.GONE);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.register_content_frame, fragment).commit();
    }

    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Next is always the following number, e.g. from 2 to the licence photo, 3.
            mFabCount = mStep + 1;
            if (mFabCount == DISCLOSURES) {
                // This step stays on email under the disclosures, which come back to it on back.
                startActivity(new Intent(RegisterActivity.this, DisclosureActivity.class));
            } else {
                showStep(mFabCount);
            }
        }
    };

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only steps 1 to 6 go back, e.g. address (1) to name (0). The button is hidden on the
            // other steps anyway.
            if (mStep > USER && mStep <= EMAIL) {
                showStep(mStep - 1);
            }
        }
    };

    public FloatingActionButton getFab() {
        return mFab;
    }

    public ImageButton getmBackButton() {
        return mBackButton;
    }

    public Button getUpdateButton() {
        return mUpdateButton;
    }
}
