/*
 * Shows a non-payload pickup task and lets the driver submit it as done or failed. Progress lives
 * in a SharedPreferences file named by the task id (weight, photo count, notes, failure flag) and
 * in a second file of photo URLs. On each resume and pull-to-refresh, syncData turns these into
 * the flags picsTaken, detailsAdded and taskFailed and into the control colors. Pressing the done
 * button for one second and then releasing sends a fail or complete request through ApiSingleton.
 * Results arrive as bus messages in getMessage, which clears the task's preferences after success
 * or failure.
 */
package com.norridex.drive.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.utils.DialogUtils;
import com.norridex.drive.utils.GlobalBus;
import com.norridex.drive.utils.OttoUtils.ResponseEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FoodPickupFragmentNonPayload extends Fragment {

    private static final String TAG = FoodPickupFragmentNonPayload.class.getSimpleName();
    /**
     * prefs is the per-task file named by the task id; urlPrefs holds photo URLs in a file named
     * taskId + "_photos". Both are set only when arguments exist, yet onCreateView and the sync
     * methods read prefs without a null check, so arguments are expected.
     */
    private SharedPreferences prefs, urlPrefs;
    /**
     * Created once in onCreate and reused for every write and for the clear after a final result.
     */
    private SharedPreferences.Editor editor;
    private ScrollView scrollView;
    /**
     * Not used for display here; swapFragments passes it unchanged to the next screen.
     */
    private int status;
    private String thisTaskId, customer_name;
    private ImageButton backButton;
    /**
     * Each click handler assigns this just before calling swapFragments, which reads it.
     */
    private Fragment mFragment;
    private TextView checkinCameraLabel, startButtonText;
    private ImageView checkinBox, takePictureBox, imDoneButton, successImage, failImage, buttonOverlay;
    private RelativeLayout taskItemContainer;
    /**
     * isAnimating stays true from ACTION_DOWN until the fill ends or is cancelled.
     * taskStartedAnimation becomes true only when a fill completes while the finger is still down,
     * which arms the next release to submit.
     */
    private boolean taskFailed = false, isAnimating, taskStartedAnimation;
    /**
     * Comes from the arguments; 0 means no photos are required.
     */
    private int minPhotos;
    private boolean picsTaken = false;
    private boolean detailsAdded = false;
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            thisTaskId = bundle.getString("taskId", null);
            status = bundle.getInt("status", 0);
            minPhotos = bundle.getInt("minPhotos", 0);
            customer_name = bundle.getString("customer_name");

            // For example, task id "42" gives the photo URL file "42_photos".
            String filePrefsKey = thisTaskId + "_photos";
            Log.e(TAG, "onCreate: filePrefsKey: " + filePrefsKey);
            prefs = Copia_Drive_Android.getAppContext().getSharedPreferences(thisTaskId, Context.MODE_PRIVATE);
            urlPrefs = Copia_Drive_Android.getAppContext().getSharedPreferences(filePrefsKey, Context.MODE_PRIVATE);

            editor = prefs.edit();

        }

        // Zero required photos counts as already satisfied, so the done button then waits only on
        // details. This also runs without arguments, since minPhotos then stays 0.
        if (minPhotos == 0) {
            picsTaken = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_food_pickup_non_payload, container, false);
        ((TaskActivity) getActivity()).getInfoButton().setVisibility(View.VISIBLE);

        TextView checkinBellLabel = (TextView) rootView.findViewById(R.id.checkin_non_payload_bell_label);
        checkinCameraLabel = (TextView) rootView.findViewById(R.id.checkin_non_payload_picture_label);
        TextView taskStatusText = (TextView) rootView.findViewById(R.id.task_status_text_view);
        TextView successLabel = (TextView) rootView.findViewById(R.id.checkin_non_payload_success_label);
        TextView failedLabel = (TextView) rootView.findViewById(R.id.checkin_non_payload_failed_label);

        checkinBox = (ImageView) rootView.findViewById(R.id.checkin_food_non_payload_image_box);
        ImageView bellImage = (ImageView) rootView.findViewById(R.id.checking_non_payload_bell_image);
        takePictureBox = (ImageView) rootView.findViewById(R.id.checkin_take_picture_image_box);
        ImageView cameraIcon = (ImageView) rootView.findViewById(R.id.checkin_non_payload_camera_icon);
        ImageView successBox = (ImageView) rootView.findViewById(R.id.checkin_food_success_button_image_box);
        ImageView failBox = (ImageView) rootView.findViewById(R.id.checkin_fail_box);
        successImage = (ImageView) rootView.findViewById(R.id.checkin_food_success_icon_image_box);
        failImage = (ImageView) rootView.findViewById(R.id.checkin_food_fail_icon);
        startButtonText = (TextView) rootView.findViewById(R.id.start_button_text);
        imDoneButton = (ImageView) rootView.findViewById(R.id.non_payload_pickup_button);

        // The back button belongs to the activity; it is shown here and on refresh, and hidden
        // again in onPause.
        backButton = ((TaskActivity) getActivity()).getBackButton();
        ImageButton mInfoButton = ((TaskActivity) getActivity()).getInfoButton();
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Pull-to-refresh reruns refreshContent, which also stops the spinner when done.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });

        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The task list replaces this screen without a back stack entry, so pressing back
                // there does not return here.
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

        buttonOverlay = (ImageView) rootView.findViewById(R.id.button_color_image_view);
        taskItemContainer = (RelativeLayout) rootView.findViewById(R.id.non_payload_pickup_relative_layout);

        // The weight is read twice; the label is shown only when a non-empty weight exists and the
        // check-in screen flagged it as entered.
        if (prefs.getString("pickup_weight", null) != null && prefs.getString("pickup_weight", null).length() > 0) {
            // Even with a stored weight, the label changes only after the check-in screen set
            // weight_entered.
            if (prefs.getBoolean("weight_entered", false)) {
                checkinBellLabel.setText("Checked in: " + prefs.getString("pickup_weight", null) + " Lbs.");
                checkinBellLabel.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }

        // Kept disabled until syncData, run from onResume, decides from the stored progress.
        imDoneButton.setEnabled(false);
        // The listener sits on the container, not on the button. A disabled view does not pass
        // touches to its OnTouchListener, so enableImDoneButton gates the whole hold gesture by
        // toggling the container.
        taskItemContainer.setOnTouchListener(animationTouchListener);

        successBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing success clears the failure choice and writes task_failed false, so the
                // release handler takes the complete path.
                taskFailed = false;
                enableButtons();
                syncData();
                editor.putBoolean("task_failed", false);
                editor.apply();
            }
        });

        failBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bundle set here is replaced in swapFragments by its own bundle, which
                // carries the same launchingFragment value.
                mFragment = new TaskFailedReasonFragment();
                Bundle bundle = new Bundle();
                bundle.putString("launchingFragment", "non_payload_pickup");
                mFragment.setArguments(bundle);
                swapFragments(true);
            }
        });

        checkinBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFragment = new CheckInFoodFragmentNoQrDetails();
                swapFragments(true);
            }
        });
        takePictureBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The photo screen gets the task id; the count it stores under num_pics_taken is
                // read back by setTakePicsBackground on resume.
                Intent intent = new Intent(Copia_Drive_Android.getAppContext(), TaskPhotoGalleryFragment.class);
                intent.putExtra("task_id", thisTaskId);

                startActivity(intent);
            }
        });

        return rootView;
    }

    // Press and hold fills the button overlay; releasing after the fill completes submits the task.
    private final View.OnTouchListener animationTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // The overlay grows linearly from 0 to the button's measured width over 1000 ms. With
            // a 300 px button it is about 150 px wide after half a second.
            final int endWidth = imDoneButton.getMeasuredWidth();
            // A new animator is built for every touch event, but only ACTION_DOWN starts one.
            final ValueAnimator taskAnimation = ValueAnimator.ofInt(0, endWidth);
            taskAnimation.setDuration(1000);
            taskAnimation.setInterpolator(new LinearInterpolator());
            taskAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (isAnimating) {
                        buttonOverlay.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                    } else {
                        buttonOverlay.getLayoutParams().width = 0;
                        taskAnimation.cancel();
                    }
                    buttonOverlay.requestLayout();
                }
            });
            taskAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // If the finger is still down when the fill finishes, the overlay hides and
                    // the release prompt appears, arming submission.
                    if (isAnimating) {
                        buttonOverlay.setVisibility(View.INVISIBLE);
                        taskStartedAnimation = true;
                        startButtonText.setText(R.string.release_to_complete);
                    } else {
                        startButtonText.setText(R.string.im_done);
                        taskStartedAnimation = false;
                    }
                    // Cleared after every end, so the following ACTION_UP reaches the submit
                    // branch only when taskStartedAnimation was set.
                    isAnimating = false;
                }
            });

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    buttonOverlay.setVisibility(View.VISIBLE);
                    isAnimating = true;
                    taskAnimation.start();
                    return false;

                case MotionEvent.ACTION_MOVE:
                    break;

                case MotionEvent.ACTION_UP:

                    // A release before the fill completes cancels the gesture; the update listener
                    // then shrinks the overlay to zero.
                    if (isAnimating) {
                        isAnimating = false;
                        taskStartedAnimation = false;
                    } else if (!isAnimating && taskStartedAnimation) {

                        // task_failed is written by the failure reason screen and by the success
                        // box, so the stored choice decides between fail and complete.
                        if (prefs.getBoolean("task_failed", false)) {
                            Log.e(TAG, "onTouch: task failed");

                            Task failedTask = new Task();
                            String reason = prefs.getString("failed_reason", null);
                            // Reasons that are null or shorter than 5 characters are sent as
                            // "other"; for example, "late" becomes "other".
                            if (reason == null || reason.length() < 5) {
                                reason = "other";
                            }
                            failedTask.setReason(reason);

                            Log.d(TAG, "onTouch: failed reason: " + reason);
                            ApiSingleton.getInstance().failTask(thisTaskId, failedTask);
                            // The wait dialog stays until a bus message in getMessage calls
                            // responseDone.
                            startLoading(null);

                        } else {
                            TaskCompleteModel taskCompleteModel = new TaskCompleteModel();

                            // Every entry in the photo file is treated as a URL, whatever its key;
                            // the list order follows the map's iteration order.
                            Map<String, String> keys = (Map<String, String>) urlPrefs.getAll();

                            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                                Log.d(TAG, "Picture URL's " + " " + entry.getKey() + ": " + entry.getValue().toString());
                            }

                            List<String> picList = new ArrayList<>(keys.values());

                            // Photos are attached only when at least one URL is stored; otherwise
                            // the model is left without them.
                            if (picList.size() > 0) {
                                taskCompleteModel.setPhotos(picList);
                            } else {
                                Log.e(TAG, "onTouch: no pic urls");
                            }

                            // Notes longer than 3 characters are sent as written; missing or
                            // shorter notes become "none", so "ok" is sent as "none".
                            if (prefs.contains("check_in_notes") && prefs.getString("check_in_notes", null) != null) {
                                if (prefs.getString("check_in_notes", null).length() > 3) {
                                    taskCompleteModel.setNotes(prefs.getString("check_in_notes", null));
                                } else {
                                    taskCompleteModel.setNotes("none");
                                }
                            } else {
                                taskCompleteModel.setNotes("none");
                            }

                            // The stored weight string is parsed as a whole number of pounds; for
                            // example, "25" is sent as 25.
                            if (prefs.contains("pickup_weight") && prefs.getString("pickup_weight", null).length() > 0) {
                                int weight;
                                weight = Integer.parseInt(prefs.getString("pickup_weight", null));
                                taskCompleteModel.setEstimatedWeight(weight);
                            }

                            // The unprepared flag is set only when packaged_food was stored, and
                            // then it copies that value.
                            if (prefs.contains("packaged_food")) {
                                if (prefs.getBoolean("packaged_food", false)) {
                                    taskCompleteModel.setUnprepared(true);
                                } else {
                                    taskCompleteModel.setUnprepared(false);
                                }
                            }

                            ApiSingleton.getInstance().completeTask(thisTaskId, taskCompleteModel);
                            startLoading(null);
                        }

                    } else {
                        isAnimating = false;
                        taskStartedAnimation = false;
                    }
                    break;

                // Actions such as cancel reset the overlay and both flags, ending the gesture
                // without submitting.
                default:
                    buttonOverlay.setVisibility(View.INVISIBLE);
                    isAnimating = false;
                    taskStartedAnimation = false;
                    return false;
            }

            // Cancel the hold when the touch leaves the button vertically
            float currentY = event.getY();
            // Reached only after ACTION_MOVE and ACTION_UP, since ACTION_DOWN and the default case
            // return earlier. The event's y is relative to the container and is compared with the
            // overlay's top and bottom.
            if (currentY < buttonOverlay.getTop() || currentY > buttonOverlay.getBottom()) {
                startButtonText.setText(R.string.im_done);
                buttonOverlay.setVisibility(View.INVISIBLE);
                isAnimating = false;
                taskStartedAnimation = false;
            }

            return false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so bus messages are handled only while
        // the fragment is started.
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Refreshing on every resume picks up progress saved by the check-in and photo screens
        // when the user returns.
        refreshContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }

    /**
     * The photo, details and failure flags are computed before enableImDoneButton reads them.
     * disableAllButtons runs last so that its grey overrides the colors the first two methods set.
     */
    public void syncData() {
        setTakePicsBackground();
        setDetailsBackground();
        setTaskFailed();
        enableImDoneButton();
        setTaskStatusImages();
        disableAllButtons();
    }

    private void refreshContent() {

        Log.d(TAG, "refreshContent: started");

        backButton.setVisibility(View.VISIBLE);
        syncData();

        // Closes a wait dialog that timed out before this screen resumed.
        if (DialogUtils.isRequestTimedOut()) {
            DialogUtils.responseDone();
        }

        TaskActivity taskActivity = (TaskActivity) getActivity();
        // The title is reset to the customer name, because the back button handler sets it to "My
        // Tasks".
        taskActivity.setActivityTitle(customer_name);

        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    private void startLoading(String message) {
        String text = (message != null) ? message : "Working...";
        DialogUtils.showWaitProgressDialog(getActivity(), text, true);
    }

    private void enableImDoneButton() {
        // Enabled when both photos and details are done, or when the task is marked failed,
        // whatever the other steps show.
        if ((picsTaken && detailsAdded) || taskFailed) {
            Log.e(TAG, "enableImDoneButton: true");
            imDoneButton.setEnabled(true);
            imDoneButton.setBackgroundColor(Color.parseColor("#00a179"));
            // Toggling the container is what allows or blocks the hold gesture.
            taskItemContainer.setEnabled(true);
        } else {
            Log.e(TAG, "enableImDoneButton: false");
            imDoneButton.setEnabled(false);
            imDoneButton.setBackgroundColor(Color.parseColor("#dbdbdb"));
            taskItemContainer.setEnabled(false);
        }
    }

    private void setTaskStatusImages() {
        if (taskFailed) {
            failImage.setImageResource(R.drawable.ic_failure_icon);
            successImage.setImageResource(R.drawable.ic_success_icon_25_op);
        } else {
            failImage.setImageResource(R.drawable.ic_failure_icon_25_op);
            successImage.setImageResource(R.drawable.ic_success_icon);
        }
    }

    private void disableAllButtons() {
        // Greys and locks both step boxes only for a failed task; enableButtons, called from the
        // success box, re-enables them.
        if (taskFailed) {
            Log.e(TAG, "disableAllButtons: ");
            takePictureBox.setImageResource(R.drawable.grey_selector);
            takePictureBox.setEnabled(false);
            checkinBox.setImageResource(R.drawable.grey_selector);
            checkinBox.setEnabled(false);
        }
    }

    private void enableButtons() {
        takePictureBox.setEnabled(true);
        checkinBox.setEnabled(true);
    }

    private void swapFragments(boolean shouldAddToBackStack) {
        Bundle data = new Bundle();
        data.putInt("status", status);
        data.putString("taskId", thisTaskId);
        data.putString("launchingFragment", "non_payload_pickup");
        data.putString("customer_name", customer_name);
        // minPhotos and est_weight are read again from the original arguments; a missing key gives
        // 0. est_weight is only passed along, never read here.
        data.putInt("minPhotos", getArguments().getInt("minPhotos"));
        data.putInt("est_weight", getArguments().getInt("est_weight"));
        data.putBoolean("indiana_jones", true);

        mFragment.setArguments(data);

        // Screens opened with true can return here with back; the task list is opened with false.
        if (shouldAddToBackStack) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, mFragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, mFragment)
                    .commit();
        }
    }

    private void setTakePicsBackground() {
        if (minPhotos > 0) {
            int picsAlreadyTaken;
            if (prefs.contains("num_pics_taken")) {
                picsAlreadyTaken = prefs.getInt("num_pics_taken", 0);
            } else {
                picsAlreadyTaken = 0;
            }
            // For example, 1 stored picture with minPhotos 3 shows "1 of 3 pictures taken." and
            // keeps picsTaken false.
            String requiredPicsString = picsAlreadyTaken + " of " + minPhotos + " pictures taken.";
            checkinCameraLabel.setText(requiredPicsString);
            int numTaken = prefs.getInt("num_pics_taken", 0);
            // Meeting the requirement turns the box blue and sets picsTaken; falling short resets
            // it to false.
            if (numTaken >= minPhotos) {
                takePictureBox.setImageResource(R.drawable.blue_selector);
                picsTaken = true;
            } else {
                takePictureBox.setImageResource(R.drawable.green_selector);
                picsTaken = false;
            }
        } else {
            // With no requirement, any stored photo turns the box blue and shows the count in
            // bold; picsTaken was already true from onCreate.
            if (prefs.contains("num_pics_taken")) {
                if (prefs.getInt("num_pics_taken", 0) > 0) {
                    String numPicsTakenString = "# of pictures taken: " + prefs.getInt("num_pics_taken", 0);
                    checkinCameraLabel.setText(numPicsTakenString);
                    checkinCameraLabel.setTypeface(Typeface.DEFAULT_BOLD);
                    takePictureBox.setImageResource(R.drawable.blue_selector);
                    picsTaken = true;
                } else {
                    takePictureBox.setImageResource(R.drawable.green_selector);
                }
            } else {
                // A failed task is left alone here, so disableAllButtons can grey the box without
                // being overwritten.
                if (!taskFailed) {
                    takePictureBox.setImageResource(R.drawable.green_selector);
                }
            }
        }
    }

    private void setDetailsBackground() {
        // A stored true marks details as done. A stored false only recolors the box and leaves
        // detailsAdded as it was.
        if (prefs.contains("weight_entered")) {
            if (prefs.getBoolean("weight_entered", false)) {
                checkinBox.setImageResource(R.drawable.blue_selector);
                detailsAdded = true;
            } else {
                checkinBox.setImageResource(R.drawable.green_selector);
            }
        } else {
            detailsAdded = false;
            checkinBox.setImageResource(R.drawable.green_selector);
        }
    }

    private void setTaskFailed() {
        // A stored false leaves taskFailed unchanged; only a missing key resets it to false.
        if (prefs.contains("task_failed")) {
            if (prefs.getBoolean("task_failed", false)) {
                taskFailed = true;
            }
        } else {
            taskFailed = false;
        }
    }

    @Subscribe
    public void getMessage(ResponseEvent.InternalMessage message) {

        // Internal message strings posted on the global bus choose the reaction.
        switch (message.getMessage()) {

            case "user_logged_out":
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;

            case "task_completed":
                // On success or failure the task screen restarts and the per-task preferences are
                // wiped, so reopening the task starts empty; the photo URL file is not cleared
                // here.
                intent = new Intent(getActivity(), TaskActivity.class);
                startActivity(intent);
                editor.clear();
                editor.apply();
                DialogUtils.responseDone();
                break;

            case "task_failed":
                intent = new Intent(getActivity(), TaskActivity.class);
                startActivity(intent);
                editor.clear();
                editor.apply();
                DialogUtils.responseDone();
                break;

            case "task_completion_error":
                // After an error the stored progress is kept and the button is reset, so the
                // driver can hold again to retry.
                startButtonText.setText(R.string.im_done);
                buttonOverlay.setVisibility(View.INVISIBLE);
                DialogUtils.responseDone();
                break;

            case "on_failure_called_reset":
                // Resets the button like the error case but leaves the wait dialog open.
                startButtonText.setText(R.string.im_done);
                buttonOverlay.setVisibility(View.INVISIBLE);

        }
    }
}
