/*
 * Runs the food pickup screen for one task. It shows boxes for scanning payload QR codes, taking
 * photos and adding notes, and a press-and-hold button that completes or fails the task. Progress
 * is kept in a SharedPreferences file named after the task id, and picture URLs in a second file
 * named taskId plus "_photos". syncData reads those back into the flags and box images after each
 * change. Server calls go through ApiSingleton, and replies arrive as bus messages in getMessage,
 * which update the preferences and sync again. A completed or failed task clears its preferences
 * and deletes a fixed storage directory.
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
import android.support.v4.app.FragmentManager;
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
import android.widget.Toast;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.Task;
import com.norridex.drive.api.TaskCompleteModel;
import com.norridex.drive.api.TaskPayload;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.utils.DialogUtils;
import com.norridex.drive.utils.GlobalBus;
import com.norridex.drive.utils.MyAlertDialogFragment;
import com.norridex.drive.utils.OttoUtils.ResponseEvent;
import com.norridex.drive.utils.qr_camera_utils.BarcodeCaptureActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Its lifecycle order matters: onCreate opens the per-task preferences, onCreateView binds views
 * and runs the first sync, and onResume refetches payloads. The bus is registered only between
 * onStart and onStop, so replies posted while the fragment is stopped never reach getMessage.
 */
public class FoodPickupFragmentPayload extends Fragment
{
    private static final String TAG = FoodPickupFragmentPayload.class.getSimpleName();

    /**
     * Comes from the "taskId" argument. It names the preferences file and is sent with every scan,
     * fail and complete call.
     */
    private String thisTaskId;
    /**
     * Only read from the arguments and passed on to the next fragment in swapFragments.
     */
    private int status;
    private ImageView checkInFoodBox;
    /**
     * minPhotos is the required photo count from the arguments; 0 means photos are optional.
     * numQrCodesTotal is set to the payload list size on payload events and is only logged.
     */
    private int minPhotos, numQrCodesTotal;
    private ImageView takeAPicBox;
    private ImageView addDetailsBox;
    private String customer_name;
    private ImageButton backButton;
    private boolean allQRCodesScanned = false;
    private boolean picsTaken = false;
    private boolean taskFailed = false;
    private ImageView imDoneButton;
    private ImageView buttonOverlay;
    private RelativeLayout taskItemContainer;
    private ScrollView scrollView;
    /**
     * isAnimating is true while the hold animation runs. taskStartedAnimation becomes true only
     * when the animation finishes while the finger is still down, and that is what arms the submit
     * on release.
     */
    private boolean isAnimating, taskStartedAnimation;
    /**
     * prefs holds this task's progress keys, such as scan count, photo count, notes, weight and
     * failure state. editor is the single shared editor used for all writes to it.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private static final int BARCODE_READER_REQUEST_CODE = 1;
    private ImageView successImage;
    private ImageView failedImage;
    private TextView startButtonText;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The payload list returned by the last refreshContent call. The QR click handler and the
     * payload events both read its size.
     */
    private List<TaskPayload> list;
    private TextView takePhotoLabel;
    /**
     * A separate preferences file whose values are the uploaded picture URLs; only the values are
     * sent on completion, and the keys are ignored.
     */
    private SharedPreferences urlPrefs;
    /**
     * Set only by the "no_payloads" message or when a payload event finds an empty list. It
     * changes the QR box text and the QR click action.
     */
    private boolean noPayloads = false;
    private Fragment mFragment;
    private TextView checkInFoodLabel;

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the task id, photo count and both preferences files are left unset,
        // and later reads of prefs depend on them.
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            thisTaskId = bundle.getString("taskId", null);
            status = bundle.getInt("status", 0);
            minPhotos = bundle.getInt("minPhotos", 0);
            customer_name = bundle.getString("customer_name");

            // For example, task id "42" gives a progress file named "42" and a URL file named
            // "42_photos".
            String filePrefsKey = thisTaskId + "_photos";
            Log.e(TAG, "onCreate: filePrefsKey: " + filePrefsKey);
            prefs = Copia_Drive_Android.getAppContext().getSharedPreferences(thisTaskId, Context.MODE_PRIVATE);
            urlPrefs = Copia_Drive_Android.getAppContext().getSharedPreferences(filePrefsKey, Context.MODE_PRIVATE);
            editor = prefs.edit();

        }

        //if there are no photos to take, set photos taken is true
        if (minPhotos == 0)
        {
            // With no required photos the photo step counts as done from the start.
            // setCameraBackground may still change the flag once photos are recorded.
            picsTaken = true;
        }

        // Shows the progress dialog early. It stays up until a bus reply or refreshContent calls
        // DialogUtils.responseDone.
        startLoading(null);

        Log.e(TAG, "onCreate: numQrCodesTotal: " + numQrCodesTotal);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        Log.e(TAG, "onCreateView: this task id " + thisTaskId);
        // The view is inflated without attaching to the container, because the fragment
        // transaction attaches it.
        final View v = inflater.inflate(R.layout.fragment_food_pickup, container, false);
        ((TaskActivity) getActivity()).getInfoButton().setVisibility(View.VISIBLE);

        checkInFoodLabel = (TextView) v.findViewById(R.id.checkin_food_qr_label);
        takePhotoLabel = (TextView) v.findViewById(R.id.checkin_food_take_picture_text);
        TextView signatureTextView = (TextView) v.findViewById(R.id.checkout_food_signature_text_view);
        TextView taskStatusTextView = (TextView) v.findViewById(R.id.task_status_text_view);
        TextView successTextView = (TextView) v.findViewById(R.id.checkin_food_success_text_view);
        TextView failTextView = (TextView) v.findViewById(R.id.checkout_food_fail_text_view);

        checkInFoodBox = (ImageView) v.findViewById(R.id.qr_food_checkout_image_view);
        takeAPicBox = (ImageView) v.findViewById(R.id.checkin_food_take_picture_image_box);
        addDetailsBox = (ImageView) v.findViewById(R.id.checkin_add_details_box_image_view);
        ImageView bellImage = (ImageView) v.findViewById(R.id.checkout_bell_image);
        ImageView takePictureImage = (ImageView) v.findViewById(R.id.checkout_take_picture_image);
        ImageView signatureNonPayloadImage = (ImageView) v.findViewById(R.id.checkout_food_signature_non_payload);
        final ImageView successBox = (ImageView) v.findViewById(R.id.success_image_view);
        ImageView failedBox = (ImageView) v.findViewById(R.id.failure_image_view);
        successImage = (ImageView) v.findViewById(R.id.success_image);
        failedImage = (ImageView) v.findViewById(R.id.failure_image);
        startButtonText = (TextView) v.findViewById(R.id.start_button_text);

        scrollView = (ScrollView) v.findViewById(R.id.pick_up_scroll_view);
        imDoneButton = (ImageView) v.findViewById(R.id.payload_im_done_button);
        buttonOverlay = (ImageView) v.findViewById(R.id.button_color_image_view);
        taskItemContainer = (RelativeLayout) v.findViewById(R.id.payload_pickup_relative_layout);

        // The button and the slide container start disabled, and enableImDoneButton enables them
        // at the end of this method if progress allows. A disabled view does not get its
        // OnTouchListener called, so the slide cannot start early.
        imDoneButton.setEnabled(false);
        taskItemContainer.setEnabled(false);

        backButton = ((TaskActivity) getActivity()).getBackButton();
        final ImageButton mInfoButton = ((TaskActivity) getActivity()).getInfoButton();

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Pull-to-refresh reuses the same refetch-and-sync path as onResume.
                refreshContent();
            }
        });

        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Going back to the task list replaces this fragment without a back-stack entry,
                // so the system back key will not return here.
                mFragment = new MyTasksFragment();
                ((TaskActivity) getActivity()).setActivityTitle("My Tasks");
                swapFragments(false);
            }
        });

        mInfoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the overview is added to the back stack, so back returns to this pickup
                // screen.
                mFragment = new TaskOverviewFragment();
                swapFragments(true);
            }
        });

        taskItemContainer.setOnTouchListener(animationTouchListener);

        checkInFoodBox.setOnClickListener(QRClickListener);

        successBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Choosing success clears a failure chosen earlier, both in memory and in the
                // stored "task_failed" key, so the next sync's setTaskFailed keeps the task as not
                // failed and the boxes are re-enabled.
                taskFailed = false;
                editor.putBoolean("task_failed", false).apply();
                enableButtons();
                syncData();
            }
        });

        takeAPicBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The photo screen receives the task id under "task_id", a key name that differs
                // from the "taskId" used elsewhere.
                Intent intent = new Intent(Copia_Drive_Android.getAppContext(), TaskPhotoGalleryFragment.class);
                intent.putExtra("task_id", thisTaskId);
                startActivity(intent);
            }
        });

        addDetailsBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mFragment = new CheckInFoodPayloadDetails();
                swapFragments(false);
            }
        });

        failedBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The failure reason screen is expected to store "failed_reason" and "task_failed"
                // in this task's preferences, which setTaskFailed and the submit path read.
                mFragment = new TaskFailedReasonFragment();
                swapFragments(false);
            }
        });

        ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener()
        {
            public void onScrollChanged()
            {
                // Pull-to-refresh is allowed only when the scroll view is at its top, so a
                // downward drag mid-scroll scrolls the content instead of triggering a refresh.
                if (scrollView.getScrollY() == 0)
                    mSwipeRefreshLayout.setEnabled(true);
                else
                    mSwipeRefreshLayout.setEnabled(false);
            }
        };

        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                //attach the scroll listener, re-attaching it once the old observer is no longer alive
                if (observer == null)
                {
                    // The scroll listener is attached lazily on the first touch rather than at
                    // inflation.
                    observer = scrollView.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);

                }
                else if (!observer.isAlive())
                {
                    observer.removeOnScrollChangedListener(onScrollChangedListener);

                    observer = scrollView.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                // Returning false leaves the touch to the ScrollView, so scrolling keeps working.
                return false;
            }
        });

        // Initial sync from stored progress, so boxes show earlier scans, photos and notes before
        // the payload fetch returns.
        syncData();
        enableImDoneButton();
        return v;
    }

    private final View.OnClickListener QRClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {

            // Three outcomes: with payloads loaded, the scanner opens; with the no-payload flag
            // set, a dialog is shown; otherwise the list is treated as still loading and a toast
            // appears.
            int n = list.size();
            if (n > 0)
            {
                // The four arrays are parallel, so index i describes the same payload in each. The
                // scanner gets the ids, types and statuses so it can match scanned codes.
                editor.putInt("list_length", list.size()).apply();
                String qrArray[] = new String[n];
                int typeArray[] = new int[n];
                int statusArray[] = new int[n];

                for (int i = 0; i < qrArray.length; i++)
                {
                    qrArray[i] = list.get(i).getPayloadId();
                    typeArray[i] = list.get(i).getType();
                    statusArray[i] = list.get(i).getStatus();
                    Log.e(TAG, "onCreateView: payload id: " + list.get(i).getPayloadId());
                    Log.e(TAG, "onClick: type: " + list.get(i).getType());
                    Log.e(TAG, "onClick: status: " + list.get(i).getStatus());
                }

                Intent intent = new Intent(Copia_Drive_Android.getAppContext(), BarcodeCaptureActivity.class);
                intent.putExtra("qr_codes", qrArray);
                intent.putExtra("payload_type", typeArray);
                intent.putExtra("taskId", thisTaskId);
                intent.putExtra("payload_status", statusArray);
                // The result comes back in onActivityResult under BARCODE_READER_REQUEST_CODE.
                startActivityForResult(intent, BARCODE_READER_REQUEST_CODE);

            }else if (noPayloads){

                FragmentManager fm = getFragmentManager();
                MyAlertDialogFragment alert = new MyAlertDialogFragment();
                alert.setMessage("It looks like this customer hasn't prepared any payloads. Give us a call and we'll enter one for you.");
                alert.show(fm, "fragment_edit_name");

            }
            else
            {
                Toast.makeText(Copia_Drive_Android.getAppContext(), "Please wait for data to finish loading", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // Each return to the screen, including after the scanner or photo screen closes, refetches
        // payloads and resyncs the boxes.
        refreshContent();

    }

    @Override
    public void onStart()
    {
        super.onStart();
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The back button belongs to the activity, so it is hidden while paused; refreshContent
        // shows it again.
        backButton.setVisibility(View.GONE);
    }

    /**
     * Handles the results of scanning payload barcodes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == BARCODE_READER_REQUEST_CODE)
        {
            // A cancelled scan or missing data sends no check-in, but syncData below still runs.
            if (resultCode == CommonStatusCodes.SUCCESS && data != null)
            {
                // The scanner returns the codes it read as a string array under "Barcode".
                String barcodes[] = data.getExtras().getStringArray("Barcode");
                Log.e(TAG, "onActivityResult: barcodes was null: " + (barcodes == null));
                // The Task sent with each check-in carries only the task id.
                Task task = new Task();
                task.setTaskId(thisTaskId);
                startLoading(null);
                if (barcodes != null && barcodes.length > 0)
                {
                    for (String resultBarcode : barcodes)
                    {
                        Log.e(TAG, "onActivityResult: barcode: " + resultBarcode);
                        // One check-in call per scanned code. For example, three codes make three
                        // calls, and each "payload_uploaded_success" reply adds one to the stored
                        // count.
                        ApiSingleton.getInstance().checkInPayload(resultBarcode, task);
                    }
                }

            }
        } else super.onActivityResult(requestCode, resultCode, data);

        // This runs for every request code, so the boxes are redrawn from preferences after any
        // returned activity.
        syncData();
    }

    private void startLoading(String message)
    {
        // With a null message the dialog shows "Working...". For example, startLoading(null) shows
        // "Working..." and startLoading("Saving") shows "Saving".
        String s = "Working...";
        if (message != null)
        {
            s = message;
        }
        DialogUtils.showWaitProgressDialog(getActivity(), s, true);
    }

    //fetch, and send relevant data to fragment
    private void swapFragments(boolean addToBackStack)
    {
        // Every target fragment gets the same bundle, built from this fragment's fields and
        // arguments, including the "launchingFragment" marker "payload_pickup". minPhotos and
        // est_weight are read from this fragment's own arguments rather than fields.
        Bundle data = new Bundle();
        data.putInt("status", status);
        data.putString("taskId", thisTaskId);
        data.putString("launchingFragment", "payload_pickup");
        data.putString("customer_name", customer_name);
        data.putInt("minPhotos", getArguments().getInt("minPhotos"));
        data.putInt("est_weight", getArguments().getInt("est_weight"));
        data.putBoolean("indiana_jones", true);
        // mFragment must be set by the caller first. Each click handler assigns it just before
        // calling here.
        mFragment.setArguments(data);

        if (addToBackStack)
        {
            Log.d(TAG, "swapFragments: add to backstack");
            getFragmentManager().beginTransaction().replace(R.id.content_frame, mFragment).addToBackStack(null).commit();
        }
        else
        {
            Log.d(TAG, "swapFragments: do not add to back stack");
            getFragmentManager().beginTransaction().replace(R.id.content_frame, mFragment).commit();
        }
    }

    private void disableAllButtons()
    {
        // This only greys and disables the three step boxes when the task is failed; otherwise it
        // changes nothing. Re-enabling is done in enableButtons.
        if (taskFailed)
        {
            takeAPicBox.setImageResource(R.drawable.grey_selector);
            takeAPicBox.setEnabled(false);
            checkInFoodBox.setImageResource(R.drawable.grey_selector);
            checkInFoodBox.setEnabled(false);
            addDetailsBox.setImageResource(R.drawable.grey_selector);
            addDetailsBox.setEnabled(false);
        }
    }

    private void enableButtons()
    {
        takeAPicBox.setEnabled(true);
        checkInFoodBox.setEnabled(true);
        addDetailsBox.setEnabled(true);
    }

    private void enableImDoneButton()
    {
        // For example, photos done and 4 of 5 codes scanned keeps the button grey and disabled,
        // while marking the task failed enables it whatever the progress.
        if ((picsTaken && allQRCodesScanned) || taskFailed)
        {
            imDoneButton.setEnabled(true);
            imDoneButton.setBackgroundColor(Color.parseColor("#00a179"));
            // Enabling the container is what lets animationTouchListener receive touches.
            taskItemContainer.setEnabled(true);
        }
        else
        {
            imDoneButton.setEnabled(false);
            imDoneButton.setBackgroundColor(Color.parseColor("#dbdbdb"));
            taskItemContainer.setEnabled(false);
        }

    }

    //Task status options
    private void setTaskStatusImages()
    {
        // The icon pair shows which outcome is selected: the chosen one is drawn in full and the
        // other faded.
        if (taskFailed)
        {
            failedImage.setImageResource(R.drawable.ic_failure_icon);//red X
            successImage.setImageResource(R.drawable.ic_success_icon_25_op);//white check mark
        }
        else
        {
            failedImage.setImageResource(R.drawable.ic_failure_icon_25_op);//white X
            successImage.setImageResource(R.drawable.ic_success_icon);//green check mark
        }
    }

    /**
     * The order matters. The three background setters run before setTaskFailed, so they see
     * taskFailed from the previous sync. enableImDoneButton, setTaskStatusImages and
     * disableAllButtons see the newly read value. setDetailsBox runs after setDetailsAdded and
     * overrides its image. disableAllButtons runs last, so its grey wins over any color set
     * earlier.
     */
    private void syncData()
    {
        setQrBackground();
        setCameraBackground();
        setDetailsAdded();
        setDetailsBox();
        setTaskFailed();
        enableImDoneButton();
        setTaskStatusImages();
        disableAllButtons();
    }

    private void setQrBackground()
    {
        // This shows the progress state only once at least one code is scanned and the payload
        // count is known. The count is compared with the stored payload count.
        if (prefs.contains("num_qr_codes_scanned") && prefs.getInt("num_qr_codes_scanned", 0) > 0 && prefs.contains("payload_list_length"))
        {
            Log.d(TAG, "setQrBackground: started with first if statement");
            // For example, 3 scanned of 5 payloads shows "Checked in: 3 of 5" and leaves
            // allQRCodesScanned false; 5 of 5 sets it true.
            String numQrCodesScanned = "Checked in: " + prefs.getInt("num_qr_codes_scanned", 0) + " of " + prefs.getInt("payload_list_length", 0);
            checkInFoodLabel.setText(numQrCodesScanned);
            checkInFoodLabel.setTypeface(Typeface.DEFAULT_BOLD);
            checkInFoodBox.setImageResource(R.drawable.blue_selector);//blue
            // Uses greater-or-equal, so a count above the payload length also counts as all
            // scanned.
            allQRCodesScanned = prefs.getInt("num_qr_codes_scanned", 0) >= prefs.getInt("payload_list_length", 0);
        }
        else if (noPayloads)
        {
            Log.d(TAG, "setQrBackground: noPayloads = " + noPayloads);
            checkInFoodLabel.setText(R.string.no_payloads);
            checkInFoodBox.setImageResource(R.drawable.blue_selector);//blue
        }
        else if (!taskFailed)
        {
            Log.d(TAG, "setQrBackground: taskFailed = " + taskFailed);
            checkInFoodLabel.setText(R.string.check_in_food);
            checkInFoodBox.setImageResource(R.drawable.green_selector);//green
        }
    }

    private void setCameraBackground()
    {
        // With required photos, picsTaken follows the stored count on each sync. For example,
        // minPhotos 2 and one photo stored shows "1 of 2 pictures taken.", a green box and
        // picsTaken false; two photos make the box blue and picsTaken true.
        if (minPhotos > 0)
        {
            Log.e(TAG, "setCameraBackground: minpics > 0");
            int picsAlreadyTaken = 0;
            if (prefs.contains("num_pics_taken"))
            {
                picsAlreadyTaken = prefs.getInt("num_pics_taken", 0);
            }
            Log.e(TAG, "setCameraBackground: prefs.getString(\"num_pics_taken\", null) " + prefs.getInt("num_pics_taken", 0));
            if (prefs.getInt("num_pics_taken", 0) >= minPhotos)
            {
                takeAPicBox.setImageResource(R.drawable.blue_selector);
                picsTaken = true;
            }
            else
            {
                takeAPicBox.setImageResource(R.drawable.green_selector);
                picsTaken = false;
            }
            String requiredPicsString = picsAlreadyTaken + " of " + minPhotos + " pictures taken.";
            takePhotoLabel.setText(requiredPicsString);
        }
        else if (prefs.contains("num_pics_taken"))
        {
            if (prefs.getInt("num_pics_taken", 0) > 0)
            {
                String numPicsTakenString = "# of pictures taken: " + prefs.getInt("num_pics_taken", 0);
                takePhotoLabel.setText(numPicsTakenString);
                takePhotoLabel.setTypeface(Typeface.DEFAULT_BOLD);
                takeAPicBox.setImageResource(R.drawable.blue_selector);
                picsTaken = true;
            }
            else
            {
                takeAPicBox.setImageResource(R.drawable.green_selector);
            }

        }
        //no pics taken and no pics required, keep button green
        else if (!taskFailed) takeAPicBox.setImageResource(R.drawable.green_selector);
    }

    private void setDetailsAdded()
    {
        // Always paints the box green unless the task is failed. setDetailsBox runs right after
        // and sets the final image from the stored notes.
        boolean detailsAdded = false;

        if (!taskFailed && !detailsAdded)
    {
        addDetailsBox.setImageResource(R.drawable.green_selector);
    }
}

    private void setDetailsBox()
    {
        // Notes count as added only when "check_in_notes" holds a non-empty string; a missing,
        // null or empty value keeps the box green.
        if (prefs.contains("check_in_notes"))
        {
            Log.e(TAG, "setDetailsBox: null? " + (prefs.getString("check_in_notes", null) == null));
            if (prefs.getString("check_in_notes", null) != null && (prefs.getString("check_in_notes", null).length() > 0))
            {
                addDetailsBox.setImageResource(R.drawable.blue_selector);
            }
            else
                {
                addDetailsBox.setImageResource(R.drawable.green_selector);
            }
        }
        else addDetailsBox.setImageResource(R.drawable.green_selector);
    }


    private void setTaskFailed()
    {
        // A stored true sets the flag. A stored false leaves the in-memory value unchanged, and a
        // missing key resets it to false.
        if (prefs.contains("task_failed"))
    {
        if (prefs.getBoolean("task_failed", false)) taskFailed = true;
    }
    else
    {
            taskFailed = false;
        }
    }

    private void deleteFiles()
    {
        // Removes this fixed directory and everything in it. An IOException is only printed, so a
        // failed delete does not stop the completion flow.
        File dir = new File("/storage/emulated/0/CopiaDriveApp/");
        try
        {
            FileUtils.deleteDirectory(dir);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    //swipe down to refresh
    private void refreshContent()
    {
        Log.d(TAG, "refreshContent: started");
        startLoading(null);

        // Logs each stored picture URL, keyed as they were saved, before refetching.
        Map<String,?> keys = urlPrefs.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()){
            Log.d(TAG, "Picture URL's  " +entry.getKey() + ": " + entry.getValue().toString());
        }

        backButton.setVisibility(View.VISIBLE);
        // Replaces the list that the QR click handler and payload messages read. The
        // "payloads_loaded" message then recomputes the stored payload length and weight from it.
        list = ApiSingleton.getInstance().getPayloads(thisTaskId);

        syncData();

        // If DialogUtils reports a timed-out request, responseDone is called here so the dialog
        // shown above does not stay up.
        if (DialogUtils.isRequestTimedOut()) DialogUtils.responseDone();

        TaskActivity taskActivity = (TaskActivity) getActivity();
        taskActivity.setActivityTitle(customer_name);

        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing())
        {
            // Stops the pull-to-refresh spinner once a refresh started by a swipe has been
            // handled.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private final View.OnTouchListener animationTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // The overlay grows from 0 to the button's measured width. For example, a 400-pixel
            // button reaches 200 pixels after 500 of the 1000 ms with the linear interpolator.
            int endWidth = imDoneButton.getMeasuredWidth();

            // A new animator is built on every touch event, but only ACTION_DOWN starts it. The
            // listeners act on the shared isAnimating flag, not on the animator instance.
            final ValueAnimator taskAnimation = ValueAnimator.ofInt(0, endWidth);
            taskAnimation.setDuration(1000);
            taskAnimation.setInterpolator(new LinearInterpolator());
            taskAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    // Once release or a move outside the overlay clears isAnimating, the next
                    // frame resets the overlay to zero width and cancels. Cancelling also calls
                    // onAnimationEnd, which takes the not-armed branch.
                    if (isAnimating)
                    {
                        buttonOverlay.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                        Log.e(TAG, "onAnimationUpdate: width " + ((Integer) animation.getAnimatedValue()));

                    }
                    else
                    {
                        buttonOverlay.getLayoutParams().width = 0;
                        taskAnimation.cancel();
                    }
                    buttonOverlay.requestLayout();
                }
            });

            taskAnimation.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    // Reaching the end with the finger still down arms the submit and changes the
                    // text to ask for release. Either way isAnimating is cleared, so the release
                    // goes to the armed branch.
                    if (isAnimating)
                    {
                        Log.e(TAG, "onAnimationEnd: taskAccepted true");
                        startButtonText.setText(R.string.release_to_complete);
                        taskStartedAnimation = true;
                    }
                    else
                    {
                        Log.e(TAG, "onAnimationEnd: action_up before animation filled");
                        taskStartedAnimation = false;
                        startButtonText.setText(R.string.im_done);
                    }

                    isAnimating = false;
                }
            });

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    Log.e(TAG, "onTouch: ACTION DOWN");
                    Log.d(TAG, "onTouch: ");
                    buttonOverlay.setVisibility(View.VISIBLE);
                    isAnimating = true;
                    taskAnimation.start();
                    // Returning false in every case means the listener never consumes the touch.
                    return false;


                case MotionEvent.ACTION_UP:
                    // Releasing before the full second disarms and sends nothing.
                    if (isAnimating)
                    {
                        Log.d(TAG, "onTouch: ACTION_UP before animation ended, cancel accepting");
                        isAnimating = false;
                        taskStartedAnimation = false;
                    }
                    else if (!isAnimating && taskStartedAnimation)
                    {
                        Log.d(TAG, "onTouch: not animating and taskAccepted is true, accept task (<- FINAL VALIDATION STEP)");

                        //task was marked as failed
                        if (prefs.getBoolean("task_failed", false))
                        {
                            Log.e(TAG, "onTouch: task failed, taskID: " + thisTaskId);

                            Task failedTask = new Task();

                            String failedReason = prefs.getString("failed_reason", null);

                            // Reasons shorter than five characters, or missing, are sent as
                            // "other". For example, "n/a" becomes "other", while "closed" is sent
                            // as is.
                            if (failedReason == null || failedReason.length() < 5)
                            {
                                failedReason = "other";
                            }
                            failedTask.setReason(failedReason);
                            Log.d(TAG, "onTouch: failed reason: " + failedReason);
                            ApiSingleton.getInstance().failTask(thisTaskId, failedTask);
                            // The dialog stays up until a "task_failed", "task_completed" or error
                            // message arrives.
                            startLoading(null);
                        }
                        else //complete task
                        {
                            Log.e(TAG, "onTouch: task completed, taskID: " + thisTaskId);

                            TaskCompleteModel taskCompleteModel = new TaskCompleteModel();

                            // The values of the URL file become the photo list; an empty file
                            // sends no photo list.
                            Map<String,String> keys = (Map<String,String>) urlPrefs.getAll();

                            for(Map.Entry<String,?> entry : keys.entrySet()){
                                Log.d(TAG, "Picture URL's  " +entry.getKey() + ": " + entry.getValue().toString());
                            }

                            List<String> picList = new ArrayList<>(keys.values());

                            if (picList.size() > 0)
                            {
                                taskCompleteModel.setPhotos(picList);

                            }else {
                                Log.e(TAG, "onTouch: no pic urls");
                            }

                            if (prefs.contains("check_in_notes") && prefs.getString("check_in_notes", null) != null)
                            {
                                // Notes of four or more characters are sent; shorter, missing or
                                // null notes are sent as "none". For example, "ok" becomes "none".
                                if (prefs.getString("check_in_notes", null).length() > 3)
                                {
                                    taskCompleteModel.setNotes(prefs.getString("check_in_notes", null));
                                }
                                else
                                {
                                    taskCompleteModel.setNotes("none");
                                }
                            }
                            else
                            {
                                taskCompleteModel.setNotes("none");
                            }

                            if (prefs.contains("pickup_weight"))
                            {
                                // "pickup_weight" is stored as a decimal string by the
                                // "payloads_loaded" handler, so it is parsed back to an int here.
                                // Without the key the weight is sent as 0.
                                int weight = Integer.parseInt(prefs.getString("pickup_weight",null));
                                taskCompleteModel.setEstimatedWeight(weight);
                            }
                            else taskCompleteModel.setEstimatedWeight(0);

                            // If "packaged_food" was never stored, the unprepared field is not set
                            // on the model.
                            if (prefs.contains("packaged_food"))
                            {
                                if (prefs.getBoolean("packaged_food", false)) taskCompleteModel.setUnprepared(true);
                                else taskCompleteModel.setUnprepared(false);

                            }

                            ApiSingleton.getInstance().completeTask(thisTaskId, taskCompleteModel);
                            startLoading(null);
                        }

                    }
                    else
                    {
                        Log.d(TAG, "onTouch: isAnimating is false and/or taskAccepted is false, cancel accepting task");
                        isAnimating = false;
                        taskStartedAnimation = false;
                    }
                    break;

                // A move skips straight to the bounds check below, which can cancel the hold.
                case MotionEvent.ACTION_MOVE:
                    //continue to the position check below
                    break;

                default:
                    // Any other action, such as a cancel, hides the overlay and disarms the hold.
                    buttonOverlay.setVisibility(View.INVISIBLE);
                    isAnimating = false;
                    taskStartedAnimation = false;
                    return false;
            }

            float touchValue = event.getY();

            //set text when moving above or below start button
            if (touchValue < buttonOverlay.getTop() || touchValue > buttonOverlay.getBottom())
            {
                startButtonText.setText(R.string.im_done);
                buttonOverlay.setVisibility(View.INVISIBLE);
                isAnimating = false;
                taskStartedAnimation = false;
            }
            return false;
        }
    };

    //Response items here
    @Subscribe
    public void getMessage(ResponseEvent.InternalMessage message)
    {
        // Every reply arrives on the shared bus as a message string. Cases that can follow a
        // startLoading call use DialogUtils.responseDone to end the wait dialog.
        String responseMessage = message.getMessage();

        switch (responseMessage)
        {

            case "user_logged_out":

                // On logout this sends the user to the home screen with a new-task, clear-top
                // intent.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case "no_payloads":
                noPayloads = true;
                // With nothing to scan, the scan step can never count as done, so only a failure
                // enables the submit button.
                allQRCodesScanned = false;
                Log.e(TAG, "getMessage: no payloads");
                syncData();
                DialogUtils.responseDone();
                break;

            case "on_failure_called_reset":
                startButtonText.setText(R.string.im_done);
                buttonOverlay.setVisibility(View.INVISIBLE);
                break;

            case "payload_uploaded":
                //fall through
            case "payloads_loaded":
                // An upload and a fresh load are handled the same way. For example, payloads
                // weighing 10 and 15 pounds store "25" as "pickup_weight" and 2 as
                // "payload_list_length".
                noPayloads = list.size() == 0;
                numQrCodesTotal = list.size();
                int totalPayloadWeight = 0;
                for (int i=0; i<list.size(); i++){
                    TaskPayload t = list.get(i);
                    totalPayloadWeight = totalPayloadWeight+t.getPounds();
                    Log.e(TAG, "onResume: weight at i: "+t.getPounds());
                }

                // The putString is committed by the apply on the next line, since both go through
                // the same shared editor.
                editor.putString("pickup_weight", String.valueOf(totalPayloadWeight));
                editor.putInt("payload_list_length", list.size()).apply();
                syncData();
                DialogUtils.responseDone();
                break;

            case "task_failed":
            case "task_completed":

                // Either outcome ends the task: the activity is restarted with clear-top, this
                // task's progress preferences are wiped, and the storage directory is deleted. The
                // URL file is not cleared here.
                Intent taskActivityIntent = new Intent(getActivity(), TaskActivity.class);
                taskActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(taskActivityIntent);
                editor.clear().apply();
                deleteFiles();
                DialogUtils.responseDone();
                break;

            case "task_completion_error":
                // A completion error puts the button back to its idle text and hides the overlay
                // so the driver can try again.
                startButtonText.setText(R.string.im_done);
                buttonOverlay.setVisibility(View.INVISIBLE);
                DialogUtils.responseDone();
                break;

            case "payload_uploaded_success":
                // Each successful check-in event adds one to the stored scan count.
                // setQrBackground compares this count against the stored payload count to decide
                // whether all codes are scanned, so a duplicate event for the same payload would
                // count twice.
                int numScanned = prefs.getInt("num_qr_codes_scanned", 0);
                numScanned++;
                editor.putInt("num_qr_codes_scanned", numScanned).apply();
                DialogUtils.responseDone();
                syncData();
                break;

            default:
                break;
        }
    }

}
