/*
 * Shows one task by id and lets the driver start it or mark arrival. onCreateView fetches the task
 * with Retrofit and fills address, arrival time, contact and instruction views, which start as
 * grey placeholders. It also places a marker on a Google Map once both the map and the task are
 * ready, whichever comes second. A press-and-hold button with a one-second fill animation sends
 * the start (status 1) or arrival (status 2) request through ApiSingleton. The results come back
 * as Otto bus messages in getMessage, which advance status, write SharedPreferences or swap in the
 * next fragment; the bus is registered only between onStart and onStop.
 */
package com.norridex.drive.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.Task;
import com.norridex.drive.telemetry.LocationDataSingleton;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.utils.DialogUtils;
import com.norridex.drive.utils.GlobalBus;
import com.norridex.drive.utils.OttoUtils.ResponseEvent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnMapReadyCallback so onActivityCreated can pass this fragment to getMapAsync and
 * receive the map in onMapReady.
 */
public class TaskOverviewFragment extends Fragment implements OnMapReadyCallback {
    private static final String TAG = "TaskOverviewFragment";

    private ImageButton backButton;

    /**
     * Set true on a 200 response and again for a non-null task in generateTaskFromResponse. The
     * dial and map click handlers wait for it, and onMapReady uses it to replay a task that loaded
     * before the map.
     */
    private boolean responseReceived = false;
    /**
     * Set only in onMapReady when a location permission is granted; while false,
     * generateTaskFromResponse fills the text but adds no marker and moves no camera.
     */
    private boolean mapReady = false;
    /**
     * Starts true and becomes false only for a type 1 task; getMessage uses it to choose between
     * pickup and drop-off follow-up fragments.
     */
    private boolean isPickup = true;
    /**
     * Uptime in milliseconds of the previous ACTION_UP, compared on the next release to spot quick
     * taps; 0 until the first release.
     */
    private long time = 0;

    private TextView addressTextView;
    private TextView addressCityTextView;
    private TextView arrivalTimeTextView;
    private TextView UserNameTextView;
    private TextView instructionsTextView;
    private GoogleMap map;
    /**
     * Empty until a task loads; the dial handler builds "tel: " plus this value.
     */
    private String taskPhoneNumber = "";
    private String customerName = "";
    /**
     * A geo: URI searching for the task's street; null until a task loads, which is why the
     * address handler checks responseReceived first.
     */
    private Uri location;
    /**
     * Starts as the application context and is replaced with the hosting activity in onCreateView
     * and onActivityCreated, so dialogs, toasts and permission checks use the activity.
     */
    private Context mContext = Copia_Drive_Android.getAppContext();
    /**
     * Read from the "indiana_jones" argument; when true the hold button is hidden and back pops
     * the back stack instead of opening MyTasksFragment.
     */
    private Boolean indianaJones;

    private View rootView;

    /**
     * The fragment shown next; it must be set before swapFragments, which gives it arguments and
     * puts it in content_frame.
     */
    private Fragment mFragment;
    private SupportMapFragment supportMapFragment;
    private TextView startButtonText;
    private ImageView startTaskButton;
    private ImageView buttonOverlay;
    /**
     * Copied from the task at the end of generateTaskFromResponse; getMessage uses it on
     * "ive_arrived" to choose a payload or non-payload follow-up fragment.
     */
    private boolean isPayloadEligible;
    /**
     * Indexes statusTextArray. On release, 1 sends a start request and 2 an arrival request;
     * getMessage moves it to 2 on "task_started" and 3 on "ive_arrived".
     */
    private int status;
    private String thisTaskId;
    /**
     * True while the hold animation runs. It is cleared by an early release, by the animation end
     * listener, or by any other touch action, and the update listener collapses the overlay once
     * it is false.
     */
    private boolean isAnimating;
    /**
     * True only when the animation reached its end while the finger was still down; the next
     * ACTION_UP then sends the request.
     */
    private boolean taskStartedAnimation;

    /**
     * The "task_manager" preferences. "already_started_task" blocks starting a second task, and a
     * key equal to a task id marks that task as started.
     */
    private final SharedPreferences managerPref = Copia_Drive_Android.getAppContext()
            .getSharedPreferences("task_manager", Context.MODE_PRIVATE);
    /**
     * One editor reused by getMessage; its writes are saved only when apply is called.
     */
    private final SharedPreferences.Editor managerEditor = managerPref.edit();

    /**
     * Taken from the pickup or drop-off address. If either coordinate is exactly zero,
     * isDriverFarFromTaskLocation treats the position as unknown.
     */
    private double taskLat;
    private double taskLng;
    /** The task last loaded, kept so a map that gets ready after it can still show it. */
    private Task mTask;

    /**
     * Button label per status, for indexes 0 to 4: 0 and 1 read the start text, 2 the arrived
     * text, 3 and 4 the done text. Callers check status <= 3 before indexing.
     */
    int[] statusTextArray = {R.string.start_task_button_text, R.string.start_task_button_text, R.string.ive_arrived, R.string.im_done, R.string.im_done};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapsInitializer.initialize(Copia_Drive_Android.getAppContext());
        // Arguments come from the fragment that opened this one; "taskId" defaults to null and
        // "status" to 0 when absent.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            thisTaskId = bundle.getString("taskId", null);
            status = bundle.getInt("status", 0);
            indianaJones = bundle.getBoolean("indiana_jones");
            customerName = bundle.getString("customer_name");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // From here on, dialogs and toasts in this fragment use the activity rather than the
        // application context.
        mContext = getActivity();

        try {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_task_overview, container, false);
        } catch (InflateException e) {
            /* inflation failure is ignored */
        }


        MapsInitializer.initialize(Copia_Drive_Android.getAppContext());

        // The coloured image behind the button label; the hold animation grows its width from 0 to
        // the button width.
        buttonOverlay = rootView.findViewById(R.id.button_color_image_view);
        RelativeLayout taskItemContainer = rootView.findViewById(R.id.button_relative_layout);

        // In this mode the hold button and its container are hidden, so the task can be viewed but
        // not started or marked arrived.
        if (indianaJones) {
            buttonOverlay.setVisibility(View.GONE);
            taskItemContainer.setVisibility(View.GONE);
        }

        ((TaskActivity) getActivity()).getInfoButton().setVisibility(View.GONE);
        ((TaskActivity) getActivity()).setActivityTitle(customerName);
        ImageView chevronImage = rootView.findViewById(R.id.task_overview_chevron);
        ImageView chevronImage2 = rootView.findViewById(R.id.task_overview_chevron2);

        ImageView divider1 = rootView.findViewById(R.id.divider1);
        ImageView divider2 = rootView.findViewById(R.id.divider2);
        ImageView divider3 = rootView.findViewById(R.id.divider3);

        ImageView addressImage = rootView.findViewById(R.id.task_overview_address_image);
        ImageView arriveImage = rootView.findViewById(R.id.task_overview_arrive_image);
        ImageView userImage = rootView.findViewById(R.id.task_overview_user_image);
        ImageView instructionsImage = rootView.findViewById(R.id.task_overview_instructions_image);

        ImageView addressImageBox = rootView.findViewById(R.id.address_image_box);
        ImageView userImageBox = rootView.findViewById(R.id.user_image_box);

        addressTextView = rootView.findViewById(R.id.task_overview_address_one_text_view);
        addressCityTextView = rootView.findViewById(R.id.task_overview_address_two_text_view);
        arrivalTimeTextView = rootView.findViewById(R.id.task_overview_arrive_text_view);
        UserNameTextView = rootView.findViewById(R.id.task_overview_user_text_view);
        instructionsTextView = rootView.findViewById(R.id.task_overview_instructions_text_view);

        startButtonText = rootView.findViewById(R.id.start_button_text);
        startTaskButton = rootView.findViewById(R.id.start_task_button);

        // The back button belongs to TaskActivity and is shared with other fragments. onResume
        // shows it and onPause hides it, so the listener set here acts only while this fragment is
        // resumed.
        backButton = ((TaskActivity) getActivity()).getBackButton();
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // handle back button
                if (indianaJones) {
                    // Returns to whatever fragment was below this one on the back stack.
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.popBackStack();
                } else {
                    // Refreshes the assigned task list, shows the wait dialog and replaces this
                    // screen with MyTasksFragment without a back stack entry, so back does not
                    // return here.
                    ApiSingleton.getInstance().getAssignedTasks();
                    startLoading(null);
                    ((TaskActivity) getActivity()).setActivityTitle("My Tasks");
                    mFragment = new MyTasksFragment();
                    swapFragments(false);
                }
            }
        });

        // With status 0 the start label is shown; statuses above 3 keep the layout's own text.
        if (statusTextArray.length > 0 && status <= 3) {
            startButtonText.setText(statusTextArray[status]);
        }

        // The runs of spaces over the grey #efefef backgrounds below show as loading bars.
        // generateTaskFromResponse later paints them white and sets the real text.
        addressTextView.setText("                 ");
        addressCityTextView.setText("                     ");
        arrivalTimeTextView.setText("                                   ");
        UserNameTextView.setText("                                    ");

        instructionsTextView.setText("              ");

        addressTextView.setBackgroundColor(Color.parseColor("#efefef"));
        addressCityTextView.setBackgroundColor(Color.parseColor("#efefef"));
        arrivalTimeTextView.setBackgroundColor(Color.parseColor("#efefef"));
        UserNameTextView.setBackgroundColor(Color.parseColor("#efefef"));
        instructionsTextView.setBackgroundColor(Color.parseColor("#efefef"));

        /* setting click listeners */

        userImageBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (responseReceived) {
                    // ACTION_DIAL only opens the dialer with the number filled in. The
                    // resolveActivity check skips startActivity when no app can handle it, which
                    // would otherwise throw ActivityNotFoundException.
                    String uri = "tel: " + taskPhoneNumber;
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse(uri));
                    if (callIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(callIntent);
                    }
                } else {
                    Toast.makeText(mContext, "Please wait for task data to finish loading.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        addressImageBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (responseReceived) {
                    // Opens any app that handles geo: URIs at the task's street search.
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                } else {
                    Toast.makeText(mContext, "Please wait for task data to finish loading.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        /* making the request to get the task from the server */
        final Call<Task> call = ApiSingleton.getInstance().getSpecificTask(thisTaskId);
        // The request runs asynchronously, so its callbacks arrive after onCreateView has returned
        // and the views above are bound.
        call.enqueue(new Callback<Task>() {
            @Override
            public void onResponse(Call<Task> call, Response<Task> response) {
                // A screen left before the answer came has nothing to fill.
                if (!isAdded()) {
                    return;
                }
                // Only 200 counts as success; any other code, 201 included, goes to
                // ApiSingleton.handleError.
                if (response.code() == 200) {
                    Log.d(TAG, "onResponse: response was 200");
                    responseReceived = true;
                    // A null body still sets responseReceived above; generateTaskFromResponse then
                    // only logs and fills nothing.
                    Task responseTask = response.body();
                    mTask = responseTask;
                    generateTaskFromResponse(responseTask);
                } else {
                    Log.e(TAG, "onResponse: response was not 200, sending to handleError");
                    ApiSingleton.handleError(response.code(), null);
                }
            }

            @Override
            public void onFailure(Call<Task> call, Throwable t) {
                // Uses the application context so the toast can be shown even if the fragment has
                // been detached.
                Toast.makeText(Copia_Drive_Android.getAppContext(), "Something went wrong, please check your internet connections and try again.", Toast.LENGTH_SHORT).show();
            }
        });

        // Every touch event builds a fresh ValueAnimator, but only the one built on ACTION_DOWN is
        // started. Those built for other events are dropped unused.
        taskItemContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The overlay grows linearly from 0 to the button's measured width over 1000 ms; a
                // 600 px button is about 300 px filled after half a second.
                final int BUTTON_WIDTH = startTaskButton.getMeasuredWidth();
                final ValueAnimator taskAnimation = ValueAnimator.ofInt(0, BUTTON_WIDTH);

                taskAnimation.setDuration(1000);
                taskAnimation.setInterpolator(new LinearInterpolator());
                taskAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        // After a release clears isAnimating, the next frame sets the overlay
                        // width to zero and cancels. Cancel on a ValueAnimator also calls
                        // onAnimationEnd, which then clears taskStartedAnimation.
                        if (isAnimating) {
                            buttonOverlay.getLayoutParams().width = (int) animation.getAnimatedValue();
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
                  /* the button was held for the whole animation - tell the user to release it to trigger the action */
                        if (isAnimating) {
                            // Status 1 asks the driver to release to start; any other status asks
                            // them to release to arrive.
                            if (status == 1) {
                                startButtonText.setText(getString(R.string.release_to_start));
                            } else {
                                startButtonText.setText(getString(R.string.release_to_arrive));
                            }
                            taskStartedAnimation = true;
                        } else {
                            taskStartedAnimation = false;
                        }
                        // Clearing isAnimating here makes the next ACTION_UP take the
                        // taskStartedAnimation branch and send the request.
                        isAnimating = false;
                    }
                });
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        if (managerPref.contains("already_started_task")) {
                            if (managerPref.getBoolean("already_started_task", false) && status != 2 && status != 3 && !startButtonText.getText().equals("I've Arrived")) {
                                DialogUtils.showOneButtonDialog(mContext, "Error", "You cannot start a new task before finishing your current one.", null);
                                return false;
                            }
                        }
                        // The overlay is made visible before the animation starts, so its first
                        // frame shows a zero-width fill.
                        buttonOverlay.setVisibility(View.VISIBLE);
                        isAnimating = true;
                        taskAnimation.start();
                        return false;

                    // A move breaks out of the switch to the height check below, so sliding off
                    // the button resets it.
                    case MotionEvent.ACTION_MOVE:
                        break;

                    case MotionEvent.ACTION_UP://stop when the button is released
                        Log.e(TAG, "onTouch:  SystemClock.uptimeMillis() - time < 40: " + (SystemClock.uptimeMillis() - time));
                        // Two releases less than 90 ms apart count as a quick tap, and the hold
                        // hint is shown instead.
                        if (SystemClock.uptimeMillis() - time < 90) {
                            // The hint is skipped at status 3. It shows only when the preference
                            // key exists and is false, so before any task has ever been started
                            // (key absent) no hint appears.
                            if (status != 3) {
                                if (managerPref.contains("already_started_task")) {
                                    if (!managerPref.getBoolean("already_started_task", false)) {
                                        DialogUtils.showDialog(mContext, "Hey there!", "Press and hold the Start and Arrive button to complete the action!");
                                    }
                                }
                            }
                        }
                        // Stored after the comparison so the next release is measured from this
                        // one.
                        time = SystemClock.uptimeMillis();

                        if (isAnimating) {/* released before the animation finished */
                            isAnimating = false;
                            taskStartedAnimation = false;
                            break;
                        } else if (!isAnimating && taskStartedAnimation) {
                  /* we're not animating (onAnimationEnd was called), ready to hit the API */
                            if (status == 1) {
                                // The request result arrives later as a "task_started" or
                                // "on_failure_called_reset" bus message in getMessage.
                                ApiSingleton.getInstance().startTask(thisTaskId);
                                startLoading(null);
                                Log.e(TAG, "onAnimationEnd: start task sent");
                            } else if (status == 2) {
                                // driver is far from the task location - ask for confirmation first
                                if (isDriverFarFromTaskLocation(400.0)){
                                    DialogUtils.showTwoButtonDialog(mContext,
                                            "Attention",
                                            "Your GPS indicates that you're still pretty far away from your task location.\nAre you sure you want to mark this task as \"Arrived\"?",
                                            "Mark as arrived",
                                            "Cancel",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                ApiSingleton.getInstance().arriveAtTask(thisTaskId);
                                                startLoading(null);
                                                }
                                            },
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Cancelling restores the arrive label and hides the
                                                    // overlay; status stays 2, so a new hold can try
                                                    // again.
                                                    startButtonText.setText(getString(R.string.ive_arrived));
                                                    buttonOverlay.setVisibility(View.INVISIBLE);
                                                }
                                            }
                                    );
                                    return false;
                                }
                                // Within 400 m the arrival request goes out at once, with no
                                // confirmation dialog.
                                ApiSingleton.getInstance().arriveAtTask(thisTaskId);
                                startLoading(null);
                                Log.e(TAG, "onAnimationEnd: arrive at task sent");
                            }
                            // The wait dialog shown after either request is closed by the bus
                            // message handlers, which call responseDone.
                            break;
                        } else {
                            // Neither flag is set, for example after the end listener already
                            // reset them, so the button state is simply cleared.
                            isAnimating = false;
                            taskStartedAnimation = false;
                            break;
                        }
                    // Other actions, such as ACTION_CANCEL, hide the overlay and reset both flags;
                    // the return skips the height check.
                    default:
                        buttonOverlay.setVisibility(View.INVISIBLE);
                        isAnimating = false;
                        taskStartedAnimation = false;
                        return false;
                }

                // check height
                float y = event.getY();
                if (y < buttonOverlay.getTop() || y > buttonOverlay.getBottom()) {
                    /* we slid outside the button frame - reset the button */
                    if (status == 1) {
                        startButtonText.setText(getString(R.string.start_task_button_text));
                    } else {
                        startButtonText.setText(getString(R.string.ive_arrived));
                    }
                    buttonOverlay.setVisibility(View.INVISIBLE);
                    isAnimating = false;
                    taskStartedAnimation = false;
                }

                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so getMessage only runs while the fragment is
        // started. A response that arrives while stopped is missed, and onResume then closes the
        // wait dialog instead.
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: started");

        // getMessage writes the task id key as true on "task_started". When it is present and
        // true, the label is refreshed from status on every resume, overwriting any release hint
        // left on the button.
        if (managerPref.contains(thisTaskId)){
            if (managerPref.getBoolean(thisTaskId, true)) {
                if (status <= 3) {
                    startButtonText.setText(statusTextArray[status]);
                }
            }
        }
        // dismiss the waiting dialog if the request timed out or the response already arrived
        if (DialogUtils.isRequestTimedOut() || responseReceived) {
            DialogUtils.responseDone();
        }
        // Shown only while resumed; onPause hides it again.
        backButton.setVisibility(View.VISIBLE);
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Removes the map child fragment. An IllegalStateException, such as one from
            // committing after the state is saved, is ignored here.
            getFragmentManager().beginTransaction().remove(supportMapFragment).commit();
        } catch (IllegalStateException e) {
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContext = getActivity();

        MapsInitializer.initialize(Copia_Drive_Android.getAppContext());
        // The map fragment is looked up in the activity's fragment manager by its container id. A
        // new one is created and committed only when none is found, so an existing one is reused.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        supportMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.task_overview_map_sub_fragment);
        if (supportMapFragment == null) {
            supportMapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.task_overview_map_sub_fragment, supportMapFragment).commit();
        }
        // onMapReady is called later, once the map can be used.
        supportMapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        try {
            map = googleMap;

            // Either location permission is enough. Without one, mapReady stays false, so the map
            // is left unstyled and no marker or camera move is ever applied.
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mapReady = true;
                MapStyleOptions myNewStyle = MapStyleOptions.loadRawResourceStyle(mContext, R.raw.google_map_style_json);
                googleMap.setMapStyle(myNewStyle);
                // The task may have loaded before the map: its marker and camera are placed now.
                if (responseReceived) {
                    // Replaying the stored task fills the text a second time and adds the marker
                    // now that mapReady is true.
                    generateTaskFromResponse(mTask);
                }
            }
        } catch (NullPointerException e){
            Log.e(TAG, "onMapReady: error: " + e);
        }
    }

    /**
     * Sets the arguments of mFragment to the task's status, id, customer name, photo minimum and
     * estimated weight, replacing any earlier arguments, then replaces content_frame. mFragment
     * must be set before this is called.
     */
    private void swapFragments(boolean shouldAddToBackStack) {
        // "minPhotos" and "est_weight" are copied from this fragment's own arguments;
        // Bundle.getInt gives 0 when a key is missing.
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putString("taskId", thisTaskId);
        bundle.putString("customer_name", customerName);
        bundle.putInt("minPhotos", getArguments().getInt("minPhotos"));
        bundle.putInt("est_weight", getArguments().getInt("est_weight"));
        mFragment.setArguments(bundle);

        // Both callers pass false, so the replaced screen is not kept on the back stack.
        if (shouldAddToBackStack) {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, mFragment).addToBackStack(null).commit();
        } else {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, mFragment).commit();
        }
    }

    /**
     * Fills the views from a task of type 0 (pickup) or 1 (drop-off). Any other type only turns
     * the placeholders white and copies isPayloadEligible. It is called from onResponse, and from
     * onMapReady when the task arrived first; whichever call finds mapReady true adds the marker.
     */
    private void generateTaskFromResponse(Task task) {
        Log.d(TAG, "generateTaskFromResponse: started with task: " + task);
        if (task != null) {
            responseReceived = true;

            // White backgrounds end the grey placeholder look set up in onCreateView.
            addressTextView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            addressCityTextView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            arrivalTimeTextView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            UserNameTextView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            instructionsTextView.setBackgroundColor(Color.parseColor("#FFFFFF"));

            if (task.getType() == 0) {
                /* we know this is a pickup task */

                taskLat = task.getPickup().getAddress().getLat();
                taskLng = task.getPickup().getAddress().getLng();

                LatLng taskLatLng = new LatLng(taskLat, taskLng);
                MarkerOptions markerOptions;
                // A custom icon is used for pickups only above LOLLIPOP_MR1, and a
                // NullPointerException falls back to the default marker. Drop-offs use the custom
                // icon above KITKAT_WATCH without that catch.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    try {
                        markerOptions = new MarkerOptions().position(taskLatLng)
                                .icon(getBitmapFromVectorDrawable(getActivity(), R.drawable.custom_map_marker));
                    } catch (NullPointerException e) {
                        markerOptions = new MarkerOptions().position(taskLatLng);
                    }
                } else {
                    markerOptions = new MarkerOptions().position(taskLatLng);
                }

                if (mapReady) {

                    // Zoom 18 frames a few buildings around the task address.
                    CameraPosition target = new CameraPosition.Builder().target(taskLatLng).zoom(18).build();

                    map.addMarker(markerOptions);
                    // Gestures stay off while the camera flies to the task and are turned back on
                    // in onFinish.
                    map.getUiSettings().setAllGesturesEnabled(false);
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(target), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            map.getUiSettings().setAllGesturesEnabled(true);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                }

                StringBuilder addressBuilder = new StringBuilder();
                // The street is always followed by a space, then street2 if present; "12 Oak St"
                // and "Apt 4" give "12 Oak St Apt 4".
                addressBuilder.append(task.getPickup().getAddress().getStreet() + " ");
                if (task.getPickup().getAddress().getStreet2() != null) {
                    addressBuilder.append(task.getPickup().getAddress().getStreet2());
                }
                addressTextView.setText(addressBuilder.toString());

                taskPhoneNumber = task.getPickup().getUser().getPhone();

                String addressCity = task.getPickup().getAddress().getCity() + " ";
                String addressState = task.getPickup().getAddress().getState() + " ";
                String addressPostal = task.getPickup().getAddress().getPostal() + " ";
                addressCityTextView.setText(addressCity + addressState + addressPostal);
                // With geo:0,0 and a q parameter, map apps search for the encoded street text
                // rather than a coordinate; city and state are not included.
                location = Uri.parse("geo:0,0?q=" + Uri.encode(task.getPickup().getAddress().getStreet()));
                Log.d(TAG, "onResponse: location: " + location);

                String userName = task.getPickup().getUser().getFirstname() + " ";
                String userLastname = task.getPickup().getUser().getLastname();
                UserNameTextView.setText(userName + userLastname);

                // Directions shorter than four characters count as none. "n/a" (3) shows the
                // no-instructions text, and "Gate" (4) is shown as is.
                if (task.getPickup().getAddress().getDirections() != null) {
                    if (task.getPickup().getAddress().getDirections().length() >= 4) {
                        instructionsTextView.setText(task.getPickup().getAddress().getDirections());
                    } else {
                        instructionsTextView.setText(getResources().getString(R.string.no_instructions));
                    }
                } else {
                    instructionsTextView.setText(getResources().getString(R.string.no_instructions));
                }

                // The pickup time is in seconds and Date expects milliseconds. The result is
                // formatted in the device's default time zone.
                long unixSeconds = task.getPickup().getPickupAt();
                Date date = new Date(unixSeconds * 1000L);
                // "h" is the 1-12 hour, so 12:30 PM prints as "12:30 PM". Locale.US keeps the
                // month name and AM/PM marker in English.
                SimpleDateFormat simpleTime = new SimpleDateFormat("h:mm a", Locale.US);
                SimpleDateFormat simpleDate = new SimpleDateFormat("MMMM dd", Locale.US);

                // The label reads "Arrive <month day>  @ <time>".
                String formattedTime = simpleTime.format(date);
                String formattedDate = simpleDate.format(date);
                arrivalTimeTextView.setText("Arrive " + formattedDate + "  @ " + formattedTime);
                Log.d(TAG, "onResponse: formatted time: " + formattedTime + " " + formattedDate);

            } else if (task.getType() == 1) {
                // Only drop-off tasks clear isPickup; once cleared, no later call resets it.
                isPickup = false;
                /* we know this is a drop off task */

                taskLat = task.getDropoff().getAddress().getLat();
                taskLng = task.getDropoff().getAddress().getLng();

                LatLng taskLatLng = new LatLng(taskLat, taskLng);

                MarkerOptions markerOptions;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    markerOptions = new MarkerOptions().position(taskLatLng)
                            .icon(getBitmapFromVectorDrawable(getActivity(), R.drawable.custom_map_marker));
                } else {
                    markerOptions = new MarkerOptions().position(taskLatLng);
                }

                if (mapReady) {
                    CameraPosition target = new CameraPosition.Builder().target(taskLatLng).zoom(18).build();

                    map.addMarker(markerOptions);
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(target));
                }

                StringBuilder addressBuilder = new StringBuilder();
                addressBuilder.append(task.getDropoff().getAddress().getStreet() + " ");
                if (task.getDropoff().getAddress().getStreet2() != null) {
                    addressBuilder.append(task.getDropoff().getAddress().getStreet2());
                }
                addressTextView.setText(addressBuilder.toString());

                StringBuilder addressBuilder2 = new StringBuilder();
                addressBuilder2.append(task.getDropoff().getAddress().getStreet() + " ");
                if (task.getDropoff().getAddress().getStreet2() != null) {
                    addressBuilder2.append(task.getDropoff().getAddress().getStreet2());
                }
                addressTextView.setText(addressBuilder2.toString());

                String addressCity = task.getDropoff().getAddress().getCity() + " ";
                String addressState = task.getDropoff().getAddress().getState() + " ";
                String addressPostal = task.getDropoff().getAddress().getPostal() + " ";
                addressCityTextView.setText(addressCity + addressState + addressPostal);

                // prefer the recipient's mobile number, fall back to the office number
                if (task.getDropoff().getRecipient().getMobile() != null) {
                    taskPhoneNumber = task.getDropoff().getRecipient().getMobile();
                } else {
                    taskPhoneNumber = task.getDropoff().getRecipient().getOffice();
                }

                location = Uri.parse("geo:0,0?q=" + Uri.encode(task.getDropoff().getAddress().getStreet()));
                Log.e(TAG, "onResponse: location: " + location);

                // A drop-off shows the recipient's single name field, while a pickup joins the
                // user's first and last names.
                String userName = task.getDropoff().getRecipient().getName();
                UserNameTextView.setText(userName);

                if (task.getDropoff().getAddress().getDirections() != null) {
                    if (task.getDropoff().getAddress().getDirections().length() >= 4) {
                        instructionsTextView.setText(task.getDropoff().getAddress().getDirections());
                    } else {
                        instructionsTextView.setText(getResources().getString(R.string.no_instructions));
                    }

                } else {
                    instructionsTextView.setText(getResources().getString(R.string.no_instructions));
                }

                // Drop-offs take their time from the task's arrive-by value; pickups use the
                // pickup's own time.
                long unixSeconds = task.getArriveBy();
                Date date = new Date(unixSeconds * 1000L);
                SimpleDateFormat simpleTime = new SimpleDateFormat("h:mm a", Locale.US);
                SimpleDateFormat simpleDate = new SimpleDateFormat("MMMM dd", Locale.US);

                String formattedTime = simpleTime.format(date);
                String formattedDate = simpleDate.format(date);
                arrivalTimeTextView.setText("Arrive " + formattedDate + "  @ " + formattedTime);
                Log.e(TAG, "onResponse: formatted time: " + formattedTime + " " + formattedDate);
            }
            Log.d(TAG, "generateTaskFromResponse: setting isPayloadEligible");
            // Read for both task types, so getMessage can choose the follow-up fragment on
            // arrival.
            isPayloadEligible = task.isPayloadEligible();
        } else {
            Log.e(TAG, "generateTaskFromResponse: attempted to generateTaskFromResponse null task");
        }
        Log.d(TAG, "generateTaskFromResponse: method is done");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map child is found through this fragment's manager but removed through the
        // activity's manager. An IllegalStateException on commit is only logged.
        Fragment f = (getFragmentManager().findFragmentById(R.id.task_overview_map_sub_fragment));
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Log.e(TAG, "onDestroyView: ft == null " + (ft == null));
        try {
            ft.remove(f);
            ft.commit();
        } catch (IllegalStateException e) {
            Log.e(TAG, "onDestroyView: e " + e);
        }
    }

    /**
     * Draws the drawable at its intrinsic pixel size into an ARGB_8888 bitmap and wraps it for a
     * map marker. It returns null when context is null or the drawable cannot be loaded.
     */
    private BitmapDescriptor getBitmapFromVectorDrawable(Context context, int drawableId) {
        BitmapDescriptor bitmap = null;
        if (context != null) {

            if (ResourcesCompat.getDrawable(context.getResources(), drawableId, null) == null) {
                return null;
            }
            Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), drawableId, null);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before Lollipop the drawable is wrapped with DrawableCompat and mutated, so the
                // draw below does not change the shared cached copy.
                drawable = (DrawableCompat.wrap(drawable)).mutate();
            }

            Bitmap b = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            bitmap = BitmapDescriptorFactory.fromBitmap(b);
        }
        return bitmap;
    }

    /**
     * A null message shows "Working...". The dialog stays until DialogUtils.responseDone is called
     * from getMessage or onResume.
     */
    private void startLoading(String s) {
        String loadingMessage = "Working...";
        if (s != null) {
            loadingMessage = s;
        }
        DialogUtils.showWaitProgressDialog(getActivity(), loadingMessage, true);
    }

    // returns true when the driver is at least geofenceDistance meters from the task location (or the location is unknown)
    private boolean isDriverFarFromTaskLocation(double geofenceDistance) {
        // The driver position comes from LocationDataSingleton as is. Only the task coordinates
        // are checked for zero, and a zero in either one returns true.
        double lat = LocationDataSingleton.getLat();
        double lng = LocationDataSingleton.getLng();
        boolean isAppropriateDistance = false;
        double distanceDelta;
        if (taskLat != 0 && taskLng != 0) {

            Log.e(TAG, "isDriverFarFromTaskLocation: distanceDelta: " + distanceDelta(lat, lng, taskLat, taskLng));
            // With the 400 m limit used by the release handler, a driver 500 m away is far (true)
            // and one 300 m away is not (false).
            distanceDelta = distanceDelta(lat, lng, taskLat, taskLng);
            if (distanceDelta >= geofenceDistance) {
                isAppropriateDistance = true;
            }
        } else {
            isAppropriateDistance = true;
        }
        return isAppropriateDistance;
    }

    /**
     * Great-circle distance in meters by the haversine formula on a sphere of radius 6,371,000 m.
     * A 0.001 degree change in latitude gives about 111 m, so 400 m is roughly 0.0036 degrees.
     */
    private static double distanceDelta(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6371000; //meters
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        // The atan2 form stays accurate for both very short and near-antipodal distances.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return earthRadius * c;
    }

    @Subscribe
    public void getMessage(ResponseEvent.InternalMessage message) {
        String s = message.getMessage();

        switch (s) {
            case "user_logged_out":
                // Sends the user to the home screen. FLAG_ACTIVITY_NEW_TASK starts the launcher in
                // its own task.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                break;
            case "task_started":
                // Status 2 makes the next hold send an arrival. The two preference writes block
                // starting other tasks and let onResume restore this task's label.
                status = 2;
                buttonOverlay.setVisibility(View.INVISIBLE);
                DialogUtils.responseDone();
                managerEditor.putBoolean("already_started_task", true);
                managerEditor.putBoolean(thisTaskId, true);
                managerEditor.apply();
                // Location tracking is switched on once a task is under way.
                LocationDataSingleton.setShouldBeTrackingLocation(true);
                startButtonText.setText(statusTextArray[status]);
                break;
            case "ive_arrived":
                status = 3;
                DialogUtils.responseDone();
                Log.e(TAG, "getMessage: isPayloadEligible " +  isPayloadEligible);
                Log.e(TAG, "getMessage: isPickup " + isPickup);
                if (isPayloadEligible) {
                    if (isPickup) {
                        // Payload eligibility and pickup versus drop-off together pick one of four
                        // follow-up fragments.
                        mFragment = new FoodPickupFragmentPayload();
                    } else {
                        mFragment = new DropOffFoodFragment();
                    }
                } else {
                    if (isPickup){
                        mFragment = new FoodPickupFragmentNonPayload();
                    } else {
                        mFragment = new DropOffFoodFragmentNonPayload();
                    }

                }

                Bundle b = new Bundle();
                b.putString("taskId", thisTaskId);
                mFragment.setArguments(b);

                // This fragment is removed in its own transaction before swapFragments commits the
                // replace of content_frame.
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                swapFragments(false);
                break;
            case "on_failure_called_reset":
                Log.e(TAG, "getMessage: onFailure reset");
                // The request failed, so status is unchanged. The label returns to start for
                // status 1 and to arrive otherwise, and the overlay is hidden.
                if (status == 1) {
                    startButtonText.setText(getString(R.string.start_task_button_text));
                } else {
                    startButtonText.setText(getString(R.string.ive_arrived));
                }
                buttonOverlay.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }


}
