/*
 * Drives the drop-off checklist screen for one task: checking out an amount of food, taking
 * photos, capturing a signature, then choosing success or failure and confirming with a
 * press-and-hold button. Progress lives in a SharedPreferences file named after the task id, plus
 * a second file of photo URLs; the other screens this fragment opens write to the same task file.
 * syncData re-reads that file into the boolean flags and recolors the boxes, and it runs on view
 * creation, on resume, on pull-to-refresh and after choosing success. When the hold completes, the
 * task is sent to ApiSingleton as failed or completed, and the bus reply in getMessage navigates
 * away and clears the task's preferences.
 */
package com.norridex.drive.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.Task;
import com.norridex.drive.api.TaskCompleteModel;
import com.norridex.drive.ui.activities.SignatureCaptureActivity;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.utils.DialogUtils;
import com.norridex.drive.utils.GlobalBus;
import com.norridex.drive.utils.OttoUtils.ResponseEvent;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DropOffFoodFragmentNonPayload extends Fragment {

    private static final String TAG = DropOffFoodFragmentNonPayload.class.getSimpleName();

    /**
     * Names the per-task preferences file, the photo-URL file (with a "_photos" suffix) and the
     * task in the fail and complete API calls.
     */
    private String thisTaskId;
    private String customer_name;
    /**
     * Only passed along unchanged to the next fragment in swapFragments.
     */
    private int status;
    private int minPhotos;
    /**
     * Read from the "est_weight" argument; shown as the denominator of the checked-out label and
     * stored as "max_drop_off_amount" before the check-out screen opens.
     */
    private int amountToBeDroppedOff;
    /**
     * Only ever set to true, in setCheckOutBoxBackground, when a positive drop-off weight is
     * stored; nothing here resets it.
     */
    private boolean allFoodCheckedOut = false;
    private boolean picsTaken = false;
    private boolean gotSignature = false;
    /**
     * Becomes true only when the hold animation runs to its end while the finger is still down;
     * ACTION_UP submits the task only while this is true.
     */
    private boolean foodDroppedOff;
    /**
     * The per-task file holding flags such as task_failed, got_signature, num_pics_taken,
     * drop_off_weight, drop_off_notes and signature_url; all of them are wiped on task_completed
     * or task_failed.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Every value in this file is sent as one photo URL when the task completes; its keys are only
     * logged.
     */
    private SharedPreferences urlPrefs;
    private boolean taskFailed = false;
    private ImageView imDoneButton;
    private ImageButton backButton;
    private ImageView signatureBox;
    private TextView startButtonText;
    /**
     * True from ACTION_DOWN until the hold animation ends, is cancelled, or the finger leaves or
     * lifts; the update listener uses it to decide whether to keep filling or to reset.
     */
    private boolean isAnimating;
    private ImageView buttonOverlay;
    private Uri mImageCaptureUri;
    private RelativeLayout taskItemContainer;
    /**
     * Matched in onActivityResult, where a barcode result is only logged.
     */
    private static final int BARCODE_READER_REQUEST_CODE = 3;
    private TextView bellLabel;
    private ImageView checkoutFoodBox;
    private ImageView checkOutTakePicBox;
    private TextView photoLabel;
    private ImageView successImage;
    private ImageView failImage;
    /**
     * Set by each click handler just before swapFragments, which reads it as the fragment to show.
     */
    private Fragment mFragment;
    SwipeRefreshLayout mSwipeRefreshLayout;
    View v;

    ScrollView scrollView;
    /** Added to the window's tree observer on the first touch, removed when the view goes. */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, prefs, urlPrefs and editor stay null, and the later methods that use
        // them would fail.
        Bundle bundle = getArguments();
        if (bundle != null) {
            thisTaskId = bundle.getString("taskId", null);
            status = bundle.getInt("status", 0);
            minPhotos = bundle.getInt("minPhotos", 0);
            customer_name = bundle.getString("customer_name");
            amountToBeDroppedOff = bundle.getInt("est_weight");

            Log.e(TAG, "onCreate: amountToBeDroppedOff: " + amountToBeDroppedOff);

            String filePrefsKey = thisTaskId + "_" + "photos";
            Log.e(TAG, "onCreate: filePrefsKey: " + filePrefsKey);

            // The task id is the preferences file name, so every screen that opens the same name
            // shares these values.
            prefs = Copia_Drive_Android.getAppContext().getSharedPreferences(thisTaskId, Context.MODE_PRIVATE);
            urlPrefs = Copia_Drive_Android.getAppContext().getSharedPreferences(filePrefsKey, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
        // A task that needs no photos counts as having its photos from the start.
        if (minPhotos == 0) {
            picsTaken = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is kept in a field, and several widgets are stored in fields, because syncData
        // and the touch listener change them long after this method returns.
        v = inflater.inflate(R.layout.fragment_drop_off_food_non_payload, container, false);

        // Show info button in the action bar
        ((TaskActivity) getActivity()).getInfoButton().setVisibility(View.VISIBLE);

        checkoutFoodBox = (ImageView) v.findViewById(R.id.checkout_food_image_box);
        checkOutTakePicBox = (ImageView) v.findViewById(R.id.checkout_food_take_picture_image_box);
        signatureBox = (ImageView) v.findViewById(R.id.checkout_get_signature_box_image_view);

        final ImageView bellImage = (ImageView) v.findViewById(R.id.checkout_bell_image);
        final ImageView checkOutTakePicImage = (ImageView) v.findViewById(R.id.checkout_take_picture_image);
        final ImageView signatureNonPayloadImage = (ImageView) v.findViewById(R.id.checkout_food_signature_non_payload);

        bellLabel = (TextView) v.findViewById(R.id.checkout_food_bell_label);

        photoLabel = (TextView) v.findViewById(R.id.checkout_food_take_picture_text);
        final TextView signatureTextView = (TextView) v.findViewById(R.id.checkout_food_signature_text_view);
        final TextView taskStatusTextView = (TextView)v.findViewById(R.id.task_status_text_view);

        final ImageView successBox = (ImageView) v.findViewById(R.id.success_image_box);
        final ImageView failBox = (ImageView) v.findViewById(R.id.failure_image_box);
        successImage = (ImageView) v.findViewById(R.id.success_image);
        failImage = (ImageView) v.findViewById(R.id.failure_image);

        final TextView successTextView = (TextView) v.findViewById(R.id.checkout_food_success_text_view);
        final TextView failTextView = (TextView) v.findViewById(R.id.checkout_food_fail_text_view);

        imDoneButton = (ImageView) v.findViewById(R.id.checkout_food_im_done_button);
        startButtonText = (TextView) v.findViewById(R.id.save_button_text);

        scrollView = (ScrollView) v.findViewById(R.id.drop_off_scroll_view_np);

        // These buttons belong to TaskActivity, not to this layout, so setting listeners here
        // replaces whatever the previous fragment installed.
        backButton = ((TaskActivity) getActivity()).getBackButton();
        final ImageButton mInfoButton = ((TaskActivity) getActivity()).getInfoButton();

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshContent();
                    }
                }
        );

        // Going back to the task list is not added to the back stack, so the system back key will
        // not return to this screen afterwards.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launch a new fragment
                mFragment = new MyTasksFragment();
                ((TaskActivity) getActivity()).setActivityTitle("My Tasks");
                swapFragments(false);
            }
        });

        mInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFragment = new TaskOverviewFragment();
                swapFragments(true);
            }
        });

        buttonOverlay = (ImageView) v.findViewById(R.id.button_color_image_view);
        taskItemContainer = (RelativeLayout) v.findViewById(R.id.button_relative_layout);
        taskItemContainer.setOnTouchListener(animationTouchListener);
        checkoutFoodBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFragment = new CheckOutDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("launchingFragment", "non_payload");
                // The check-out screen reads the maximum from the task's preferences.
                editor.putInt("max_drop_off_amount", amountToBeDroppedOff);
                editor.apply();
                mFragment.setArguments(bundle);

                swapFragments(true);
            }
        });

        checkOutTakePicBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The photo box's color and label come from num_pics_taken, which setPicsTakenBox
                // re-reads when this fragment resumes.
                Intent intent = new Intent(Copia_Drive_Android.getAppContext(), TaskPhotoGalleryFragment.class);
                intent.putExtra("task_id", thisTaskId);
                startActivity(intent);
            }
        });

        signatureBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Copia_Drive_Android.getAppContext(), SignatureCaptureActivity.class);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                intent.putExtra("task_id", thisTaskId);
                // The stored weight is only forwarded when a check-out has already saved one.
                if (prefs.contains("drop_off_weight")) {
                    String weight = prefs.getString("drop_off_weight", null);
                    intent.putExtra("drop_off_weight", weight);
                }
                // The request code comes from DropOffFoodFragment, so onActivityResult must
                // compare against that same constant.
                startActivityForResult(intent, DropOffFoodFragment.SIGNATURE_ACTIVITY);
            }
        });

        successBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing success writes task_failed as false, turns the three boxes back on and
                // recolors everything from the stored state.
                taskFailed = false;
                editor.putBoolean("task_failed", taskFailed);
                editor.apply();
                enableButtons();
                syncData();
            }
        });

        failBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The failure reason is chosen on that screen; the submit path later reads
                // task_failed and failed_reason from the shared preferences.
                mFragment = new TaskFailedReasonFragment();
                Bundle bundle = new Bundle();
                bundle.putString("launchingFragment", "non_payload_drop_off");
                mFragment.setArguments(bundle);
                swapFragments(true);

            }
        });

        // Only allow swipe-to-refresh while the scroll view is at the top
        onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // At scrollY 0 a downward pull refreshes the screen; scrolled down to, say, 120
                // px, the same pull scrolls the content instead.
                if (scrollView.getScrollY() == 0)
                    mSwipeRefreshLayout.setEnabled(true);
                else
                    mSwipeRefreshLayout.setEnabled(false);
            }
        };

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scroll listener is registered lazily on the first touch, and again on a live
                // observer if the one kept has stopped being alive.
                if (observer == null) {
                    observer = scrollView.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                } else if (!observer.isAlive()) {
                    observer = scrollView.getViewTreeObserver();
                    observer.removeOnScrollChangedListener(onScrollChangedListener);
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                // Returning false leaves the touch unconsumed so the scroll view still scrolls
                // normally.
                return false;
            }
        });

        // This first pass runs before onResume, which calls syncData again through refreshContent.
        syncData();


        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so getMessage only receives bus
        // events while the fragment is started.
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made by the photo, signature, check-out and
        // failure screens while this one was hidden.
        refreshContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        // refreshContent shows the shared back button again on resume, so it is hidden only while
        // this fragment is paused.
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();

        GlobalBus.getBus().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener added on first touch so the tree observer does not keep calling
        // into a destroyed view.
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is what gets logged here, not the result code.
        Log.e(TAG, "onActivityResult: result code: " + requestCode);

        // A scanned barcode only reaches the log; no field or preference changes.
        if(requestCode == BARCODE_READER_REQUEST_CODE) {
            if(resultCode == CommonStatusCodes.SUCCESS) {
                if(data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    Log.e(TAG, "onActivityResult: " + barcode.displayValue);
                }
                else {
                    Log.e(TAG, "onActivityResult: " + R.string.barcode_failure);
                }
            }
        } else if (requestCode == DropOffFoodFragment.SIGNATURE_ACTIVITY) {
            // Only a cancelled signature is handled here: the flag is cleared in both memory and
            // preferences, and the box goes back to green.
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.e(TAG, "onActivityResult: sig false");
                editor.putBoolean("got_signature", false);
                editor.apply();
                gotSignature = false;
                signatureBox.setImageResource(R.drawable.green_selector);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Order matters: taskFailed must be loaded before the signature and photo boxes read it, and
     * disableAllButtons runs last so its grey overrides every other color when the task has
     * failed. setSignatureBackground reads allFoodCheckedOut before setCheckOutBoxBackground
     * updates it, so a newly stored weight reaches the signature box on the next pass, such as the
     * one in onResume.
     */
    private void syncData() {
        setPicsTakenBox();
        setFailedBool();
        setSignatureBackground();
        setCheckOutBoxBackground();
        enableImDoneButton();
        setTaskStatusImages();
        setCheckOutBackground();
        disableAllButtons();
    }

    /**
     * Builds a fresh Bundle of task context from this fragment's fields and arguments, sets it on
     * mFragment and swaps it into content_frame. The back stack is kept only when the caller asks
     * for it.
     */
    private void swapFragments(boolean shouldAddToBackStack) {
        Bundle data = new Bundle();  //Use bundle to pass data

        data.putInt("status", status);
        data.putString("taskId", thisTaskId);
        data.putString("launchingFragment", "non_payload_drop_off");
        data.putString("customer_name", customer_name);
        // Re-reads the arguments instead of the fields, so this fragment must have been created
        // with a Bundle.
        data.putInt("minPhotos", getArguments().getInt("minPhotos"));
        data.putInt("est_weight", getArguments().getInt("est_weight"));
        data.putBoolean("indiana_jones", true);
        mFragment.setArguments(data);           //Use bundle to pass data

        if (shouldAddToBackStack)
            getFragmentManager().beginTransaction().replace(R.id.content_frame, mFragment).addToBackStack(null).commit();
        else
            getFragmentManager().beginTransaction().replace(R.id.content_frame, mFragment).commit();
    }

    /**
     * The done button and the hold container are enabled together, so the press-and-hold gesture
     * only works when the button is shown as active.
     */
    private void enableImDoneButton() {
        if (imDoneButton != null) {
            Log.e(TAG, "enableImDoneButton: pics "+picsTaken);
            Log.e(TAG, "enableImDoneButton: allFood "+allFoodCheckedOut );
            Log.e(TAG, "enableImDoneButton: gotSig "+gotSignature );
            // Photos are not required here: with food checked out and a signature, the button
            // enables even if picsTaken is false, and a failed task enables it with nothing else
            // done.
            if ((allFoodCheckedOut && gotSignature) ||
                    taskFailed) {
                imDoneButton.setEnabled(true);
                imDoneButton.setBackgroundColor(Color.parseColor("#00a179"));
                taskItemContainer.setEnabled(true);
            }
            else {
                imDoneButton.setEnabled(false);
                imDoneButton.setBackgroundColor(Color.parseColor("#dbdbdb"));
                taskItemContainer.setEnabled(false);
            }
        }
    }

    /**
     * Only one of the two outcome icons is shown fully opaque; the other uses its faded drawable.
     */
    private void setTaskStatusImages() {
        if (taskFailed) {
            failImage.setImageResource(R.drawable.ic_failure_icon);
            successImage.setImageResource(R.drawable.ic_success_icon_25_op);
        } else {
            failImage.setImageResource(R.drawable.ic_failure_icon_25_op);
            successImage.setImageResource(R.drawable.ic_success_icon);
        }

    }

    /**
     * This runs after setCheckOutBoxBackground and overrides its color: a stored weight without
     * the required photos shows green here.
     */
    private void setCheckOutBackground() {
        if (allFoodCheckedOut && picsTaken && !taskFailed) {
            checkoutFoodBox.setImageResource(R.drawable.blue_selector);
        } else {
            checkoutFoodBox.setImageResource(R.drawable.green_selector);
        }

    }

    /**
     * Only acts on a failed task; otherwise the boxes keep the colors and enabled states set
     * earlier in syncData.
     */
    private void disableAllButtons() {
        if (taskFailed) {
            Log.e(TAG, "disableAllButtons: ");
            checkOutTakePicBox.setImageResource(R.drawable.grey_selector);
            checkOutTakePicBox.setEnabled(false);
            checkoutFoodBox.setImageResource(R.drawable.grey_selector);
            checkoutFoodBox.setEnabled(false);
            signatureBox.setImageResource(R.drawable.grey_selector);
            signatureBox.setEnabled(false);
        }
    }

    /**
     * Re-enables the three boxes only; their colors are set by the syncData call that follows.
     */
    private void enableButtons() {
        checkOutTakePicBox.setEnabled(true);
        checkoutFoodBox.setEnabled(true);
        signatureBox.setEnabled(true);
    }

    /**
     * Implements press-and-hold to confirm: holding fills buttonOverlay across the button over one
     * second, and releasing after it is full submits the task.
     */
    private final View.OnTouchListener animationTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // A new animator and listeners are built for every touch event, but only ACTION_DOWN
            // starts one; the others only read and reset the shared flags.
            final int endWidth = imDoneButton.getMeasuredWidth();
            // With the button measured at 600 px, the linear fill reaches 300 px after 500 ms and
            // the full 600 px at 1000 ms.
            final ValueAnimator taskAnimation = ValueAnimator.ofInt(0, endWidth);
            taskAnimation.setDuration(1000);
            taskAnimation.setInterpolator(new LinearInterpolator());

            taskAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // If isAnimating is true, continue to fill the button
                    if (isAnimating) {
                        // Change the width of the button_color_image_view in the button_relative_layout based on the animation value
                        buttonOverlay.getLayoutParams().width = (int) animation.getAnimatedValue();
                        Log.e(TAG, "onAnimationUpdate: width " + (int) animation.getAnimatedValue());
                    }
                    // If the user doesn't hold long enough, stop animation, reset
                    else {
                        buttonOverlay.getLayoutParams().width = 0;
                        // ValueAnimator.cancel also calls onAnimationEnd, so the early-release
                        // branch there resets the button text.
                        animation.cancel();
                    }
                    // Apply the new width of the button overlay
                    buttonOverlay.requestLayout();
                }
            });

            taskAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // If isAnimating is true after full animation, tell app that the act of accepting task is true
                    if (isAnimating) {
                        Log.e(TAG, "onAnimationEnd: taskAccepted true");
                        // The text changes while the finger is still down, showing that lifting it
                        // will now submit.
                        startButtonText.setText(R.string.release_to_complete);
                        foodDroppedOff = true;
                    }
                    // if the user doesn't hold long enough to complete animation, don't accept task but
                    // still change text just before the action_up event happens
                    else {
                        Log.e(TAG, "onAnimationEnd: action_up before animation filled");
                        startButtonText.setText(R.string.im_done);
                        foodDroppedOff = false;
                    }
                    // In either case, isAnimating should always be false at this point
                    isAnimating = false;
                }
            });

            // Switch to handle various touch states
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.e(TAG, "onTouch: ACTION DOWN");
                    buttonOverlay.setVisibility(View.VISIBLE);
                    isAnimating = true;
                    taskAnimation.start();
                    // The press is not consumed here, so later events in this gesture depend on
                    // how the container itself handles touches.
                    return false;

                case MotionEvent.ACTION_MOVE:
                    break;

                case MotionEvent.ACTION_UP:
                    // If the button is released before the animation finishes, cancel
                    if (isAnimating) {
                        Log.d(TAG, "onTouch: ACTION_UP before animation ended, cancel accepting");
                        startButtonText.setText(R.string.im_done);
                        isAnimating = false;
                        foodDroppedOff = false;
                    } else if (!isAnimating && foodDroppedOff) {
                        Log.d(TAG, "onTouch: not animating and taskAccepted is true, accept task (<- FINAL VALIDATION STEP)");

                        // If task fails, send .fail to server
                        if (prefs.getBoolean("task_failed", false)) {
                            Log.e(TAG, "onTouch: task failed");
                            Task failedTask = new Task();
                            String reason = prefs.getString("failed_reason", null);
                            // A missing reason, or one shorter than five characters such as "wet",
                            // is sent as "other".
                            if (reason == null || reason.length() < 5) {
                                reason = "other";
                            }
                            failedTask.setReason(reason);
                            Log.d(TAG, "onTouch: failed reason: " + reason);
                            // The request and the wait dialog are only started here; the result
                            // arrives later as a bus message handled in getMessage.
                            ApiSingleton.getInstance().failTask(thisTaskId, failedTask);
                            startLoading(null);
                            // Breaking out still runs the vertical-bounds check below before the
                            // listener returns.
                            break;
                        } else {
                            // Else, assume task completed and fill out data according to the Task Complete REST Call
                            Log.e(TAG, "onTouch: task completed");
                            // Each optional field is set only when its preference exists, so the
                            // model carries just what the driver supplied.
                            TaskCompleteModel taskCompleteModel = new TaskCompleteModel();


                            // Add URLs of photos taken
                            Map<String, String> keys = (Map<String, String>) urlPrefs.getAll();

                            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                                Log.d(TAG, "Picture URL's  " + entry.getKey() + ": " +entry.getValue().toString());
                            }

                            // Only the values are sent, in the map's iteration order; with no
                            // stored URLs the photo list is left unset.
                            List<String> picList = new ArrayList<String>(keys.values());

                            if (picList.size() > 0) {
                                taskCompleteModel.setPhotos(picList);
                            } else {
                                Log.e(TAG, "onTouch: no pic urls");
                            }


                            // Stored notes of four or more characters, such as "late", are sent as
                            // written; shorter ones such as "ok" are sent as "none". Without
                            // notes, none are set.
                            if (prefs.contains("drop_off_notes") && prefs.getString("drop_off_notes", null) != null) {
                                // Handle notes
                                if (prefs.getString("drop_off_notes", null).length() > 3) {
                                    taskCompleteModel.setNotes(prefs.getString("drop_off_notes", null));
                                }
                                else {
                                    taskCompleteModel.setNotes("none");
                                }
                            }

                            // Add signature data
                            if (prefs.contains("signature_url")) {
                                String signature_url = prefs.getString("signature_url", null);
                                taskCompleteModel.setCompleteSignature(signature_url);
                            }

                            // Add estimated weight of drop off
                            if (prefs.contains("drop_off_weight")) {
                                // The weight is stored as a string and parsed here, so for example
                                // "40" becomes 40.
                                int weight = Integer.parseInt(prefs.getString("drop_off_weight", null));
                                taskCompleteModel.setEstimatedWeight(weight);
                            }


                            // As in the failure path, the outcome is handled when the matching bus
                            // message arrives in getMessage.
                            ApiSingleton.getInstance().completeTask(thisTaskId, taskCompleteModel);
                            startLoading(null);
                        }
                    } else {
                        Log.d(TAG, "onTouch: isAnimating is false and/or taskAccepted is false, cancel accepting task");
                        isAnimating = false;
                        foodDroppedOff = false;
                    }
                    break;

                // Any other action, such as a cancelled gesture, hides the overlay and resets both
                // flags without starting or submitting anything.
                default:
                    Log.d(TAG, "onTouch: event.getAction() in default " + event.getAction());
                    buttonOverlay.setVisibility(View.INVISIBLE);
                    isAnimating = false;
                    foodDroppedOff = false;
                    Log.d(TAG, "onTouch: taskAccepted = " + foodDroppedOff);
                    Log.d(TAG, "onTouch: isAnimating = " + isAnimating);
                    return false;
            }
            // MOVE and UP events, after their cases above, fall through to this check.
            float currentY = event.getY();

            /* Check the touch position against the overlay's vertical bounds so that
             * the buttonOverlay and animation are reset if the user moves their
             * finger vertically out of the button. */

            if (currentY < buttonOverlay.getTop() || currentY > buttonOverlay.getBottom()) {
                startButtonText.setText(R.string.im_done);
                buttonOverlay.setVisibility(View.INVISIBLE);
                isAnimating = false;
                foodDroppedOff = false;
            }

            return false;
        }
    };

    /**
     * Called on resume and on pull-to-refresh; besides resyncing, it restores the back button
     * hidden in onPause and sets the title to the customer name.
     */
    public void refreshContent() {
        Log.d(TAG, "refreshContent: started");
        backButton.setVisibility(View.VISIBLE);
        syncData();
        TaskActivity taskActivity = (TaskActivity) getActivity();
        taskActivity.setActivityTitle(customer_name);
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * With a photo minimum, the box turns blue only when the stored count reaches it: with
     * minPhotos 3 and 2 stored, the label reads "2 of 3 pictures taken.", the box is green and
     * picsTaken is false.
     */
    private void setPicsTakenBox() {
        if (minPhotos > 0) {
            int picsAlreadyTaken;
            if (prefs.contains("num_pics_taken")) {
                picsAlreadyTaken = prefs.getInt("num_pics_taken", 0);
            } else {
                picsAlreadyTaken = 0;
            }
            // picsAlreadyTaken and numTaken read the same preference with the same default of 0,
            // so both hold the same count.
            int numTaken = prefs.getInt("num_pics_taken", 0);
            if (numTaken >= minPhotos) {
                checkOutTakePicBox.setImageResource(R.drawable.blue_selector);
                picsTaken = true;
            } else {
                checkOutTakePicBox.setImageResource(R.drawable.green_selector);
                picsTaken = false;
            }
            String requiredPicsString = picsAlreadyTaken + " of " + minPhotos + " pictures taken.";
            photoLabel.setText(requiredPicsString);
        } else {
            // Check if user has taken picture in any case to highlight box. Else, keep it green.
            if (prefs.contains("num_pics_taken")) {
                if (prefs.getInt("num_pics_taken", 0) > 0) {
                    String numPicsTakenString = "# of pictures taken: " + prefs.getInt("num_pics_taken", 0);
                    photoLabel.setText(numPicsTakenString);
                    photoLabel.setTypeface(Typeface.DEFAULT_BOLD);
                    checkOutTakePicBox.setImageResource(R.drawable.blue_selector);
                    picsTaken = true;
                } else
                    checkOutTakePicBox.setImageResource(R.drawable.green_selector);
            } else if (!taskFailed) {
                checkOutTakePicBox.setImageResource(R.drawable.green_selector);
            }
        }
    }

    /**
     * When task_failed is stored as true the flag is set, and when the key is missing it is
     * cleared; a stored false leaves the current value as it is.
     */
    public void setFailedBool() {
        if (prefs.contains("task_failed")) {
            if (prefs.getBoolean("task_failed", false)) {
                taskFailed = true;
            }
        }
        else {
            taskFailed = false;
        }
    }

    /**
     * A stored signature flag decides the color whether it is true or false; without one, the box
     * stays grey and disabled until food has been checked out.
     */
    private void setSignatureBackground() {
        if (prefs.contains("got_signature")) {
            if (prefs.getBoolean("got_signature", false)) {
                gotSignature = true;
                signatureBox.setImageResource(R.drawable.blue_selector);
                signatureBox.setEnabled(true);
            } else {
                Log.e(TAG, "syncData: this");
                signatureBox.setImageResource(R.drawable.green_selector);
                signatureBox.setEnabled(true);
            }
        } else if (!allFoodCheckedOut) {
            signatureBox.setImageResource(R.drawable.grey_selector);
            signatureBox.setEnabled(false);
        } else if (!taskFailed) {
            signatureBox.setImageResource(R.drawable.green_selector);
            signatureBox.setEnabled(true);
        }
    }

    /**
     * A stored weight of zero keeps the box green and does not set allFoodCheckedOut.
     */
    private void setCheckOutBoxBackground() {
        if (prefs.contains("drop_off_weight")) {
            int weight = Integer.parseInt(prefs.getString("drop_off_weight", null));
            if (weight > 0) {
                // With "40" stored and an estimate of 50, the label reads "Checked out: 40 of 50".
                String amountDroppedOff = "Checked out: " + weight + " of " + amountToBeDroppedOff;
                bellLabel.setText(amountDroppedOff);
                bellLabel.setTypeface(Typeface.DEFAULT_BOLD);
                checkoutFoodBox.setImageResource(R.drawable.blue_selector);
                allFoodCheckedOut = true;
            } else {
                checkoutFoodBox.setImageResource(R.drawable.green_selector);
            }
        } else if (!taskFailed) {
            checkoutFoodBox.setImageResource(R.drawable.green_selector);
        }
    }

    // Initiate showing the loading dialog
    private void startLoading(String message) {
        // A null message falls back to "Working..."; both call sites in this class pass null.
        String s = message != null ? message : "Working...";
        DialogUtils.showWaitProgressDialog(getActivity(), s, true);
    }

    /**
     * When the task completes (either successfully or in a failed state),
     * redirect user back to the dashboard.
     */
    @Subscribe
    public void getMessage(final ResponseEvent.InternalMessage message) {

        String responseMessage = message.getMessage();

        // The string cases correspond to the InternalMessage texts posted on the bus; any other
        // text is ignored.
        switch (responseMessage) {
            case "user_logged_out":
                // The home intent brings the device's home screen forward on logout.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case "task_completed":
                Intent completeIntent = new Intent(getActivity(), TaskActivity.class);
                startActivity(completeIntent);
                // Clearing the task preferences wipes all progress for this task id after the
                // server accepts the result; the photo-URL file is left as it is.
                editor.clear();
                editor.apply();
                DialogUtils.responseDone();
                break;
            case "task_failed":
                Intent failedIntent = new Intent(getActivity(), TaskActivity.class);
                startActivity(failedIntent);
                editor.clear();
                editor.apply();
                DialogUtils.responseDone();
                break;
            case "task_completion_error":
                // If we get an error, clear the animation sequence.
                startButtonText.setText(R.string.im_done);
                buttonOverlay.setVisibility(View.INVISIBLE);

                DialogUtils.responseDone();
                break;
            case "on_failure_called_reset":
                // If we get an error, clear the animation sequence.
                startButtonText.setText(R.string.im_done);
                buttonOverlay.setVisibility(View.INVISIBLE);

                DialogUtils.responseDone();
                break;
            default:
                break;
        }
    }
}
