/*
 * Runs the drop-off checklist for one task: scanning payload QR codes, taking photos, entering
 * notes, getting a signature and choosing success or failure, then a press-and-hold button that
 * submits completion or failure through ApiSingleton. The state of each step lives in a
 * SharedPreferences file named by the task id, plus a second file named with a "_photos" suffix
 * whose values are sent as photo URLs. syncData reads those preferences back into boolean flags,
 * repaints each step's selector and gates the done button. Bus messages, received between onStart
 * and onStop, recount payloads, advance the scan count and, after completion or failure, clear
 * this task's preferences and delete the local app directory.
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
import com.norridex.drive.ui.activities.SignatureCaptureActivity;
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
 * Task id, status, photo minimum and customer name come from the fragment arguments. The boolean
 * fields below mirror preference keys and are recomputed on each syncData pass.
 */
public class DropOffFoodFragment extends Fragment {

    private static final String TAG = DropOffFoodFragment.class.getSimpleName();

    /**
     * Both request codes are told apart in onActivityResult; any other code goes to the
     * superclass.
     */
    private static final int BARCODE_READER_REQUEST_CODE = 2;
    public static final int SIGNATURE_ACTIVITY = 1;

    /**
     * The next fragment to show. Every handler assigns it just before calling swapFragments, which
     * then replaces its arguments.
     */
    private Fragment mFragment;
    private ImageView buttonOverlay;
    private RelativeLayout taskItemContainer;
    private TextView qrLabel, photoLabel, startButtonText;
    private ImageView checkoutQrBox, checkOutTakePicBox, signatureBox, detailsBox,imDoneButton, successImage,
    failImage;
    private ImageButton backButton;

    /**
     * numQrCodesTotal comes from the payload list size or the stored "list_length". A minPhotos of
     * zero means the photo step is not required.
     */
    private int numQrCodesTotal, status, minPhotos;
    /**
     * Sum of getPounds over all payloads; it is stored as "max_drop_off_amount".
     */
    int totalDropOffWeight;
    private boolean allQRCodesScanned = false;
    private boolean picsTaken = false;
    private boolean gotSignature = false;
    private boolean taskFailed = false;
    /**
     * Gates both the signature box and the done button. It is set by a successful upload message
     * or by a stored scan count above zero.
     */
    private boolean atLeastOneQRScanned = false;
    /**
     * Set when the loaded list is empty or a "no_payloads" message arrives. The QR click uses it
     * to choose between an explanatory dialog and a "please wait" toast.
     */
    boolean noPayloads = false;
    /**
     * Per-task preferences. A single editor is shared by every write, and each write is followed
     * by apply.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private String thisTaskId, customer_name;
    /**
     * True while the hold animation is running and the finger is still down.
     */
    private boolean isAnimating;
    /**
     * Becomes true only when the hold animation runs to its end, so the next release submits the
     * task.
     */
    private boolean foodDroppedOff;
    private Uri mImageCaptureUri;
    private List<TaskPayload> list;
    /**
     * Named task id plus "_photos". At completion every value in it is sent as a photo URL.
     */
    private SharedPreferences urlPrefs;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ScrollView scrollView;
    /** Added to the window's tree observer on the first touch, removed when the view goes. */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

    View v;

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getArguments();

        // Both preference files are keyed by the task id, so each task keeps its own checklist
        // state when the fragment is recreated.
        if (data != null) {
            thisTaskId = data.getString("taskId", null);
            status = data.getInt("status", 0);
            minPhotos = data.getInt("minPhotos", 0);
            customer_name = data.getString("customer_name");

            // For example, task id "42" gives the preference files "42" and "42_photos".
            String filePrefsKey = thisTaskId + "_photos";
            Log.e(TAG, "onCreate: filePrefsKey: " + filePrefsKey);
            prefs = Copia_Drive_Android.getAppContext().getSharedPreferences(thisTaskId, Context.MODE_PRIVATE);
            urlPrefs = Copia_Drive_Android.getAppContext().getSharedPreferences(filePrefsKey, Context.MODE_PRIVATE);

            editor = prefs.edit();
        }

        // With no minimum, the photo step counts as done from the start, so only the QR scan and
        // the signature gate the done button.
        if (minPhotos == 0) {
            picsTaken = true;
        }
        // Opens the wait dialog at once. It is closed through the DialogUtils.responseDone calls
        // in the bus handler and in refreshContent.
        startLoading(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_drop_off_food, container, false);

        ((TaskActivity) getActivity()).getInfoButton().setVisibility(View.VISIBLE);

        buttonOverlay = (ImageView) v.findViewById(R.id.button_color_image_view);
        taskItemContainer = (RelativeLayout) v.findViewById(R.id.button_relative_layout);
        checkoutQrBox = (ImageView) v.findViewById(R.id.checkout_food_qr_image_view);
        checkOutTakePicBox = (ImageView) v.findViewById(R.id.checkout_food_take_photo_image_view);
        signatureBox = (ImageView) v.findViewById(R.id.checkout_food_signature_image_view);
        detailsBox = (ImageView) v.findViewById(R.id.checkout_food_details_image_view);
        ImageView qrImage = (ImageView) v.findViewById(R.id.checkout_food_qr_image);
        ImageView takePictureImage = (ImageView) v.findViewById(R.id.checkout_food_take_picture_image);
        ImageView signatureImage = (ImageView) v.findViewById(R.id.checkout_food_signature_image);
        ImageView notesImage = (ImageView) v.findViewById(R.id.checkout_food_notes_image);
        qrLabel = (TextView) v.findViewById(R.id.checkout_food_qr_label);
        photoLabel = (TextView) v.findViewById(R.id.checkout_food_photo_label);
        TextView signatureLabel = (TextView) v.findViewById(R.id.checkout_food_signature_label);
        TextView detailsLabel = (TextView) v.findViewById(R.id.checkout_food_details_label);
        TextView taskStatusTask = (TextView) v.findViewById(R.id.checkout_food_task_status_task);
        ImageView successBox = (ImageView) v.findViewById(R.id.checkin_food_success_button_image_box);
        ImageView failBox = (ImageView) v.findViewById(R.id.fail_box_image_view);
        successImage = (ImageView) v.findViewById(R.id.checkout_food_success_image_view);
        failImage = (ImageView) v.findViewById(R.id.checkin_food_fail_icon);
        TextView successText = (TextView) v.findViewById(R.id.checkout_food_success_text);
        TextView failText = (TextView) v.findViewById(R.id.checkout_food_fail_text);
        startButtonText = (TextView) v.findViewById(R.id.save_button_text);
        scrollView = (ScrollView) v.findViewById(R.id.drop_off_scroll_view);
        imDoneButton = (ImageView) v.findViewById(R.id.checkout_food_im_done_button);
        // Starts disabled; enableImDoneButton decides on each syncData pass.
        imDoneButton.setEnabled(false);
        mSwipeRefreshLayout= (SwipeRefreshLayout) v.findViewById(R.id.activity_main_swipe_refresh_layout);


        // Pull-to-refresh re-fetches the payload list and repaints through refreshContent.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshContent();
                    }
                }
        );

        // The back button belongs to the activity. onPause hides it and refreshContent shows it
        // again.
        backButton = ((TaskActivity) getActivity()).getBackButton();
        ImageButton mInfoButton = ((TaskActivity) getActivity()).getInfoButton();

        // The hold gesture listens on the container. enableImDoneButton enables and disables the
        // container too, and a disabled view does not pass touches to its OnTouchListener.
        taskItemContainer.setOnTouchListener(animationTouchListener);

        // Replaces this screen with the task list without adding to the back stack, so the system
        // back key does not return here.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "onClick: pressed");
                mFragment = new MyTasksFragment();
                ((TaskActivity) getActivity()).setActivityTitle("My Tasks");
                swapFragments(false);
            }
        });

        // The overview is added to the back stack, so back returns to this checklist.
        mInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFragment = new TaskOverviewFragment();
                swapFragments(true);
            }
        });

        checkoutQrBox.setOnClickListener(QrClickListener);

        checkOutTakePicBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the task id under "task_id". The photo count is later read from
                // "num_pics_taken" in setPicsTakenBackground.
                Intent galleryIntent = new Intent(Copia_Drive_Android.getAppContext(), TaskPhotoGalleryFragment.class);
                galleryIntent.putExtra("task_id", thisTaskId);
                startActivity(galleryIntent);
            }
        });

        detailsBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bundle built here is replaced inside swapFragments, which puts the same
                // "launchingFragment" value into its own bundle.
                mFragment = new CheckOutDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("launchingFragment", "payload_drop_off");
                mFragment.setArguments(bundle);
                swapFragments(true);
            }
        });

        checkOutTakePicBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent galleryIntent = new Intent(Copia_Drive_Android.getAppContext(), TaskPhotoGalleryFragment.class);
                galleryIntent.putExtra("task_id", thisTaskId);
                startActivity(galleryIntent);
            }
        });

        detailsBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mFragment = new CheckOutDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("launchingFragment", "payload_drop_off");
                mFragment.setArguments(bundle);
                swapFragments(true);

            }
        });

        signatureBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the task id and, when the bus handler has stored a checked-out weight,
                // that weight as a string. The result comes back to onActivityResult under
                // SIGNATURE_ACTIVITY.
                Intent signatureIntent = new Intent(Copia_Drive_Android.getAppContext(),
                        SignatureCaptureActivity.class);
                signatureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                signatureIntent.putExtra("task_id", thisTaskId);
                if(prefs.contains("drop_off_weight")) {
                    String weightString = prefs.getString(
                            "drop_off_weight", null);
                    signatureIntent.putExtra(
                            "drop_off_weight", weightString);
                }
                startActivityForResult(signatureIntent, SIGNATURE_ACTIVITY);
            }
        });

        successBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writing false, rather than removing the key, makes setTaskFailed leave the field
                // untouched. That is why the field is reset here as well.
                taskFailed = false;
                editor.putBoolean("task_failed", false);
                editor.apply();

                // Re-enables the four boxes that disableAllButtons turned off while the task was
                // marked failed.
                enableButtons();
                syncData();
            }
        });

        failBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only opens the reason screen on the back stack; nothing here marks the task
                // failed.
                mFragment = new TaskFailedReasonFragment();
                Bundle bundle = new Bundle();
                bundle.putString("launchingFragment", "payload_drop_off");
                mFragment.setArguments(bundle);
                swapFragments(true);
            }
        });

        // Pull-to-refresh is enabled only while the scroll view is at the top, so dragging down
        // inside the content scrolls it instead of refreshing.
        onScrollChangedListener = new
                ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        if(scrollView.getScrollY() == 0) {
                            mSwipeRefreshLayout.setEnabled(true);
                        }
                        else {
                            mSwipeRefreshLayout.setEnabled(false);
                        }
                    }
                };

        // Attaches the scroll listener on the first touch. If the cached observer is no longer
        // alive, a fresh one is fetched and the listener is removed before being added, so it is
        // not registered twice. Returning false leaves the scroll view's own touch handling
        // intact.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (observer == null) {
                    observer = scrollView.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                } else if (!observer.isAlive()) {
                    observer = scrollView.getViewTreeObserver();
                    observer.removeOnScrollChangedListener(onScrollChangedListener);
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                return false;
            }
        });
        // call UI update and button visibility modifications here
        syncData();
        enableImDoneButton();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so bus messages reach this
        // fragment only while it is started.
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with refreshContent in onResume, which makes the back button visible again.
        backButton.setVisibility(View.GONE);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so results that other screens wrote to the preferences, such as
        // photo counts or notes, show up when the user returns here.
        refreshContent();

    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener from the current observer, matching the lazy add in the scroll
        // view's touch listener.
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    @Subscribe
    public void getMessage(ResponseEvent.InternalMessage msg) {
        // Dispatches on the message string; any message not listed is ignored.
        String message = msg.getMessage();

        switch (message) {
            // Worked example: payloads of 10, 20 and 30 lb with statuses 2, 1 and 2 give a
            // max_drop_off_amount of 60 and a drop_off_weight of "40".
            case "payloads_loaded":
            case "payload_uploaded":
                // recount the payloads and store the total and checked-out weights
                numQrCodesTotal = list.size();
                // An empty list marks "no payloads", so the QR click shows the dialog instead of
                // the loading toast.
                noPayloads = numQrCodesTotal > 0 ? false : true;
                totalDropOffWeight = 0;
                int currentWeightTotal = 0;
                for(int i = 0; i < list.size(); i++)
                {
                    TaskPayload t = list.get(i);
                    totalDropOffWeight += t.getPounds();
                    if(t.getStatus() == 2) {
                        currentWeightTotal += t.getPounds();
                    }
                }
                // Stored as a string because both the signature intent and the completion path
                // read it with getString; completion parses it with Integer.parseInt.
                editor.putString("drop_off_weight", String.valueOf(currentWeightTotal));
                editor.putInt("max_drop_off_amount", totalDropOffWeight);
                editor.apply();

                DialogUtils.responseDone();
                break;

            case "payload_uploaded_success":
                // Each successful upload adds exactly one to the stored count; setQrBackground
                // turns that count into the "Checked in" label.
                int numScanned = prefs.getInt("num_qr_codes_scanned", 0);
                numScanned++;
                editor.putInt("num_qr_codes_scanned", numScanned);
                editor.apply();
                atLeastOneQRScanned = true;
                DialogUtils.responseDone();
                syncData();
                break;

            case "task_completion_error":
                // Resets the hold button's text and overlay so the user can hold again and retry.
                startButtonText.setText(R.string.im_done);
                buttonOverlay.setVisibility(View.INVISIBLE);
                DialogUtils.responseDone();
                break;
            case "no_payloads":
                noPayloads = true;
                Log.e(TAG, "getOttoMessage: no payloads");
            break;
            case "on_failure_called_reset":
                startButtonText.setText(R.string.im_done);
                buttonOverlay.setVisibility(View.INVISIBLE);
                DialogUtils.responseDone();
                break;

            case "task_completed":
                // Relaunches TaskActivity, then clears every key in this task's preference file
                // and deletes the local app directory.
                Intent completeIntent = new Intent(getActivity(), TaskActivity.class);
                startActivity(completeIntent);
                // clear the sharedprefs
                editor.clear();
                editor.apply();
                deleteFiles();
                break;

            case "task_failed":
                Intent failedIntent = new Intent(getActivity(), TaskActivity.class);
                startActivity(failedIntent);
                // clear the sharedprefs
                editor.clear();
                editor.apply();
                deleteFiles();
                break;
            case "user_logged_out":
                // Sends the user to the home screen through a HOME-category main intent.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Task task;

        if(requestCode == BARCODE_READER_REQUEST_CODE) {
            // the barcode reader reports success with result code 0
            if(resultCode == CommonStatusCodes.SUCCESS && data != null) {
                String[] barcodes = data.getExtras().getStringArray("Barcode");

                Log.e(TAG, "onActivityResult: barcodes was null: " + (barcodes == null));

                task = new Task();
                task.setTaskId(thisTaskId);
                startLoading(null);

                if(barcodes != null && barcodes.length > 0) {
                    for(String resultBarcode : barcodes) {
                        Log.e(TAG, "onActivityResult: barcode: " + resultBarcode);
                        ApiSingleton.getInstance().checkOutPayload(resultBarcode, task);
                    }
                }
            }
        } else if(requestCode == SIGNATURE_ACTIVITY) {
            Log.e(TAG, "onActivityResult: result code: " + resultCode);
            // Only a cancelled signature is handled here: the flag is cleared both in the
            // preferences and in the field. Any other result leaves the stored "got_signature"
            // value for setSignatureBackground to read.
            if(resultCode == Activity.RESULT_CANCELED) {
                editor.putBoolean("got_signature", false);
                editor.apply();
                gotSignature = false;
                signatureBox.setImageResource(R.drawable.green_selector);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Runs for every request code, including those passed to the superclass, so the checklist
        // is repainted after any returned activity.
        syncData();
    }

    /**
     * Builds three parallel arrays in which index i describes the same payload, and hands them to
     * the scanner along with the task id and a drop-off flag. It also stores "list_length", which
     * setListLength keeps, and the weight total. For example, two payloads of 15 and 25 lb store a
     * list_length of 2 and a max_drop_off_amount of 40.
     */
    private final View.OnClickListener QrClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int testSize = list.size();

            if(testSize > 0) {

                totalDropOffWeight = 0;
                editor.putInt("list_length", list.size());
                editor.apply();

                String[] qrArray = new String[testSize];
                int[] typeArray = new int[testSize];
                int[] statusArray = new int[testSize];

                for (int i = 0; i < qrArray.length; i++) {
                    totalDropOffWeight += list.get(i).getPounds();
                    qrArray[i] = list.get(i).getPayloadId();
                    typeArray[i] = list.get(i).getType();
                    statusArray[i] = list.get(i).getStatus();
                    Log.e(TAG, "onCreateView: payload id: " + list.get(i).getPayloadId());
                    Log.e(TAG, "onClick: type: " + list.get(i).getType());
                    Log.e(TAG, "onClick: status: " + list.get(i).getStatus());

                }


                numQrCodesTotal = testSize;
                editor.putInt("max_drop_off_amount", totalDropOffWeight);
                editor.apply();
                Intent qrIntent = new Intent(Copia_Drive_Android.getAppContext(), BarcodeCaptureActivity.class);
                qrIntent.putExtra("qr_codes", qrArray);
                qrIntent.putExtra("payload_type", typeArray);
                qrIntent.putExtra("payload_status", statusArray);
                qrIntent.putExtra("taskId", thisTaskId);
                qrIntent.putExtra("isDropoff", true);
                startActivityForResult(qrIntent, BARCODE_READER_REQUEST_CODE);
            } else {
                // An empty list means either that loading has finished and found nothing, so a
                // dialog explains it, or that the data has not arrived yet, so a toast asks the
                // user to wait.
                if(noPayloads) {
                    FragmentManager manager = getFragmentManager();
                    MyAlertDialogFragment dialog = new MyAlertDialogFragment();
                    String message = "It looks like this customer hasn't prepared any payloads. Give " +
                            "us a call and we'll enter one for you.";
                    dialog.setMessage(message);
                    dialog.show(manager, "fragment_edit_name");
                } else {
                    Toast.makeText(Copia_Drive_Android.getAppContext(),
                            "Please wait for data to finish loading", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Gives the target a fresh bundle, discarding any it had. The bundle holds status, task id,
     * customer name and "launchingFragment" set to "payload_drop_off", minPhotos and est_weight
     * re-read from this fragment's own arguments (0 when absent), and "indiana_jones" set to true.
     */
    private void swapFragments(boolean shouldAddToBackStack) {
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putString("taskId", thisTaskId);
        bundle.putString("launchingFragment", "payload_drop_off");
        bundle.putString("customer_name", customer_name);
        bundle.putInt("minPhotos", getArguments().getInt("minPhotos"));
        bundle.putInt("est_weight", getArguments().getInt("est_weight"));
        bundle.putBoolean("indiana_jones", true);
        mFragment.setArguments(bundle);

        // With the back stack, back returns to this checklist; without it, the replacement is
        // permanent.
        if(shouldAddToBackStack) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, mFragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, mFragment).commit();
        }
    }

    /**
     * Order matters. setTaskFailed runs before the signature, done-button and status-image steps
     * so they see the current failed flag, and disableAllButtons runs last so its grey images
     * override the colours painted above. The QR and photo steps run earlier and read the failed
     * flag as the previous pass left it.
     */
    private void syncData(){
        // call each of these from within syncData method
        setQrBackground();
        setPicsTakenBackground();
        setDetailsEntered();
        setTaskFailed();
        setSignatureBackground();
        setListLength();
        enableImDoneButton();
        setTaskStatusImages();
        disableAllButtons();
    }

    private void disableAllButtons() {
        // Only greys out and disables the boxes; re-enabling happens in enableButtons when success
        // is chosen.
        if (taskFailed) {
            Log.e(TAG, "disableAllButtons: ");
            checkoutQrBox.setImageResource(R.drawable.grey_selector);
            checkoutQrBox.setEnabled(false);
            checkOutTakePicBox.setImageResource(R.drawable.grey_selector);
            checkOutTakePicBox.setEnabled(false);
            signatureBox.setImageResource(R.drawable.grey_selector);
            signatureBox.setEnabled(false);
            detailsBox.setImageResource(R.drawable.grey_selector);
            detailsBox.setEnabled(false);
        }
    }

    private void enableButtons() {
        checkOutTakePicBox.setEnabled(true);
        checkoutQrBox.setEnabled(true);
        detailsBox.setEnabled(true);
        signatureBox.setEnabled(true);

    }

    private void enableImDoneButton() {

        Log.e(TAG, "enableImDoneButton: picsTaken: " + picsTaken);
        Log.e(TAG, "enableImDoneButton: allQRCodesScanned: " + allQRCodesScanned);
        Log.e(TAG, "enableImDoneButton: gotSignature: " + gotSignature);
        if(imDoneButton != null) {

            // && binds tighter than ||, so a failed task alone enables the button. Otherwise
            // photos, at least one scan and a signature are all needed: for example, photos done
            // and one scan with no signature leaves it disabled.
            if (picsTaken && atLeastOneQRScanned && gotSignature || taskFailed) {
                imDoneButton.setEnabled(true);
                // One colour marks the enabled state and another the disabled one. The container's
                // enabled state decides whether the hold gesture is received.
                imDoneButton.setBackgroundColor(Color.parseColor("#00a179"));
                taskItemContainer.setEnabled(true);
            } else {
                imDoneButton.setEnabled(false);
                imDoneButton.setBackgroundColor(Color.parseColor("#dbdbdb"));
                taskItemContainer.setEnabled(false);
            }
        }
    }

    private void setTaskStatusImages() {

        // The chosen outcome gets its full icon and the other outcome gets its "_25_op" variant.
        if(taskFailed) {

            failImage.setImageResource(R.drawable.ic_failure_icon);
            successImage.setImageResource(R.drawable.ic_success_icon_25_op);
        } else {

            failImage.setImageResource(R.drawable.ic_failure_icon_25_op);
            successImage.setImageResource(R.drawable.ic_success_icon);
        }
    }

    private void refreshContent() {
        Log.d(TAG, "refreshContent: started");
        backButton.setVisibility(View.VISIBLE);

        // Replaces the list before syncData, so the QR click and the bus recount work on the
        // newest fetch.
        list = ApiSingleton.getInstance().getPayloads(thisTaskId);
        syncData();

        // Closes a wait dialog whose request has timed out, so a stuck loader does not block the
        // screen.
        if(DialogUtils.isRequestTimedOut()) {
            DialogUtils.responseDone();
        }
        TaskActivity taskActivity = (TaskActivity) getActivity();
        taskActivity.setActivityTitle(customer_name);
        // Stops the pull-to-refresh spinner once a refresh has been handled.
        if(mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void startLoading(String str) {
        Log.e(TAG, "startLoading: ");
        // A null argument shows "Working...".
        String loadStr = str != null ? str : "Working...";
        DialogUtils.showWaitProgressDialog(getActivity(), loadStr, true);
    }


    private void setQrBackground() {

        // The label is built from two keys. For example, 2 stored scans and a stored
        // "payload_list_length" of 3 give "Checked in: 2 of 3". With numQrCodesTotal at 3,
        // allQRCodesScanned stays false until the count reaches 3.
        if(prefs.contains("num_qr_codes_scanned") && prefs.getInt("num_qr_codes_scanned", 0) > 0) {
            String qrString = "Checked in: " + prefs.getInt("num_qr_codes_scanned",
                    0) + " of " + prefs.getInt("payload_list_length", 0);
            qrLabel.setText(qrString);
            qrLabel.setTypeface(Typeface.DEFAULT_BOLD);
            checkoutQrBox.setImageResource(R.drawable.blue_selector);

            Log.e(TAG, "syncData: num_qr_codes_scanned " + prefs.getInt("num_qr_codes_scanned", 0));
            atLeastOneQRScanned = true;
            allQRCodesScanned = prefs.getInt("num_qr_codes_scanned", 0) >= numQrCodesTotal;
        } else {
            // With no scans, the box turns green unless the task is failed; a failed task keeps
            // the grey image from disableAllButtons.
            if(!taskFailed) {
                checkoutQrBox.setImageResource(R.drawable.green_selector);
            }
        }
    }

    private void setPicsTakenBackground() {

        int numTaken;
        // With a minimum set, picsTaken follows the count. For example, a minimum of 3 with 2
        // taken shows "2 of 3 pictures taken.", paints green and sets picsTaken to false.
        if(minPhotos > 0) {
            int picsAlreadyTaken = 0;
            if(prefs.contains("num_pics_taken")) {
                picsAlreadyTaken = prefs.getInt("num_pics_taken", 0);
            }

            numTaken = prefs.getInt("num_pics_taken", 0);
            if(numTaken >= minPhotos) {
                checkOutTakePicBox.setImageResource(R.drawable.blue_selector);
                picsTaken = true;
            } else {
                checkOutTakePicBox.setImageResource(R.drawable.green_selector);
                picsTaken = false;
            }
            String taskString = picsAlreadyTaken + " of " + minPhotos + " pictures taken.";
            photoLabel.setText(taskString);
        } else {
            if(prefs.contains("num_pics_taken")) {
                if(prefs.getInt("num_pics_taken", 0) > 0) {
                    String label = "# of pictures taken: " + prefs.getInt("num_pics_taken", 0);
                    photoLabel.setText(label);
                    photoLabel.setTypeface(Typeface.DEFAULT_BOLD);
                    checkOutTakePicBox.setImageResource(R.drawable.blue_selector);
                    picsTaken = true;
                } else {
                    checkOutTakePicBox.setImageResource(R.drawable.green_selector);
                }
            } else {
                if(!taskFailed) {
                    checkOutTakePicBox.setImageResource(R.drawable.green_selector);
                }
            }
        }
    }

    private void setDetailsEntered() {
        if(prefs.contains("drop_off_notes")) {

            // Any note longer than one character marks the step done. Completion applies a
            // stricter limit, so a note of "ok" turns this box blue but is sent as "none".
            if(prefs.getString("drop_off_notes", null).length() > 1) {
                detailsBox.setImageResource(R.drawable.blue_selector);
            } else {
                detailsBox.setImageResource(R.drawable.green_selector);
            }
        } else {
            detailsBox.setImageResource(R.drawable.green_selector);
        }
    }

    private void setTaskFailed() {
        // A stored true sets the flag and a missing key clears it. A stored false leaves the field
        // as it is, which is why the success click resets the field itself.
        if(prefs.contains("task_failed")) {
            // task was failed
            if(prefs.getBoolean("task_failed", false)) {
                taskFailed = true;
            }
        } else {
            taskFailed = false;
        }
    }

    private void setListLength() {
        // Only a positive stored length replaces the total taken from the list.
        if(prefs.contains("list_length")) {
            if(prefs.getInt("list_length", 0) > 0) {
                numQrCodesTotal = prefs.getInt("list_length", 0);
            }
        }
    }

    private void setSignatureBackground() {
        // A stored flag decides the colour and keeps the box enabled either way.
        if(prefs.contains("got_signature")) {
            if(prefs.getBoolean("got_signature", false)) {
                gotSignature = true;
                signatureBox.setImageResource(R.drawable.blue_selector);
                signatureBox.setEnabled(true);
            } else {
                signatureBox.setImageResource(R.drawable.green_selector);
                signatureBox.setEnabled(true);
            }
        } else {
            // With no stored flag, the box stays grey and disabled until a first scan. After that
            // it turns green and enabled, unless the task is failed.
            if(!atLeastOneQRScanned) {
                signatureBox.setImageResource(R.drawable.grey_selector);
                signatureBox.setEnabled(false);
            } else if(!taskFailed){
                signatureBox.setImageResource(R.drawable.green_selector);
                signatureBox.setEnabled(true);
            }
        }
    }

    /**
     * A new animator is built on every touch event but is started only on ACTION_DOWN. It widens
     * the overlay from 0 to the done button's measured width over one second. Releasing early sets
     * isAnimating to false, so the next update shrinks the overlay to 0 and cancels the animator;
     * ValueAnimator calls onAnimationEnd after a cancel, which restores the button text.
     */
    private final View.OnTouchListener animationTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            int endWidth = imDoneButton.getMeasuredWidth();

            final ValueAnimator taskAnimation = ValueAnimator.ofInt(0, endWidth);
            taskAnimation.setDuration(1000); // msec
            taskAnimation.setInterpolator(new LinearInterpolator());
            taskAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    if(isAnimating) {
                        buttonOverlay.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                        Log.e(TAG, "onAnimationUpdate: width " + (int) animation.getAnimatedValue());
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
                    // Holding through the whole second arms the release: the text prompts the user
                    // to release, and foodDroppedOff lets the following ACTION_UP submit the task.
                    if (isAnimating) {
                        Log.e(TAG, "onAnimationEnd: taskAccepted true");
                        startButtonText.setText(R.string.release_to_complete);
                        foodDroppedOff = true;
                    } else {
                        Log.e(TAG, "onAnimationEnd: action_up before animation filled");
                        startButtonText.setText(R.string.im_done);
                        foodDroppedOff = false;
                    }
                    isAnimating = false;
                }
            });

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // start animation
                    Log.e(TAG, "onTouch: ACTION DOWN");
                    buttonOverlay.setVisibility(View.VISIBLE);
                    isAnimating = true;
                    taskAnimation.start();
                    return false;
                case MotionEvent.ACTION_UP:

                    // A release while the animation is still running only disarms it; the update
                    // listener then stops the animator.
                    if (isAnimating) {
                        Log.d(TAG, "onTouch: ACTION_UP before animation ended, cancel accepting");
                        isAnimating = false;
                        foodDroppedOff = false;
                    } else if (!isAnimating && foodDroppedOff) {

                        Log.d(TAG, "onTouch: not animating and taskAccepted is true, accept task (<- FINAL VALIDATION STEP)");

                        // Failure path: a missing reason, or one shorter than 5 characters such as
                        // "n/a", is sent as "other".
                        if (prefs.getBoolean("task_failed", false)) {
                            Log.e(TAG, "onTouch: task failed");
                            Task t = new Task();
                            String reason = prefs.getString("failed_reason", null);
                            if (reason == null || reason.length() < 5) {
                                reason = "other";
                            }

                            t.setReason(reason);
                            Log.d(TAG, "onTouch: failed reason: " + reason);
                            ApiSingleton.getInstance().failTask(thisTaskId, t);

                            startLoading(null);
                        } else {

                            Log.e(TAG, "onTouch: task completed");
                            TaskCompleteModel task = new TaskCompleteModel();

                            // Every value in the "_photos" preference file becomes one photo URL.
                            // When the file is empty, no photo list is set on the request.
                            Map<String, String> pics = (Map<String, String>) urlPrefs.getAll();

                            for(Map.Entry<String,?> entry : pics.entrySet()){
                                Log.d(TAG, "Picture URL's  " + entry.getKey() + ": "
                                        + entry.getValue().toString());
                            }

                            List<String> pictureUrls = new ArrayList<>(pics.values());
                            if(pictureUrls.size() > 0) {
                                task.setPhotos(pictureUrls);
                            } else {
                                Log.e(TAG, "onTouch: no pic urls");
                            }

                            // Notes longer than 3 characters are sent as written and shorter ones
                            // as "none"; with no stored notes, the notes field is left unset.
                            if(prefs.contains("drop_off_notes")) {
                                if (prefs.getString("drop_off_notes", null) != null) {
                                    if (prefs.getString("drop_off_notes", null).length() > 3) {
                                        task.setNotes(prefs.getString("drop_off_notes", null));
                                    } else {
                                        task.setNotes("none");
                                    }
                                }
                            }
                            // A stored signature URL is required. Without it an error dialog is
                            // shown and nothing is submitted.
                            if(prefs.contains("signature_url")) {
                                task.setCompleteSignature(prefs.getString("signature_url", null));
                            } else {
                                DialogUtils.showErrorDialog(getContext(),
                                        "Please collect a signature before completing this drop off");
                                return false;
                            }

                            if(prefs.contains("drop_off_weight")) {
                                String weightString = prefs.getString(
                                        "drop_off_weight", null);
                                // Parses the string stored by the bus handler's recount as the
                                // estimated weight.
                                int weight = Integer.parseInt(weightString);
                                task.setEstimatedWeight(weight);
                            }

                            // The outcome arrives on the bus as "task_completed" or as one of the
                            // reset messages handled in getMessage.
                            ApiSingleton.getInstance().completeTask(thisTaskId, task);
                            startLoading(null);
                        }

                    } else {
                        Log.d(TAG, "onTouch: isAnimating is false and/or taskAccepted is false, cancel accepting task");
                        isAnimating = false;
                        foodDroppedOff = false;
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    break;
                // Any other action, ACTION_CANCEL for example, hides the overlay and disarms the
                // gesture.
                default:
                    Log.d(TAG, "onTouch: event.getAction() in default " + event.getAction());
                    buttonOverlay.setVisibility(View.INVISIBLE);
                    isAnimating = false;
                    foodDroppedOff = false;
                    Log.d(TAG, "onTouch: taskAccepted = " + foodDroppedOff);
                    Log.d(TAG, "onTouch: isAnimating = " + isAnimating);
                    return false;
            }

            // Reached after ACTION_UP or ACTION_MOVE. A finger above or below the overlay resets
            // the button, and clearing isAnimating makes the running animator cancel itself on its
            // next update.
            float yAxis = event.getY();
            // if outside bounds, back out
            if(yAxis < buttonOverlay.getTop() || yAxis > buttonOverlay.getBottom()) {
                startButtonText.setText(R.string.im_done);
                buttonOverlay.setVisibility(View.INVISIBLE);
                isAnimating = false;
                foodDroppedOff = false;
            }

            return false;
        }
    };

    /**
     * Removes the directory and everything under it. An IOException is only printed, so the caller
     * carries on either way.
     */
    private void deleteFiles() {
        String cpdir = "/storage/emulated/0/CopiaDriveApp/";
        File cFiles = new File(cpdir);
        try {
            FileUtils.deleteDirectory(cFiles);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs the same recount and stores the same preferences as the QR click listener, without
     * building an intent or launching the scanner.
     */
    private void loadQrData() {
        int testSize = list.size();

        if(testSize > 0) {

            totalDropOffWeight = 0;
            editor.putInt("list_length", list.size());
            editor.apply();

            String[] qrArray = new String[testSize];
            int[] typeArray = new int[testSize];
            int[] statusArray = new int[testSize];

            for (int i = 0; i < qrArray.length; i++) {
                totalDropOffWeight += list.get(i).getPounds();
                qrArray[i] = list.get(i).getPayloadId();
                typeArray[i] = list.get(i).getType();
                statusArray[i] = list.get(i).getStatus();
                Log.e(TAG, "onCreateView: payload id: " + list.get(i).getPayloadId());
                Log.e(TAG, "onClick: type: " + list.get(i).getType());
                Log.e(TAG, "onClick: status: " + list.get(i).getStatus());

            }

            numQrCodesTotal = testSize;
            editor.putInt("max_drop_off_amount", totalDropOffWeight);
            editor.apply();
        }
    }
}
