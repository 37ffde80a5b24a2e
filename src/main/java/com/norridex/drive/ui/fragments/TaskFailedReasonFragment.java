/*
 * Lets the driver record why a task failed by picking one of six reasons (the sixth, "other",
 * takes free text), and keeps that choice in a SharedPreferences file named after the task id.
 * Each reason row's click box calls showSelectedCheckMark with an index from 0 to 5. That method
 * shows the matching check mark, enables Save, and writes failed_position and failed_reason, while
 * typed text goes to failed_notes. onCreateView and onResume show the stored choice again. Save,
 * and the back button set near the end of onCreateView, hand the task details to a return fragment
 * picked in onCreate from the launchingFragment argument and swap it into the content frame.
 */
package com.norridex.drive.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.ui.activities.TaskActivity;

/**
 * This is the "Task Failed" fragment. It allows the user to provide a
 * reason why the task failed.
 */
public class TaskFailedReasonFragment extends Fragment {
    private static final String TAG = TaskFailedReasonFragment.class.getSimpleName();

    private String thisTaskId;
    /**
     * Handed on unchanged to the return fragment in swapFragments. It is 0 when the arguments lack
     * a status.
     */
    private int status;
    private String notes, customer_name;

    private ImageView notPreparedCheck, noFoodCheck, foodSpoiledCheck, locationClosedCheck, wrongAddressCheck, otherCheck;
    private EditText otherEditText;
    /**
     * Becomes true once any reason is shown through showSelectedCheckMark and is never set back to
     * false here. enableSaveButton reads it to turn Save on or off.
     */
    private boolean choseReason = false;
    private Button saveButton;
    /**
     * This runs before onCreate has read the task id, and onCreate assigns prefs again once
     * thisTaskId is known. Every read and write of task-failed data goes through this file and its
     * single shared editor.
     */
    private SharedPreferences prefs = Copia_Drive_Android.getAppContext().getSharedPreferences(thisTaskId, Context.MODE_PRIVATE);
    private SharedPreferences.Editor editor = prefs.edit();
    /**
     * The fragment shown after this one closes. It is chosen in onCreate from the
     * launchingFragment argument, and swapFragments gives it the task's arguments.
     */
    private Fragment mFragment;

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if( args != null ) {
            thisTaskId = args.getString("taskId", null);
            status = args.getInt("status", 0);
            customer_name = args.getString("customer_name");
            // Names the screen that opened this one, so that leaving returns to a matching pickup
            // or drop-off fragment.
            String launchingFragment = args.getString("launchingFragment");
            Log.e(TAG, "onClick: launching fragment: " + launchingFragment);

            if (launchingFragment != null) {
                // Maps each of the four known tags to its fragment; for example "payload_pickup"
                // returns to a FoodPickupFragmentPayload. Any other tag leaves mFragment
                // unassigned.
                switch (launchingFragment) {
                    case "non_payload_drop_off":
                        mFragment = new DropOffFoodFragmentNonPayload();
                        break;
                    case "payload_pickup":
                        mFragment = new FoodPickupFragmentPayload();
                        break;
                    case "payload_drop_off":
                        mFragment = new DropOffFoodFragment();
                        break;
                    case "non_payload_pickup":
                        mFragment = new FoodPickupFragmentNonPayload();
                        break;
                }
            }

        } else {
            Log.e(TAG,"swapFragments: args was null ");
            // With no arguments at all, the task overview becomes the return target.
            mFragment = new TaskOverviewFragment();
        }

        // The preferences file name is the task id, so each task keeps its own failed_position,
        // failed_reason, failed_notes and task_failed values.
        prefs = Copia_Drive_Android.getAppContext().getSharedPreferences(thisTaskId, Context.MODE_PRIVATE);
        editor = prefs.edit();

        Log.e(TAG, "onCreate: launching fragment: " + (args != null ? args.getString("launchingFragment", null) : null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_task_failed_reason, container, false);

        TextView taskFailedText = (TextView) fragmentView.findViewById(R.id.task_failed_title);

        TextView notPreparedText = (TextView) fragmentView.findViewById(R.id.pickup_not_prepared_text_view);
        TextView noFoodText = (TextView) fragmentView.findViewById(R.id.no_food_text_view);
        TextView foodSpoiledText = (TextView) fragmentView.findViewById(R.id.spoiled_food_text_view);
        TextView locationClosedText = (TextView) fragmentView.findViewById(R.id.location_closed_text_view);
        TextView wrongAddressText = (TextView) fragmentView.findViewById(R.id.wrong_address_text_view);
        TextView otherText = (TextView) fragmentView.findViewById(R.id.other_text_view);

        ImageView divider0 = (ImageView) fragmentView.findViewById(R.id.task_failed_divider_0);
        ImageView divider1 = (ImageView) fragmentView.findViewById(R.id.task_failed_divider_1);
        ImageView divider2 = (ImageView) fragmentView.findViewById(R.id.task_failed_divider_2);
        ImageView divider3 = (ImageView) fragmentView.findViewById(R.id.task_failed_divider_3);
        ImageView divider4 = (ImageView) fragmentView.findViewById(R.id.task_failed_divider_4);
        ImageView divider5 = (ImageView) fragmentView.findViewById(R.id.task_failed_divider_5);

        notPreparedCheck = (ImageView) fragmentView.findViewById(R.id.not_prepared_check);
        noFoodCheck = (ImageView) fragmentView.findViewById(R.id.no_food_check);
        foodSpoiledCheck = (ImageView) fragmentView.findViewById(R.id.food_spoiled_check);
        locationClosedCheck = (ImageView) fragmentView.findViewById(R.id.location_closed_check);
        wrongAddressCheck = (ImageView) fragmentView.findViewById(R.id.wrong_address_check);
        otherCheck = (ImageView) fragmentView.findViewById(R.id.other_check);

        //on click listeners
        //replaces this with a large clickable area to the right
        ImageView notPreparedClickBox = (ImageView) fragmentView.findViewById(R.id.not_prepared_click_box);
        // Each click box stands for one reason row and passes that row's fixed index: 0 not
        // prepared, 1 no food, 2 spoiled, 3 closed, 4 wrong address, 5 other.
        notPreparedClickBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectedCheckMark(0);
            }
        });

        ImageView noFoodClickBox = (ImageView) fragmentView.findViewById(R.id.no_food_click_box);
        noFoodClickBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectedCheckMark(1);
            }
        });

        ImageView spoiledClickBox = (ImageView) fragmentView.findViewById(R.id.food_spoiled_click_box);
        spoiledClickBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectedCheckMark(2);
            }
        });

        ImageView locationClosedClickBox = (ImageView) fragmentView.findViewById(R.id.location_closed_click_box);
        locationClosedClickBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectedCheckMark(3);
            }
        });

        ImageView wrongAddressClickBox = (ImageView) fragmentView.findViewById(R.id.wrong_address_click_box);
        wrongAddressClickBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectedCheckMark(4);
            }
        });

        ImageView otherClickBox = (ImageView) fragmentView.findViewById(R.id.other_click_box);
        otherClickBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectedCheckMark(5);
            }
        });

        //update action bar with options for this fragment

        ImageButton backButton = ((TaskActivity) getActivity()).getBackButton();
        // Shows the activity's back button and first gives it a handler that pops the back stack
        // when it holds at least one entry.
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                if( fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
            }
        });

        //initialize check marks
        notPreparedCheck.setVisibility(View.GONE);
        // Every check mark starts hidden, and a stored choice is shown again only at the end of
        // this method.
        noFoodCheck.setVisibility(View.GONE);
        foodSpoiledCheck.setVisibility(View.GONE);
        locationClosedCheck.setVisibility(View.GONE);
        wrongAddressCheck.setVisibility(View.GONE);
        otherCheck.setVisibility(View.GONE);

        otherEditText = (EditText) fragmentView.findViewById(R.id.other_edit_text);
        // showSelectedCheckMark shows this field only for index 5, or for an index outside 0 to 5.
        otherEditText.setVisibility(View.GONE); //shows and hide this depending

        //restore saved notes into the edit text
        if(prefs.getString("failed_notes", null) != null) {
            // Puts back any notes saved earlier for this task, so text typed before leaving the
            // screen comes back.
            otherEditText.setText(prefs.getString("failed_notes", null));
        } else {
            otherEditText.setText("");
        }
        otherEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { /* Needed */ }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { /* Needed */ }
            @Override
            public void afterTextChanged(Editable editable) {
                // Saves on every edit, but only when the text is longer than two characters.
                // Shorter text, empty text included, leaves the stored failed_notes as it was.
                notes = otherEditText.getText().toString();
                if(notes.length() > 2) {
                    editor.putString("failed_notes", notes);
                    editor.apply();
                }
            }
        });

        saveButton = (Button) fragmentView.findViewById(R.id.task_failed_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This value goes through the shared editor. The apply inside
                // showSelectedCheckMark writes it along with the refreshed position and reason.
                editor.putBoolean("task_failed", choseReason);
                // Runs the stored position through showSelectedCheckMark again. For "other" (5),
                // this copies the latest saved failed_notes into failed_reason before leaving,
                // because notes typed after the row was tapped are not yet in failed_reason.
                showSelectedCheckMark(prefs.getInt("failed_position", 0));
                editor.apply();

                Log.e(TAG, "onClick: task_failed: " + choseReason);
                Log.e(TAG, "onClick: notes: " + notes);

                swapFragments();
            }
        });

        TaskActivity activity = (TaskActivity) getActivity();
        activity.setActivityTitle("Task Failed");
        ImageButton mBackButton = activity.getBackButton();
        // Sets a second click handler on the button returned by getBackButton. This one leaves
        // through swapFragments, in the same way as Save.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swapFragments();
            }
        });

        // A stored failed_reason shows that showSelectedCheckMark has already run for this task,
        // so the stored position is restored. Without it, no reason is selected and Save stays off.
        if(prefs.contains("failed_reason")) {
            //grab failed position
            int failedPosition = prefs.getInt("failed_position", 0);
            // If no position was ever stored, getInt falls back to 0, so the "not prepared" row is
            // shown.
            showSelectedCheckMark(failedPosition);
        }
        enableSaveButton();

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Saves the current text again when the fragment comes back to the foreground, under the
        // same more-than-two-characters rule as the text watcher.
        notes = otherEditText.getText().toString();
        if(notes.length() > 2) {
            editor.putString("failed_notes", notes);
            editor.apply();
        }
        //restore selected check mark, if a reason was picked before
        if (prefs.contains("failed_reason")) {
            // Showing the stored choice again also sets choseReason, so Save stays enabled after a
            // resume.
            showSelectedCheckMark(prefs.getInt("failed_position", 0));
        }
    }

    //user selected an item
    private void showSelectedCheckMark(int failedPositionInt) {

        //hide everything and hide edit text until its "other"
        notPreparedCheck.setVisibility(View.GONE);
        // Hides all six marks and the notes field first, so that at most one mark is visible when
        // the switch finishes.
        noFoodCheck.setVisibility(View.GONE);
        foodSpoiledCheck.setVisibility(View.GONE);
        locationClosedCheck.setVisibility(View.GONE);
        wrongAddressCheck.setVisibility(View.GONE);
        otherCheck.setVisibility(View.GONE);
        otherEditText.setVisibility(View.GONE);

        //they selected a reason, enable the save button
        choseReason = true;
        // Save is enabled before the index is checked, so any index, even one outside 0 to 5,
        // turns it on.
        enableSaveButton();

        // For example, index 3 shows only the location-closed mark, and the code below stores
        // failed_position 3 with the location-closed string as failed_reason.
        switch (failedPositionInt) {
            case 0:// Pickup not ready
                notPreparedCheck.setVisibility(View.VISIBLE);
                break;
            case 1:// Could not find food
                noFoodCheck.setVisibility(View.VISIBLE);
                break;
            case 2:// Spoiled food
                foodSpoiledCheck.setVisibility(View.VISIBLE);
                break;
            case 3:// Location closed
                locationClosedCheck.setVisibility(View.VISIBLE);
                break;
            case 4:// Wrong address
                wrongAddressCheck.setVisibility(View.VISIBLE);
                break;
            case 5:// Other
                otherCheck.setVisibility(View.VISIBLE);
                otherEditText.setVisibility(View.VISIBLE);
                break;
            default:
                //show it just in case
                otherEditText.setVisibility(View.VISIBLE);
                break;
        }

        String failedReason = failedPositionToReasonString(failedPositionInt);

        //save failed position and reason
        editor.putInt("failed_position", failedPositionInt);
        Log.e(TAG, "showSelectedCheckMark: position: " + failedPositionInt);
        Log.e(TAG, "showSelectedCheckMark: reasonstring: " + failedReason);
        // For "other", the reason is the stored failed_notes, which may be null, and not the text
        // in the field at this moment. Text of two characters or fewer never reaches failed_notes.
        if(failedPositionInt == 5) {
            String notes = prefs.getString("failed_notes",null);
            editor.putString("failed_reason", notes);
            Log.d(TAG, "showSelectedCheckMark: failed reason: " + notes);
        } else {
            editor.putString("failed_reason", failedReason);
        }

        // apply writes every value queued on the shared editor, including any task_failed flag put
        // there by the Save handler.
        editor.apply();
    }

    private String failedPositionToReasonString(int failedPositionInt) {
        String failedReason;
        switch(failedPositionInt) {
            case 0: failedReason = getResources().getString(R.string.pickup_not_prepared);
                break;
            case 1: failedReason = getResources().getString(R.string.no_food);
                break;
            case 2: failedReason = getResources().getString(R.string.spoiled_food);
                break;
            case 3: failedReason = getResources().getString(R.string.location_closed);
                break;
            case 4: failedReason = getResources().getString(R.string.wrong_address);
                break;
            case 5: failedReason = prefs.getString("failed_notes", null);
                break;
            default: failedReason = getResources().getString(R.string.no_reason);
                break;
        }
        return failedReason;
    }
    /**
     * Applies one background color when choseReason is true and another when it is false, so the
     * button's look always matches whether it can be pressed.
     */
    private void enableSaveButton() {
        if(choseReason) { //enable the button
            saveButton.setEnabled(true);
            saveButton.setBackgroundColor(Color.parseColor("#00a179"));
        } else {
            saveButton.setEnabled(false);
            saveButton.setBackgroundColor(Color.parseColor("#dbdbdb"));
        }
    }

    /**
     * This hands the task's status, id, customer name, photo minimum and estimated weight on to
     * the return target, then replaces the content frame with it. It is used both by the save
     * button and by the back button.
     */
    private void swapFragments() {
        Bundle update = new Bundle();
        // The return fragment gets new arguments built from this fragment's fields, so it sees the
        // same task it was opened for.
        update.putInt("status", status);
        update.putString("taskId", thisTaskId);
        update.putString("customer_name", customer_name);
        // minPhotos and est_weight are copied straight from this fragment's own arguments, and
        // become 0 when those keys are absent.
        update.putInt("minPhotos", getArguments().getInt("minPhotos"));
        update.putInt("est_weight", getArguments().getInt("est_weight"));
        mFragment.setArguments(update);
        // Replaces whatever is in content_frame with the return target. No back-stack entry is
        // added here.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, mFragment).commit();
    }
}
