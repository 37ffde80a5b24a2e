/*
 * Runs a step-by-step capture screen that shows one fragment at a time in picture_content_frame:
 * license, registration, insurance, then email verification. The static step index fabCount picks
 * the fragment through swapFragments. On a fresh launch onCreate adds the license step, and when
 * the intent extra launchingIntent is review it switches the toolbar to a review layout driven by
 * nextButtonOnClickListener. In that layout an instance counter moves in step with fabCount from 0
 * to 2 and decides which of Back, Exit, Next and Update are visible. Static flags let other
 * classes report a changed picture and read the review state, and onResume sends the user to
 * AllowPermissionsActivity whenever permissions are missing.
 */
package com.norridex.drive.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.norridex.drive.R;
import com.norridex.drive.ui.fragments.EmailVerificationFragment;
import com.norridex.drive.ui.fragments.TakeInsurancePictureFragment;
import com.norridex.drive.ui.fragments.TakeLicensePictureFragment;
import com.norridex.drive.ui.fragments.TakeRegistrationPictureFragment;
import com.norridex.drive.utils.DialogUtils;

public class TakePictureActivity extends AppCompatActivity {

    /**
     * Holds this activity so the help dialog's Call handler can pass it as the Context to
     * DialogUtils.
     */
    private final Context mContext = this;
    /**
     * Position in the review flow for this instance: 0 on license, 1 on registration, 2 on
     * insurance, where Next is hidden and Update shown. It is an instance field, so every new
     * activity starts at 0.
     */
    private int countForShowingToolbarIcons = 0;
    private static final String TAG = TakePictureActivity.class.getSimpleName();
    private Fragment mFragment2;
    private FloatingActionButton mFab;
    /**
     * Static so other classes can set it through setWasPictureChanged without a reference to this
     * activity. It decides whether Update is restyled and whether tapping Update opens the review
     * screen.
     */
    private static boolean wasPictureChanged = false;
    /**
     * Public and static so other classes can read whether the review flow is active. onCreate
     * sets it from the launching intent.
     */
    public static boolean mInReviewMode = false;
    /**
     * Index of the current step used by swapFragments. It is static, so it outlives a recreate;
     * each new launch resets it.
     */
    private static int fabCount = 0;
    private FragmentTransaction mFragmentTransaction;
    private FragmentManager mFragmentManager;
    private ImageButton mNextButton;
    private ImageButton mExitButton;
    private ImageButton mBackButton;
    private Button mUpdateButton;
    private View mRootView;


    /**
     * Updates the one shared flag, which is read when the review flow reaches step 2 and again
     * when Update is tapped.
     */
    public static void setWasPictureChanged(boolean wasPictureChanged) {
        TakePictureActivity.wasPictureChanged = wasPictureChanged;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_picture);

        // Both statics survive from any earlier instance, so they are cleared here; mInReviewMode
        // becomes true again only when the intent asks for review.
        wasPictureChanged = false;
        mInReviewMode = false;

        mRootView = findViewById(R.id.content_frame);

        mUpdateButton = (Button) findViewById(R.id.update_button);
        // Update starts hidden in every mode; only the second Next in review mode shows it.
        mUpdateButton.setVisibility(View.GONE);

        mNextButton = (ImageButton) findViewById(R.id.next_button);

        mExitButton = (ImageButton) findViewById(R.id.exit_button);
        mExitButton.setVisibility(View.GONE);

        mBackButton = (ImageButton) findViewById(R.id.login_back_button);

        final ImageButton mHelpBtn = (ImageButton) findViewById(R.id.help_button);
        mFab = (FloatingActionButton) findViewById(R.id.picture_activity_fab);
        mFab.bringToFront();

        // getStringExtra returns null when the extra is absent, so the null check must come before
        // equals or the call would throw.
        if (getIntent().getStringExtra("launchingIntent") != null) {
            if (getIntent().getStringExtra("launchingIntent").equals("review")) {
                fabCount = 0;
                mInReviewMode = true;

                mFab.setVisibility(View.GONE);
                mHelpBtn.setVisibility(View.GONE);

                mBackButton.setVisibility(View.GONE);
                // On a newly created instance the counter is still 0, so this condition holds and
                // Update stays hidden.
                if (countForShowingToolbarIcons == 0 || countForShowingToolbarIcons == 1)
                    mUpdateButton.setVisibility(View.GONE);

                mExitButton.setVisibility(View.VISIBLE);

                // In review mode Exit stands in for Back on the first step and opens
                // ReviewInformationActivity; this activity is not finished.
                mExitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TakePictureActivity.this, ReviewInformationActivity.class);
                        startActivity(intent);
                    }
                });
                mNextButton.setVisibility(View.VISIBLE);
                // This class attaches a Next listener only in review mode.
                mNextButton.setOnClickListener(nextButtonOnClickListener);
            }
        }

        mFragmentManager = getSupportFragmentManager();

        // On a recreate the fragment manager restores the existing fragment, so adding another
        // would stack a duplicate.
        if (findViewById(R.id.picture_content_frame) != null && savedInstanceState == null) {
            // Create a new Fragment to be placed in the activity layout
            Fragment mFragment1 = new TakeLicensePictureFragment();
            // Resets any step index left by an earlier instance so it matches the license fragment
            // added here.
            fabCount = 0;

            mFragmentTransaction = mFragmentManager.beginTransaction();

            mFragmentTransaction.add(R.id.picture_content_frame, mFragment1
            ).commit();

        }

        // Outside review mode Back steps fabCount down; on the first step it does nothing.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In review mode this listener is in place only until the first Next, which
                // installs one that also moves countForShowingToolbarIcons.
                if (fabCount > 0) {
                    fabCount--;
                    swapFragments();
                }
            }
        });
        mHelpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume:  called");
        // Checked on every resume, not only at creation, so permissions lost while the activity
        // was in the background still send the user to AllowPermissionsActivity.
        boolean allPermsOk = AllowPermissionsActivity.permissionsGranted();
        if (!allPermsOk){
            Intent intent = new Intent(this,com.norridex.drive.ui.activities.AllowPermissionsActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Lets other classes reach the floating button; swapFragments hides it at the email
     * verification step.
     */
    public FloatingActionButton getFab() {
        return mFab;
    }

    /**
     * Replacing the button changes which one getFab returns and which one swapFragments hides at
     * the last step.
     */
    public void setFab(FloatingActionButton mFab) {
        this.mFab = mFab;
    }


    /**
     * Builds a new fragment for fabCount (0 license, 1 registration, 2 insurance, 3 email
     * verification) and replaces whatever fills picture_content_frame, so steps never stack. Each
     * call creates a fresh instance, and no back stack entry is added, so the system Back key does
     * not step back through fragments.
     */
    private void swapFragments() {
        switch (fabCount) {
            case 0:
                mFragment2 = new TakeLicensePictureFragment();
                break;
            case 1:
                mFragment2 = new TakeRegistrationPictureFragment();
                break;
            case 2:
                mFragment2 = new TakeInsurancePictureFragment();
                break;
            case 3:
                mFragment2 = new EmailVerificationFragment();
                mFab.setVisibility(View.GONE);
                break;
        }
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.picture_content_frame, mFragment2).commit();
    }

    /**
     * Advances the review flow by one step per tap and installs a Back listener that undoes one
     * step. Example: at counter 2 and fabCount 2 (insurance), Back gives 1 and 1 (registration),
     * hides Update and shows Next; a second Back gives 0 and 0 (license), hides Back and restores
     * Exit.
     */
    private View.OnClickListener nextButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // First tap moves both indices from 0 to 1, showing registration, and Back takes the
            // place of Exit.
            if (countForShowingToolbarIcons == 0) {
                countForShowingToolbarIcons++;
                fabCount++;
                swapFragments();

                mExitButton.setVisibility(View.GONE);

                mBackButton.setVisibility(View.VISIBLE);
                // Replaces the onCreate listener so Back also lowers countForShowingToolbarIcons
                // and restores Exit when it reaches 0.
                mBackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        countForShowingToolbarIcons--;
                        fabCount--;
                        swapFragments();

                        if (countForShowingToolbarIcons == 0) {
                            mBackButton.setVisibility(View.GONE);
                            mExitButton.setVisibility(View.VISIBLE);
                            // Exit's listener is set again, with the same target as in onCreate.
                            mExitButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(TakePictureActivity.this, ReviewInformationActivity.class);
                                    startActivity(intent);
                                }
                            });
                        }
                        // hide the update button
                        // activate the next button
                        mUpdateButton.setVisibility(View.GONE);
                        mNextButton.setVisibility(View.VISIBLE);
                    }
                });
            } else if (countForShowingToolbarIcons == 1) {
                // Second tap moves both indices from 1 to 2, showing insurance. Next hides itself
                // below, so it cannot be tapped again until Back shows it.
                countForShowingToolbarIcons++;
                fabCount++;
                swapFragments();

                mBackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        countForShowingToolbarIcons--;
                        fabCount--;
                        swapFragments();

                        if (countForShowingToolbarIcons == 0) {
                            mBackButton.setVisibility(View.GONE);
                            mExitButton.setVisibility(View.VISIBLE);
                            mExitButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(TakePictureActivity.this, ReviewInformationActivity.class);
                                    startActivity(intent);
                                }
                            });
                        }
                        // hide the update button
                        // activate the next button
                        mUpdateButton.setVisibility(View.GONE);
                        mNextButton.setVisibility(View.VISIBLE);
                    }
                });
                // To deactivate the next button
                mNextButton.setVisibility(View.GONE);

                //To activate the update button
                mUpdateButton.setVisibility(View.VISIBLE);


                // if a picture was actually changed, restyle the update button
                if (TakePictureActivity.wasPictureChanged) {
                    // The flag is checked only once, when step 2 is reached; a change reported
                    // later does not restyle the button until the user leaves step 2 and taps Next
                    // again.
                    mUpdateButton.setBackgroundColor(mUpdateButton.getContext().getResources().getColor(R.color.white));
                    mUpdateButton.setTextColor(mUpdateButton.getContext().getResources().getColor(R.color.teal));
                }

                // The flag is read at tap time, so a change reported after step 2 was reached
                // still opens the review screen; without a change the tap does nothing.
                mUpdateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // if a picture was replaced, take the user
                        // to the review page again
                        if (TakePictureActivity.wasPictureChanged) {
                            Intent intent = new Intent(TakePictureActivity.this, ReviewInformationActivity.class);
                            startActivity(intent);

                        }
                    }
                });
            }
        }
    };

    /**
     * Exposes the Update button to other classes; the review flow here also sets its visibility,
     * listener and colors as the steps change.
     */
    public Button getUpdateButton() {
        return mUpdateButton;
    }

    private void showHelpDialog() {

        // Posting to the main looper means the dialog is built and shown on the main thread, after
        // the current click handling returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {

                AlertDialog helpDialog;
                helpDialog = new AlertDialog.Builder(TakePictureActivity.this,R.style.AlertDialog)
                        .setTitle("Help")
                        .setMessage("Having trouble with the app? Don't worry, we got you!")
                        .setPositiveButton("Email", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Email does nothing here beyond closing the dialog.
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Call", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // mRootView is the content_frame view found in onCreate, passed
                                // with the activity as the context.
                                DialogUtils.checkCallPermissionsAndGenerateCall(mContext,mRootView);
                            }
                        })
                        .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog.
                                dialog.dismiss();
                            }
                        })
                        .create();
                helpDialog.show();
            }
        });

    }
}
