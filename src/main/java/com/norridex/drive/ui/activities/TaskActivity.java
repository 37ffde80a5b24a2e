package com.norridex.drive.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.AvailableTasksList;
import com.norridex.drive.api.Driver;
import com.norridex.drive.api.MyTasksList;
import com.norridex.drive.api.Task;
import com.norridex.drive.api.TaskCard;
import com.norridex.drive.interfaces.IDriverInfo;
import com.norridex.drive.interfaces.IGetAvailableTasks;
import com.norridex.drive.interfaces.IGetMyTasks;
import com.norridex.drive.telemetry.LocationDataSingleton;
import com.norridex.drive.telemetry.TelemetrySingleton;
import com.norridex.drive.ui.fragments.AvailableTasksFragment;
import com.norridex.drive.ui.fragments.MyTasksFragment;
import com.norridex.drive.ui.fragments.SettingsFragment;
import com.norridex.drive.ui.fragments.SettingsProfileFragment;
import com.norridex.drive.utils.Constants;
import com.norridex.drive.utils.DialogUtils;
import com.norridex.drive.utils.GlobalBus;
import com.norridex.drive.utils.OttoUtils.ResponseEvent;
import com.norridex.drive.utils.Utility;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.otto.Subscribe;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This is the main activity. It sets up the BottomNavigationView
 * and tells which of the two fragments to be initialized.
 * These two fragments: "My Tasks" and "Available Tasks" are each inflated into
 * the same root view. This root view is inflated here along with the bottomNavigationView.
 *
 * <p>
 * The activity also connects with IGetMyTasks and IGetAvailableTasks used by fragments
 */
public class TaskActivity extends AppCompatActivity implements IGetAvailableTasks, IGetMyTasks, IDriverInfo {
    private static final String TAG = "TaskActivity";

    private final Context mContext = this;


    private FragmentManager mFragmentManager; /** For fragment manipulation */
    private FragmentTransaction mFragmentTransaction; /** For fragment manipulation */

    private Fragment mFragment; /** The current fragment */
    private ArrayList<ArrayList<TaskCard>> mAvailableTaskCardList;  /** The available tasks card list */
    private ArrayList<TaskCard> mMyTaskCardList; /** The assigned tasks card list */
    /**
     * This is static, so its value outlives any single activity instance and is read through
     * getAvailableTaskCardListDates.
     */
    private static ArrayList<String> mAvailableTaskCardListDates;

    private Driver mDriver; /** Driver information */

    private TextView mActivityTitle; /** Title of the TaskActivity */
    private ImageButton mInfoButton; /** Info button is placed on the top right of TaskActivity */
    private ImageButton mBackButton;
    private BottomNavigationView mBottomNavigationView;


    /**
     * This is static and is replaced by the date count of each split.
     */
    private static int NUM_PAGES = 1; /** number of pages in event of view pager situation */

    int driverStatus;
    private SharedPreferences sessionPrefs = Copia_Drive_Android.getAppContext().
            getSharedPreferences("session_management", Context.MODE_PRIVATE);

    /**
     * CURRENT_VIEW holds the id of the navigation item the user last selected
     */
    private int CURRENT_VIEW = R.id.navigation_my_tasks; // my tasks is default on login

    /**
     * Called when the user selects a nav item
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    try {
                        CURRENT_VIEW = item.getItemId();

                        switch (CURRENT_VIEW) {
                            case R.id.navigation_available_tasks:
                                Log.d(TAG, "onNavigationItemSelected: init available view");
                                mActivityTitle.setText(R.string.available_tasks);
                                // The fragment is not created here. It is built in
                                // onAvailableTasksReady once the bus delivers the list.
                                ApiSingleton.getInstance().getAvailableTasks();
                                break;
                            case R.id.navigation_settings:
                                Log.d(TAG, "onNavigationItemSelected: init settings view");
                                mActivityTitle.setText(R.string.settings);
                                mFragment = new SettingsFragment();
                                mFragmentManager = getSupportFragmentManager();
                                mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.replace(R.id.content_frame, mFragment).commit();
                                break;
                            default: // R.id.navigation_my_tasks for default
                                Log.d(TAG, "onNavigationItemSelected: default to my tasks view");
                                mActivityTitle.setText(R.string.my_tasks);
                                // The fragment is built in onMyTasksReady after the response
                                // arrives.
                                ApiSingleton.getInstance().getAssignedTasks();
                                break;
                        }
                    } catch (IllegalStateException ex) {
                        mActivityTitle.setText(R.string.my_tasks);
                        ApiSingleton.getInstance().getAssignedTasks();
                    }


                    // The task tabs load asynchronously through the bus, so a progress dialog is
                    // shown until a response arrives. Settings is built synchronously and needs no
                    // dialog.
                    if (CURRENT_VIEW != R.id.navigation_settings) {
                        Log.d(TAG, "onNavigationItemSelected: user is not going to settings view, start loading");
                        startLoading(null);
                    }

                    return true;
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);

        View mRootView = findViewById(R.id.content_frame);

        mActivityTitle = (TextView) findViewById(R.id.tasks_activity_title);

        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        mBottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        mBackButton = (ImageButton) findViewById(R.id.task_back_button);
        mInfoButton = (ImageButton) findViewById(R.id.task_details_button);
        mBackButton.setVisibility(View.GONE);


        if (mRootView != null) {

            // On recreation the FragmentManager restores the previous fragment itself.
            if (savedInstanceState != null) {
                return;
            }

            // onResume, which follows, selects the tab and inits the corresponding fragment
        }

            String token = FirebaseInstanceId.getInstance().getToken();
            Log.e(TAG, "onCreate: Firebase token received: " + (token != null));


    }

    @Override
    protected void onStart() {
        super.onStart();
        // register for events while the activity is visible
        GlobalBus.getBus().register(this);
    }

    @Override
    protected void onResume() {
        // Permissions are checked on every resume. The permission screen is started on top, and
        // the rest of onResume still runs.
        if (!AllowPermissionsActivity.allPermissionsGranted(this)) {
            Intent intent = new Intent(this, AllowPermissionsActivity.class);
            startActivity(intent);
        }

        // close a request dialog that has timed out
        if (DialogUtils.isRequestTimedOut()) {
            DialogUtils.responseDone();
        }

        // start telemetry
        TelemetrySingleton.getInstance().start();

        Utility.showLocationNeededDialog(mContext);

        // Reload the task tab when the screen comes back, e.g. from login; only with a session
        if (CURRENT_VIEW != R.id.navigation_settings && sessionPrefs.getBoolean("logged_in", false)) {
            mBottomNavigationView.setSelectedItemId(CURRENT_VIEW);
        }

        checkCurrentDriverStatus();


        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregister so events are only received while the activity is visible
        GlobalBus.getBus().unregister(this);
    }

    /**
     * Get current fragments available TaskCard list
     *
     * @return mAvailableTaskCardList, the current TaskCard array list
     */
    @Override
    public ArrayList<ArrayList<TaskCard>> getAvailableTasksCardList() {
        return mAvailableTaskCardList;
    }

    /**
     * Get current assigned TaskCard list
     *
     * @return mMyTaskCardList, the current assigned TaskCard array list
     */
    @Override
    public ArrayList<TaskCard> getMyTasksCardList() {
        return mMyTaskCardList;
    }

    /**
     * Get driver info pulled from API
     *
     * @return mDriver, driver info
     */
    @Override
    public Driver getDriverInfo() {
        return mDriver;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // pressed back
        android.app.FragmentManager fm = getFragmentManager();
        // This pops the framework fragment back stack. The tab fragments are added to the support
        // manager without a back stack.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }

    }

    /**
     * Prepares the list of assigned TaskCards, one card per date,
     * and shows the MyTasksFragment
     */
    private void prepareMyTasksList(List<Task> tasks) {
        // List of TaskCards for each seperate date
        if (tasks != null) {
            // This sorts the caller's list in place using Task's natural ordering, before grouping
            // by delivery date.
            Collections.sort(tasks);

            LinkedHashMap<String, ArrayList<Task>> tasksByDateHashMap = splitTasksByDate(tasks, 1);
            mMyTaskCardList = new ArrayList<>();

            // for each date with its corresponding tasks
            for (Map.Entry<String, ArrayList<Task>> entry : tasksByDateHashMap.entrySet()) {
                TaskCard taskCard = new TaskCard(entry.getKey(), entry.getValue());
                mMyTaskCardList.add(taskCard);
            }
        } else {    // no assigned tasks
            // A null list tells the fragment there are no assigned tasks. The fragment is still
            // replaced, so the empty state is shown.
            mMyTaskCardList = null;
        }

        mFragment = new MyTasksFragment();
        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.content_frame, mFragment).commit();

    }

    private void prepareAvailableTasksList(List<Task> tasks) {
        if (tasks != null) {
            // Perform the sorting, first by date, then by city
            // List of TaskCards for each seperate date
            LinkedHashMap<String, ArrayList<Task>> tasksByDateHashMap = splitTasksByDate(tasks, 0);

            mAvailableTaskCardList = new ArrayList<>();

            // Now to make and ArrayList of arrayList of TaskCards per each city, for each day
            mAvailableTaskCardListDates = new ArrayList<>();

            // for each date with its corresponding tasks
            for (Map.Entry<String, ArrayList<Task>> entry : tasksByDateHashMap.entrySet()) {

                // Dates are added in the same loop iteration as their card list, which keeps the
                // two lists aligned index for index.
                mAvailableTaskCardListDates.add(entry.getKey());

                //split each date's taskList into city specific lists
                List<Task> taskList = entry.getValue();
                // This keeps a two-level structure, outer by date and inner by city. The index of
                // each inner list matches the index of its date string in
                // mAvailableTaskCardListDates.
                LinkedHashMap<String, ArrayList<Task>> cityHashMap = splitTasksByCity(taskList);

                ArrayList<TaskCard> sortedCitiesCardList = new ArrayList<TaskCard>();

                for (Map.Entry<String, ArrayList<Task>> cityEntry : cityHashMap.entrySet()) {
                    TaskCard taskCard = new TaskCard(cityEntry.getKey(), cityEntry.getValue());

                    sortedCitiesCardList.add(taskCard);
                }

                // put all cards into list of TaskCard list for each day
                mAvailableTaskCardList.add(mAvailableTaskCardList.size(), sortedCitiesCardList);
            }
        } else {
            // A null list signals no available tasks. The date list is left as it was.
            mAvailableTaskCardList = null;
        }

        // after we do the above, we attempt to make fragment
        mFragment = new AvailableTasksFragment();
        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.content_frame, mFragment).commit();
    }


    /**
     * From a list of tasks, split them up by date
     *
     * @param list   the tasks to split
     * @param sortBy 0 to split by pickup date, otherwise by delivery date
     */
    private LinkedHashMap<String, ArrayList<Task>> splitTasksByDate(List<Task> list, int sortBy) {
        LinkedHashMap<String, ArrayList<Task>> mapOfDateLists = new LinkedHashMap<String, ArrayList<Task>>();

        LocationDataSingleton.setShouldBeTrackingLocation(false);

        // Tasks keep their incoming order within each date, and dates appear in first-seen order
        // because the map is a LinkedHashMap. Sorting the input first, as the assigned list does,
        // gives chronological cards.
        for (Task task : list) {

            if (task.getStatus() != 1) {
                LocationDataSingleton.setShouldBeTrackingLocation(true);
            }

            // unix time
            long milli;
            if (sortBy == 0) {
                // Task times are Unix seconds; multiplying by 1000L in long arithmetic gives the
                // milliseconds Date expects. For example, 1500000000 seconds becomes 1500000000000
                // ms, which would overflow an int.
                milli = task.getPickupAt() * 1000L;
            } else {
                milli = task.getArriveBy() * 1000L;
            }

            Date taskDateStamp = new Date(milli);

            // set state of task as it's built in Task
            task.setFormattedDateToDisplay(Constants.FORMAT_TASK_TIME.format(taskDateStamp));

            // Tasks are grouped by the formatted date string rather than by a calendar
            // computation. Two timestamps share a card only when FORMAT_TASK_DATE renders them
            // identically.
            String formattedDate = Constants.FORMAT_TASK_DATE.format(taskDateStamp);
            // check if map already has the current date
            // if no, make arrlist and add task
            if (!mapOfDateLists.containsKey(formattedDate)) {
                ArrayList<Task> tasksByDateHash = new ArrayList<Task>();
                tasksByDateHash.add(task);
                mapOfDateLists.put(formattedDate, tasksByDateHash);
            } else {
                ArrayList<Task> tasksByDateHash = mapOfDateLists.get(formattedDate);
                tasksByDateHash.add(task);
            }
        }

        // NUM_PAGES is static and is overwritten by every call, from either tab. getNumPages
        // therefore reports the date count of whichever list was split most recently.
        NUM_PAGES = mapOfDateLists.size();

        return mapOfDateLists;
    }

    /**
     * Now sort the date specific list by city
     **/
    private LinkedHashMap<String, ArrayList<Task>> splitTasksByCity(List<Task> list) {
        LinkedHashMap<String, ArrayList<Task>> mapOfCityLists = new LinkedHashMap<String, ArrayList<Task>>();

        for (Task task : list) {
            // now build a map, key is city, else new entry
            if (!mapOfCityLists.containsKey(task.getAddress().getCity())) {
                ArrayList<Task> cityListInHash = new ArrayList<Task>();
                cityListInHash.add(task);
                mapOfCityLists.put(task.getAddress().getCity(), cityListInHash);
            } else {
                ArrayList<Task> cityListInHash = mapOfCityLists.get(task.getAddress().getCity());
                cityListInHash.add(task);
            }
        }

        // return map of lists, key values will be city names
        return mapOfCityLists;
    }

    /**
     * Shows a progress dialog right away in order
     * to let the user know something is happening
     * rather than a confusing and stalling activity
     *
     * @param message (String) optional, can add what is loading or default to "Working..."
     */
    public void startLoading(String message) {
        // If no message is given, "Working..." is shown.
        DialogUtils.showWaitProgressDialog(this, message != null ? message : "Working...", true);
    }

    /**
     * Setter for activity title
     *
     * @param fragmentTitle the title to show
     */
    public void setActivityTitle(String fragmentTitle) {
        mActivityTitle.setText(fragmentTitle);
    }

    /**
     * This method allows for setting the current view order to know which view
     * to init when user comes back from settings
     *
     * @param viewId Id of current view fragment
     */
    public void setCurrentView(int viewId) {
        // The stored id is reselected after the no-internet retry or after an error dialog closes.
        CURRENT_VIEW = viewId;
    }



    public ImageButton getInfoButton() {
        return mInfoButton;
    }

    public ImageButton getBackButton() {
        return mBackButton;
    }

    public static int getNumPages() {
        return NUM_PAGES;
    }

    public static ArrayList<String> getAvailableTaskCardListDates() {
        return mAvailableTaskCardListDates;
    }

    private void checkCurrentDriverStatus() {
        AllowPermissionsActivity.allPermissionsGranted(this);
        // check if logged in
        if (sessionPrefs.contains("logged_in")) {
            // Login state is read only when the key exists. A missing key sends the user to login,
            // while a stored false does nothing here.
            if (sessionPrefs.getBoolean("logged_in", true)) {
                // if logged in, check drivers other status things
                Call<Driver> call = ApiSingleton.getInstance().getDriverInfoCall();

                call.enqueue(new Callback<Driver>() {
                    @Override
                    public void onResponse(Call<Driver> call, Response<Driver> response) {
                        // The loading dialog is dismissed before the status code is checked, so
                        // errors do not leave it spinning.
                        DialogUtils.responseDone();
                        if (response.code() == 200) {
                            Driver driver = response.body();
                            // This assumes a 200 response always carries a body.
                            driverStatus = driver.getStatus();

                            Log.e(TAG, "onResponse: status " + driverStatus);

                            handleDriverStatusResponse(driverStatus);
                        } else {
                            String error = null;
                            if (response.errorBody() != null) {
                                error = ApiSingleton.errorText(response.errorBody());
                            }
                            // Non-200 codes are passed to the shared error handler along with the
                            // error body text, when there is one.
                            ApiSingleton.handleError(response.code(), error);
                        }
                    }

                    @Override
                    public void onFailure(Call<Driver> call, Throwable t) {
                        // Only timeouts are reported, and they are reported as a 503. Other
                        // failures are ignored here.
                        if (t instanceof SocketTimeoutException) {
                            ApiSingleton.handleError(503, null);
                        }
                    }
                });

            }
        } else {
            //not logged in, go to login screen
            Log.e(TAG, "onCreate: not logged in");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }

    }

    // status 0 goes to registration, statuses 1, 3, 4 and 5 go to the driver status screen
    private void handleDriverStatusResponse(int status) {
        // Status 2 and any unlisted status fall through to the default and keep the driver on this
        // screen.
        switch (status) {
            case 0:
                Intent registerIntent = new Intent(this, RegisterActivity.class);
                // NEW_TASK is set because this method is reached from a network callback rather
                // than from a user action.
                registerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(registerIntent);
                break;
            case 1:
            case 3:
            case 4:
            case 5:
                Intent statusIntent = new Intent(this, DriverStatusActivity.class);
                // DriverStatusActivity reads the "status" extra to decide what to show.
                statusIntent.putExtra("status", status);
                statusIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(statusIntent);
                break;
            default:
                break;
        }
    }



    @Subscribe
    public void onMyTasksReady(MyTasksList taskList) {
        // A null list leaves the current fragment and the loading dialog unchanged.
        if (taskList.getTaskList() != null) {
            Log.d(TAG, "onMyTasksReady: taskList = " + taskList.getTaskList());
            prepareMyTasksList(taskList.getTaskList());
        } else {
            Log.d(TAG, "onMyTasksReady: taskList null " + taskList.getTaskList());
        }
    }

    @Subscribe
    public void onAvailableTasksReady(AvailableTasksList taskList) {
        // A null list leaves the current fragment and the loading dialog unchanged.
        if (taskList.getTaskList() != null) {
            Log.d(TAG, "onAvailableTasksReady: taskList = " + taskList.getTaskList());
            prepareAvailableTasksList(taskList.getTaskList());
        } else {
            Log.d(TAG, "onAvailableTasksReady: taskList null " + taskList.getTaskList());
        }
    }

    @Subscribe
    public void onDriverInfoReady(Driver driver) {
        // The dialog is dismissed even when the driver is null.
        DialogUtils.responseDone();
        if (driver != null) {
            Log.d(TAG, "onDriverInfoReady: driver = " + driver);
            mDriver = driver;

            // The profile screen reads mDriver through getDriverInfo, so mDriver is assigned
            // before the fragment is created.
            mFragment = new SettingsProfileFragment();
            mFragmentManager = getSupportFragmentManager();
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.content_frame, mFragment).commit();
        } else {
            Log.e(TAG, "onDriverInfoReady: driver is null!");
        }
    }

    @Subscribe
    public void getOttoMessage(ResponseEvent.InternalMessage errorMessage) {
        Log.d(TAG, "getOttoMessage: received error message : " + errorMessage.getMessage());

        String msg = errorMessage.getMessage();

        // Messages of length 0 or 1 skip the switch and go to the else branch.
        if (msg != null && msg.length() > 1) {

            switch (msg) {
                // handle messages triggered by continue delivery flow for user-facing error / acknowledgement dialogs

                case "no_internet":
                    Log.d(TAG, "getOttoMessage: no_internet");

                    // The navigation is hidden so that no tab can be selected while offline. Retry
                    // restores it and reselects the last tab, which re-runs its request.
                    mBottomNavigationView.setVisibility(View.INVISIBLE);

                    // LENGTH_INDEFINITE keeps the bar up until Retry is pressed.
                    Snackbar.make(findViewById(R.id.content_frame), "Retry internet connection", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Retry", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.d(TAG, "onClick: snackbar retry internet clicked");

                                    mBottomNavigationView.setVisibility(View.VISIBLE);
                                    mBottomNavigationView.setSelectedItemId(CURRENT_VIEW);
                                }
                            }).show();
                    break;

                case "user_logged_out":
                    DialogUtils.responseDone();
                    Intent intent = new Intent(this, LoginActivity.class);
                    // The FAB state is reset before LoginActivity is shown. Finishing this
                    // activity keeps back navigation from returning to the tasks.
                    LoginActivity.setFab(0);
                    startActivity(intent);
                    this.finish();
                    break;

                // close the loading dialog and show a connection error
                case "on_failure_called":
                    DialogUtils.responseDone();
                    DialogUtils.showErrorDialog(this, "An error occurred, please check your internet connection and try again.");
                    break;
                // Nothing to do for the following cases except turn off any loading / progress dialogs
                case "payloads_loaded":
                case "driver_updated":
                case "task_started":
                case "ive_arrived":
                case "task_failed":
                case "task_completion_error":
                case "payload_uploaded":
                case "payload_uploaded_success":
                case "no_payloads":
                case "task_completed":
                case "signature_uploaded":
                case "on_failure_called_reset":
                    Log.e(TAG, "getOttoMessage: switch block caught Otto message");
                    DialogUtils.responseDone();
                    break;
                default:
                    Log.e(TAG, "getOttoMessage: task activity default");
                    // Any unrecognised message is shown to the user as text. Dismissing the dialog
                    // reselects the current tab, which reloads it.
                    DialogUtils.showErrorDialog(this,
                            msg,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.e(TAG, "onClick: clicked!");
                                    mBottomNavigationView.setSelectedItemId(CURRENT_VIEW);
                                }
                            });
            }
        } else {
            // check if just null, or not long enough to be a valid message
            Log.e(TAG, "getOttoMessage: msg = " + msg);
            if (msg != null && msg.length() > 1) {
                DialogUtils.showErrorDialog(this, msg);
            }
        }
    }
}
