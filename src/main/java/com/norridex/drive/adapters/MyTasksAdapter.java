/*
 * Binds each task of one card to a list row, styling it by status and type, and on a tap fetches
 * that task from the API and opens a fragment for it. getView picks colours and drawables (green
 * with white text for active tasks, white with dark text for status 1 and the status-99
 * placeholder), fills address, name and date from the pickup or drop-off side, and attaches a
 * touch listener. Lifting the finger shows a wait dialog through startLoading and requests the
 * task by id. On a 200 reply, prepareBundle builds the arguments, chooses the fragment and swaps
 * it into the content frame. The style fields are shared by all rows and are rewritten on every
 * bind and on every drag.
 */
package com.norridex.drive.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.Task;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.ui.fragments.DropOffFoodFragment;
import com.norridex.drive.ui.fragments.DropOffFoodFragmentNonPayload;
import com.norridex.drive.ui.fragments.FoodPickupFragmentNonPayload;
import com.norridex.drive.ui.fragments.FoodPickupFragmentPayload;
import com.norridex.drive.ui.fragments.TaskOverviewFragment;
import com.norridex.drive.utils.DialogUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Row adapter over the list passed to the constructor, which getView reads by position as
 * taskList.
 */
public class MyTasksAdapter extends ArrayAdapter<Task> {

    private static final String TAG = "MyTasksAdapter";
    /**
     * prepareBundle casts this to FragmentActivity, so the adapter must be built with an activity
     * context; a TaskActivity also has its current view switched.
     */
    private final Context mContext;
    private final ArrayList<Task> taskList;


    /**
     * Resource ids and a hex colour string for the row being styled; they are overwritten on each
     * bind, so between binds they hold whatever the last bind or drag set.
     */
    private int defaultBackground;
    private String textColor;
    private int defaultPerson;
    private int defaultContainerCaret;
    private int defaultRightCaret;
    private int defaultClock;
    private int defaultArrow;



    /**
     * resource only reaches ArrayAdapter; getView is overridden and inflates my_task_card_item
     * itself, so that id does not choose the row layout.
     */
    public MyTasksAdapter(Context context, int resource, ArrayList<Task> objects) {
        super(context, resource, objects);

        mContext = context;
        taskList = objects;
    }



    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        final Task task = taskList.get(position);
        final int TYPE = task.getType();
        final int STATUS = task.getStatus();

        boolean IS_ACTIVE;

        // Colours and drawables are chosen on every bind, as a recycled convertView may have shown
        // a task of another status.
        IS_ACTIVE = true;
        // Status 1 and the placeholder status 99 get the inactive style; any other status, e.g. 3,
        // gets the green active style.
        if((STATUS == 1)  || (STATUS == 99)) {
            IS_ACTIVE = false;
        }

        // A view is inflated only when ListView offers none to reuse; the code below sets every
        // view's content and style so nothing from a previous row stays visible.
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.my_task_card_item, parent, false);
        }
        // These are instance fields, not locals, so a touch on a row (see ACTION_MOVE) changes
        // them until the next bind.
        defaultBackground = IS_ACTIVE ? R.drawable.task_item_background_gradient_green : R.drawable.task_item_background_solid_white_three;

        // Type 1 rows are drop-offs and get the drop-off arrow, all other types the pickup arrow;
        // e.g. type 1 with status 1 gets the plain drop-off arrow, type 0 with status 3 the green
        // pickup arrow.
        if(TYPE == 1) {
            defaultArrow = !IS_ACTIVE ? R.drawable.ic_status_dropoff_arrow_icon : R.drawable.ic_status_dropoff_arrow_green_icon;
        } else {
            defaultArrow = !IS_ACTIVE ? R.drawable.ic_status_pickup_arrow_icon : R.drawable.ic_status_pickup_arrow_green_icon;
        }


        defaultPerson = IS_ACTIVE ? R.drawable.ic_user_icon_white : R.drawable.ic_user_icon;
        defaultClock = IS_ACTIVE ? R.drawable.ic_clock_icon_white : R.drawable.ic_clock_icon;
        defaultContainerCaret = IS_ACTIVE ? R.drawable.ic_task_item_boxarrow_green : R.drawable.ic_task_item_boxarrow_grey;
        defaultRightCaret = IS_ACTIVE ? R.drawable.ic_arrow_r_icon_white : R.drawable.ic_arrow_r_icon;
        // Kept as a hex string because every use parses it with Color.parseColor.
        textColor = IS_ACTIVE ? "#FFFFFF" : "#242729";


        final CardView taskItemContainer = (CardView) convertView.findViewById(R.id.myTaskCardView);
        final ConstraintLayout textViewsContainer = (ConstraintLayout) convertView.findViewById(R.id.textViewsContainer);
        LinearLayout taskDateContainer = (LinearLayout) convertView.findViewById(R.id.taskDateContainer);

        TextView taskAddress = (TextView) convertView.findViewById(R.id.taskAddress);
        TextView taskCompany = (TextView) convertView.findViewById(R.id.taskCompany);
        TextView taskDate = (TextView) convertView.findViewById(R.id.taskDate);

        ImageView taskContainerCaret = (ImageView) convertView.findViewById(R.id.taskContainerCaret);
        final ImageView personIcon = (ImageView) convertView.findViewById(R.id.personIcon);
        ImageView clockIcon = (ImageView) convertView.findViewById(R.id.taskDateIcon);
        ImageView rightCaret = (ImageView) convertView.findViewById(R.id.rightCaret);

        // A recycled convertView may have been the placeholder row, which hides these views and
        // sets the company text in italics.
        taskAddress.setVisibility(View.VISIBLE);
        personIcon.setVisibility(View.VISIBLE);
        rightCaret.setVisibility(View.VISIBLE);
        taskDateContainer.setVisibility(View.VISIBLE);
        taskCompany.setTypeface(null, Typeface.BOLD);

        // Status 99 marks the "drop-off pending" placeholder row
        if(STATUS == 99) {
            taskAddress.setVisibility(View.GONE);
            personIcon.setVisibility(View.GONE);
            rightCaret.setVisibility(View.GONE);
            taskDateContainer.setVisibility(View.GONE);
            taskCompany.setText("Drop-off pending...");
            taskCompany.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // The placeholder sets its own grey text colour; the other two branches set theirs
            // from textColor.
            taskCompany.setTextColor(Color.parseColor("#727272"));
            taskCompany.setTypeface(null, Typeface.ITALIC);

        } else if (TYPE != 1) {
            // Non-drop-off rows show the pickup street, joined to street2 with ", " when street2
            // is not null, e.g. "12 Oak St, Apt 4", and the pickup user's company as the name
            // line.
            StringBuilder addressBuilder = new StringBuilder();
            addressBuilder.append(task.getPickup().getAddress().getStreet());
            if(task.getPickup().getAddress().getStreet2() != null) {
                Log.d(TAG, "getView: adding street 2");
                addressBuilder.append(", "+task.getPickup().getAddress().getStreet2());
            }
            taskAddress.setText(addressBuilder.toString());
            taskCompany.setText(task.getPickup().getUser().getCompany());
            taskDate.setText(task.getFormattedDateToDisplay());

            personIcon.setImageResource(defaultPerson);
            clockIcon.setImageResource(defaultClock);

            taskAddress.setTextColor(Color.parseColor(textColor));
            taskCompany.setTextColor(Color.parseColor(textColor));
            taskDate.setTextColor(Color.parseColor(textColor));
        } else {
            StringBuilder addressBuilder = new StringBuilder();
            addressBuilder.append(task.getDropoff().getAddress().getStreet());
            if(task.getDropoff().getAddress().getStreet2() != null) {
                Log.d(TAG, "getView: adding street 2");
                addressBuilder.append(", "+task.getDropoff().getAddress().getStreet2());
            }
            taskAddress.setText(addressBuilder.toString());

            // This space-joined form, e.g. "12 Oak St Apt 4", is what the row finally shows, as it
            // overwrites the comma-joined text set just above.
            String formattedAddress = task.getDropoff().getAddress().getStreet();
            Log.d(TAG, "getView: formatting address for TYPE1");
            Log.d(TAG, "getView: address = "+task.getDropoff().getAddress());
            Log.d(TAG, "getView: street = "+task.getDropoff().getAddress().getStreet());
            Log.d(TAG, "getView: street2 = "+task.getDropoff().getAddress().getStreet2());

            if(task.getDropoff().getAddress().getStreet2() != null) {
                Log.d(TAG, "getView: ADDING STREET 2");
                formattedAddress = formattedAddress + " " + task.getDropoff().getAddress().getStreet2();
            }
            taskAddress.setText(formattedAddress);

            // Drop-off rows show the recipient's agency where pickup rows show the user's company.
            taskCompany.setText(task.getDropoff().getRecipient().getAgency());
            taskDate.setText(task.getFormattedDateToDisplay());

            personIcon.setImageResource(defaultPerson);
            clockIcon.setImageResource(defaultClock);

            taskAddress.setTextColor(Color.parseColor(textColor));
            taskCompany.setTextColor(Color.parseColor(textColor));
            taskDate.setTextColor(Color.parseColor(textColor));
        }

        // These four are set for every row, the placeholder included, from the fields chosen
        // above.
        ImageView pickupTypeArrow = (ImageView) convertView.findViewById(R.id.pickupArrow);
        taskContainerCaret.setImageResource(defaultContainerCaret);
        rightCaret.setImageResource(defaultRightCaret);
        pickupTypeArrow.setImageResource(defaultArrow);
        textViewsContainer.setBackgroundResource(defaultBackground);


        // The placeholder row gets no touch listener, so one left on a recycled view is cleared.
        taskItemContainer.setOnTouchListener(null);
        if(STATUS != 99) {
            taskItemContainer.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Here only status 1 counts as inactive; status 99 never reaches this listener
                    // because the placeholder gets none.
                    boolean IS_ACTIVE = true;
                    if(STATUS == 1) {
                        IS_ACTIVE = false;
                    }

                    switch (event.getAction()) {
                        // Returning true for ACTION_DOWN makes the view receive the MOVE and UP
                        // events of the same gesture; an inactive row is given the plain white
                        // background on press.
                        case MotionEvent.ACTION_DOWN:
                                if(!IS_ACTIVE)
                                    textViewsContainer.setBackgroundResource(R.drawable.task_item_background_solid_white_three);
                            return true;
                        case MotionEvent.ACTION_UP:
                            // With a null message the dialog shows "Working..."; both callback
                            // paths below call DialogUtils.responseDone first.
                            startLoading(null);
                            // send task id to API here
                            String taskId = task.getTaskId();
                            // The task is fetched again by id rather than using the row's copy, so
                            // prepareBundle works from the server's current status and payload
                            // flag.
                            Call<Task> call = ApiSingleton.getInstance().getSpecificTask(taskId);
                            // enqueue returns at once; Retrofit on Android delivers these
                            // callbacks on the main thread, so the fragment transaction in
                            // prepareBundle runs on the UI thread.
                            call.enqueue(new Callback<Task>() {
                                @Override
                                public void onResponse(Call<Task> call, Response<Task> response) {
                                    DialogUtils.responseDone();
                                    // Only 200 is treated as success; any other code, e.g. 404,
                                    // goes to ApiSingleton.handleError with a null second
                                    // argument.
                                    if (response.code() == 200) {
                                        Log.d(TAG, "onResponse: 200");
                                        Log.d(TAG, "onResponse: response.body = "+response.body());
                                        Task task = response.body();
                                        Log.d(TAG, "onResponse: preparing task object");
                                        // A fragment commit throws IllegalStateException once the
                                        // activity has saved its state, e.g. when the user left
                                        // while the request ran; catching it keeps the callback
                                        // from crashing.
                                        try {
                                            prepareBundle(task);
                                        } catch (IllegalStateException e) {
                                            DialogUtils.responseDone();
                                        }
                                    } else {
                                        Log.e(TAG, "onResponse: response was not 200");
                                        ApiSingleton.handleError(response.code(), null);
                                    }
                                }

                                @Override
                                public void onFailure(Call<Task> call, Throwable t) {
                                    DialogUtils.responseDone();
                                    Log.e(TAG, "onFailure: "+t.getMessage());
                                    // The toast uses the application context from
                                    // Copia_Drive_Android instead of the row's views.
                                    Toast.makeText(Copia_Drive_Android.getAppContext(), "Something went wrong, please check your internet connection and try again.", Toast.LENGTH_SHORT).show();

                                }
                            });

                            break;
                        case MotionEvent.ACTION_MOVE:
                            // A drag writes the shared style fields again from this row's status
                            // and restyles this row; the next bind sets them afresh.
                            defaultBackground = IS_ACTIVE ? R.drawable.task_item_background_gradient_green : R.drawable.task_item_background_solid_white_three;
                            textColor = IS_ACTIVE ? "#FFFFFF" : "#242729";
                            defaultPerson = IS_ACTIVE ? R.drawable.ic_user_icon_white : R.drawable.ic_user_icon;
                            defaultClock = IS_ACTIVE ? R.drawable.ic_clock_icon_white : R.drawable.ic_clock_icon;
                            defaultContainerCaret = IS_ACTIVE ? R.drawable.ic_task_item_boxarrow_green : R.drawable.ic_task_item_boxarrow_grey;
                            defaultRightCaret = IS_ACTIVE ? R.drawable.ic_arrow_r_icon_white : R.drawable.ic_arrow_r_icon;


                            personIcon.setImageResource(defaultPerson);
                            clockIcon.setImageResource(defaultClock);
                            rightCaret.setImageResource(defaultRightCaret);

                            taskAddress.setTextColor(Color.parseColor(textColor));
                            taskCompany.setTextColor(Color.parseColor(textColor));
                            taskCompany.setTextColor(Color.parseColor(textColor));
                            taskDate.setTextColor(Color.parseColor(textColor));

                            textViewsContainer.setBackgroundResource(defaultBackground);
                            break;
                        default:
                            Log.d(TAG, "onTouch: default");
                    }
                    // MOVE, UP and any other action return false so the card's own touch handling
                    // also runs; only DOWN is consumed.
                    return false;
                }
            });
        }

        return convertView;
    }


    /**
     * Builds the fragment arguments for the given task and shows the matching fragment.
     * @param task
     */
    private void prepareBundle(Task task) {
        Fragment mFragment;
        Log.d(TAG, "prepareBundle: with task: "+task);
        int TYPE = task.getType();
        int STATUS = task.getStatus();
        boolean PAYLOAD_ELIGIBLE = task.isPayloadEligible();

        // Every fragment chosen below receives the same argument keys: status, taskId, minPhotos,
        // est_weight and, for types 0 and 1, customer_name.
        Bundle data = new Bundle();
        data.putInt("status",   task.getStatus());
        data.putString("taskId",    task.getTaskId());
        data.putInt("minPhotos",    task.getMinimumPhotos());
        data.putInt("est_weight",    task.getEstimatedWeight());
        // For type 0 the name is the company when it has more than one character, else "first
        // last"; e.g. company "A" yields the user's full name, and a null company yields a fixed
        // message.
        if(TYPE == 0) {
            if (task.getPickup().getUser().getCompany() != null)
                if (task.getPickup().getUser().getCompany().length() > 1) {
                    data.putString("customer_name", task.getPickup().getUser().getCompany());
                } else {
                    data.putString("customer_name", task.getPickup().getUser().getFirstname()+" "+task.getPickup().getUser().getLastname());
                }
            else
                data.putString("customer_name", "No Company name specified");
        } else if(TYPE == 1) {
            // For type 1 the agency is used when longer than one character, else the recipient's
            // name; a null agency yields the fixed message, and other types put no customer_name
            // at all.
            if (task.getDropoff().getRecipient().getAgency() != null)
                if (task.getDropoff().getRecipient().getAgency().length() > 1) {
                    data.putString("customer_name", task.getDropoff().getRecipient().getAgency());
                } else {
                    data.putString("customer_name", task.getDropoff().getRecipient().getName());
                }
            else
                data.putString("customer_name", "No Company name specified");
        }

        // Status 3 selects a working fragment by type and payload flag: type 0 takes the pickup
        // pair, any other type the drop-off pair; e.g. type 1, status 3, not payload-eligible
        // gives DropOffFoodFragmentNonPayload. Every other status opens TaskOverviewFragment.
        if(STATUS == 3) {
            if(TYPE == 0) {
                if (PAYLOAD_ELIGIBLE) {
                    mFragment = new FoodPickupFragmentPayload();
                } else {
                    mFragment = new FoodPickupFragmentNonPayload();
                }
            } else {
                if (PAYLOAD_ELIGIBLE) {
                    mFragment = new DropOffFoodFragment();
                } else {
                    mFragment = new DropOffFoodFragmentNonPayload();
                }
            }
        } else {
            mFragment = new TaskOverviewFragment();
        }

        // Only a TaskActivity host is switched to view 3; any other host just logs.
        if (mContext instanceof TaskActivity) {
            Log.d(TAG, "onTouch: setting current view to 3 from MyTasksAdapter");
            ((TaskActivity) mContext).setCurrentView(3);
        } else {
            Log.e(TAG, "onTouch: could not set current view to 3");
        }
        mFragment.setArguments(data);
        // Throws ClassCastException if mContext is not a FragmentActivity.
        FragmentManager mFragmentManager = ((FragmentActivity)mContext).getSupportFragmentManager();
        // replace removes what content_frame held, and with no addToBackStack the back button does
        // not return to the task list through this transaction.
        mFragmentManager.beginTransaction().replace(R.id.content_frame, mFragment).commit();

    }

    /**
     * Prepare TaskActivity UI for loading
     * @param message loading message to display. If null, the default is chosen.
     */
    private void startLoading(String message) {
        // The default applies whenever the caller passes null.
        String waitMessage = "Working...";
        if (message != null)
            waitMessage = message;

        DialogUtils.showWaitProgressDialog(getContext(), waitMessage, true);
    }


}
