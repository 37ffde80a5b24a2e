/*
 * Lets a driver record a drop-off weight and notes for one task, keeping both in a
 * SharedPreferences file named after the task id so they are restored when the screen is reopened.
 * onCreate reads the task arguments and opens that file, and onCreateView wires the views,
 * restores the saved weight as a hint and the notes as text, then attaches the two text watchers.
 * The weight watcher parses the input, clamps it to max_drop_off_amount, shows or hides the
 * low-remaining option rows and saves weights of 2 or more; the notes watcher saves non-empty
 * notes. Both watchers recompute whether Save is enabled, and Save and back both call
 * returnToLaunchingFragment, which either rebuilds a drop-off fragment with the same task
 * arguments or pops the back stack.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.ui.activities.TaskActivity;

public class CheckOutDetailsFragment extends Fragment {
    public static final String TAG = CheckOutDetailsFragment.class.getSimpleName();

    /**
     * Raw text of the weight field, or the restored saved weight; written under "drop_off_weight"
     * after clamping has replaced any over-limit value.
     */
    private String dropOffWeight;
    private String notes;
    private String thisTaskId;
    private int status;
    /**
     * Read from "max_drop_off_amount"; stays 0 when that key is absent, and then no clamping
     * happens.
     */
    private int maxLbs;
    private SharedPreferences prefs;
    /**
     * One editor shared by the watchers, onPause and returnToLaunchingFragment; puts stay pending
     * until one of them calls apply().
     */
    private SharedPreferences.Editor editor;
    private TextView lessThan20LbsRemainingLabel, foodSpoiledTextView, addAnotherPickUpTextView;
    private Button saveButton;
    private EditText estWeightEditText;
    private EditText notesEditText;
    /**
     * Save is enabled while either notesAdded or weightEntered is true.
     */
    private boolean notesAdded = false;
    private boolean weightEntered = false;
    private String customer_name;
    private ImageView divider2, divider3;
    private ImageButton backButton;
    private Fragment mFragment;
    /**
     * True when launched from the non-payload drop-off; decides whether the weight box reacts to
     * taps and whether returnToLaunchingFragment stores the weight flag.
     */
    private boolean isNonPayload = false;
    private String launchingFragment;
    private ImageView foodSpoiledCheckMark, addAnotherTaskCheckMark;
    private ImageView foodSpoiledClickBox;
    private ImageView addAnotherTaskClickBox;

    /**
     * The editor is created here and kept as a field so later callbacks can apply() it.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.thisTaskId = bundle.getString("taskId", null);
            this.status = bundle.getInt("status", 0);
            this.customer_name = bundle.getString("customer_name", null);
            this.launchingFragment = bundle.getString("launchingFragment");
            // The preferences file is named by the task id, so every key below is kept separately
            // per task.
            prefs = Copia_Drive_Android.getAppContext().getSharedPreferences(this.thisTaskId, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }

        isNonPayload = launchingFragment.equals("non_payload_drop_off");


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_check_out_food_details, container, false);

        ((TaskActivity) getActivity()).getInfoButton().setVisibility(View.GONE);

        TextView estWeightTextView = (TextView) rootView.findViewById(R.id.check_out_estimated_weight_text_view);
        estWeightEditText = (EditText) rootView.findViewById(R.id.check_out_estimated_weight_edit_text);
        TextView poundsLabel = (TextView) rootView.findViewById(R.id.check_out_pounds_label);
        ImageView divider1 = (ImageView) rootView.findViewById(R.id.check_out_divider_1);

        TextView notesLabelTextView = (TextView) rootView.findViewById(R.id.check_out_notes_label_text_view);
        notesEditText = (EditText) rootView.findViewById(R.id.check_out_notes_edit_text);
        saveButton = (Button) rootView.findViewById(R.id.check_out_save_button);
        ImageView estWeightClickBox = (ImageView) rootView.findViewById(R.id.check_out_enter_weight_click_box);
        lessThan20LbsRemainingLabel = (TextView) rootView.findViewById(R.id.less_than_20_lbs_remaining_text_label);
        divider2 = (ImageView) rootView.findViewById(R.id.check_out_divider_2);
        foodSpoiledTextView = (TextView) rootView.findViewById(R.id.spoiled_will_discard_label);
        divider3 = (ImageView) rootView.findViewById(R.id.check_out_divider_3);
        addAnotherPickUpTextView = (TextView) rootView.findViewById(R.id.add_another_pick_up);

        foodSpoiledCheckMark = (ImageView) rootView.findViewById(R.id.food_spoiled_check_mark);
        addAnotherTaskCheckMark = (ImageView) rootView.findViewById(R.id.add_another_task_check_mark);

        foodSpoiledClickBox = (ImageView) rootView.findViewById(R.id.food_spoiled_click_box);
        addAnotherTaskClickBox = (ImageView) rootView.findViewById(R.id.add_another_task_click_box);

        //hide both check marks until one of the options is chosen
        addAnotherTaskCheckMark.setVisibility(View.GONE);
        foodSpoiledCheckMark.setVisibility(View.GONE);

        //set listeners for the click boxes of the threshold options
        foodSpoiledClickBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setThresholdAction(0);
            }
        });

        addAnotherTaskClickBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setThresholdAction(1);
            }
        });

        //handle this back button itself so the launching fragment is put back onto the screen.
        backButton = ((TaskActivity) getActivity()).getBackButton();
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToLaunchingFragment();
            }
        });


        // Starts disabled; the enableSaveButton call at the end sets the real state once saved
        // notes are restored.
        saveButton.setEnabled(false);

        //hide the views that are only displayed when less than 20 lbs remain
        setThresholdViews(View.GONE);

        //only non-payload drop offs allow editing the weight.
        if (!isNonPayload) {
            // A disabled click box receives no taps, so its clear-and-focus listener below never
            // runs for payload drop-offs.
            estWeightClickBox.setEnabled(false);
        }

        if (isNonPayload) {
            // Black text marks the weight as editable in the non-payload case.
            estWeightEditText.setTextColor(Color.parseColor("#000000"));
            poundsLabel.setTextColor(Color.parseColor("#000000"));
        }

        TaskActivity taskActivity = (TaskActivity) getActivity();
        taskActivity.setActivityTitle("Check Out Food");

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                returnToLaunchingFragment();
            }
        });

        estWeightClickBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                estWeightEditText.requestFocus();
                // Clearing the text fires the weight watcher with empty input, which parses to
                // weight 0 and saves nothing; weightEntered is then reset on the next line.
                estWeightEditText.setText("");
                weightEntered = false;
                enableSaveButton();
                // show the soft keyboard
                InputMethodManager imm = (InputMethodManager) Copia_Drive_Android.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput toggles, so if the keyboard is already showing this hides it.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });

        // maximum weight this driver can drop off
        if (prefs.contains("max_drop_off_amount")) {
            Log.e(TAG, "onCreateView: max_drop_off_amount: " + prefs.getInt("max_drop_off_amount", 0));
            maxLbs = prefs.getInt("max_drop_off_amount", 0);
        }


        // A saved weight is shown only as a hint, e.g. saved "40" with max 100 gives "40 of 100";
        // the field stays empty, so weightEntered stays false until the driver types.
        if (prefs.getString("drop_off_weight", null) != null) {    //if a weight was saved previously, show it in the hint...
            dropOffWeight = prefs.getString("drop_off_weight", null);
            estWeightEditText.setHint(prefs.getString("drop_off_weight", null) + " of " + maxLbs);
        } else {
            weightEntered = false;
            estWeightEditText.setHint("0 of " + maxLbs);                                                      //...otherwise put a 0 as the default.
        }
        // Attached after the hint is set; hints do not fire text watchers in any case.
        estWeightEditText.addTextChangedListener(estWeightTextWatcher);

        if (prefs.getString("drop_off_notes", null) != null) {
            notesAdded = true;
            // Notes are restored before their watcher is attached, so notesAdded is set here by
            // hand instead of through the watcher.
            notesEditText.setText(prefs.getString("drop_off_notes", null));
        }
        notesEditText.addTextChangedListener(notesTextWatcher);


        // setOnClickListener replaces the listener set earlier on the same activity button; both
        // call returnToLaunchingFragment.
        ImageButton backButton = taskActivity.getBackButton();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToLaunchingFragment();
            }
        });

        enableSaveButton();

        return rootView;
    }


    /*---------- Listener for when the text is entered ----------*/
    private TextWatcher notesTextWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            notes = notesEditText.getText().toString();
            if (notesEditText.length() > 0) {
                notesAdded = true;
                // Empty notes are not written here; the stored notes change to empty only when
                // onPause writes the current text.
                editor.putString("drop_off_notes", notes); //save this field in the sharedpreferences
                editor.apply();
            } else {
                notesAdded = false;
            }

            enableSaveButton();
        }
    };

    /*---------- Listener for when the weight is entered ----------*/
    private TextWatcher estWeightTextWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {

            int weight = 0;
            dropOffWeight = estWeightEditText.getText().toString();
            // Text starting with 0, such as "0" or "05", is cleared; setText("") re-enters this
            // watcher with empty input, and the outer call then only refreshes the Save button.
            if (estWeightEditText.getText().toString().matches("^0.*")) {
                // Not allowed
                estWeightEditText.setText("");
            } else {
                try {
                    weight = Integer.parseInt(estWeightEditText.getText().toString());
                } catch (NumberFormatException e) {
                    Log.e(TAG, "afterTextChanged: error: " + e);
                    // Digits too many for an int are over any maximum.
                    if (dropOffWeight.length() > 0) {
                        weight = Integer.MAX_VALUE;
                    }
                }
                Log.e(TAG, "afterTextChanged: weight " + weight);

                // With max 100 and input "150", the text becomes "100"; setText re-runs this
                // watcher with 100, which is not over the limit, so it does not recurse again.
                if (checkMaxDonateableWeight(weight)) {
                    // With maxLbs 0 every positive weight counts as over the maximum, but the text
                    // is left as typed.
                    if (maxLbs != 0) {
                        dropOffWeight = String.valueOf(maxLbs);
                        estWeightEditText.setText(dropOffWeight);
                        InputMethodManager imm = (InputMethodManager) Copia_Drive_Android.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                }
                // After clamping, the outer call still uses the typed weight: 100 − 150 gives −50,
                // so the rows below are hidden.
                int lbsRemaining = maxLbs - weight;

                // The threshold views show while fewer than 20 lbs remain. With maxLbs 100 and
                // weight 85, 15 remain and they appear. At exactly the maximum, they are hidden.
                if (lbsRemaining < 20 && maxLbs > weight) {
                    //show the threshold views
                    setThresholdViews(View.VISIBLE);
                } else {
                    setThresholdViews(View.GONE);
                }

                // Only weights of 2 or more set weightEntered and are saved; a weight of 0 or 1
                // leaves both the flag and the stored value as they were. dropOffWeight here
                // already holds the clamped text.
                if ((weight > 1)) {
                    Log.e(TAG, "afterTextChanged: dropOffWeight: " + dropOffWeight);
                    weightEntered = true;
                    editor.putString("drop_off_weight", dropOffWeight); //save this field in the sharedpreferences
                    editor.apply();
                }
            }
            enableSaveButton();
        }

    };

    @Override
    public void onPause() {
        super.onPause();
        // Writes the current notes even when empty, overwriting any earlier value, and flushes any
        // pending puts from returnToLaunchingFragment.
        notes = notesEditText.getText().toString();
        // The back button belongs to the activity, so it is hidden when this fragment stops being
        // active.
        backButton.setVisibility(View.GONE);
        editor.putString("drop_off_notes", notes); //save this field in the sharedpreferences
        Log.e(TAG, "onPause: dropOffWeight: " + dropOffWeight);
        editor.apply();
    }

    /**
     * True only when weight strictly exceeds maxLbs: with max 100, 100 is allowed and 101 is over.
     */
    private boolean checkMaxDonateableWeight(int weight) {
        boolean isOverWeight = false;
        if (maxLbs < weight) {
            isOverWeight = true;
        } else {
            isOverWeight = false;
        }
        return isOverWeight;
    }

    /**
     * Enabled state and colour are set together: green when there are notes or a saved weight,
     * grey otherwise.
     */
    private void enableSaveButton() {
        if (notesAdded || weightEntered) {
            saveButton.setEnabled(true);
            saveButton.setBackgroundColor(Color.parseColor("#00a179"));
        } else {
            saveButton.setEnabled(false);
            saveButton.setBackgroundColor(Color.parseColor("#dbdbdb"));
        }
    }

    /**
     * Passes the task id, status, customer name, photo minimum and estimated weight again so the
     * target fragment can rebuild.
     * launchingFragment is not passed on.
     */
    private void swapFragments() {
        //put arguments and values in case you hit the back button more then once.
        Bundle data = new Bundle();                                     //Use bundle to pass data
        data.putInt("status", status);                                  //put string, int, etc in bundle with a key value
        data.putString("taskId", thisTaskId);
        data.putString("customer_name", customer_name);
        // minPhotos and est_weight are copied from this fragment's own arguments; getInt yields 0
        // for a missing key.
        data.putInt("minPhotos", getArguments().getInt("minPhotos"));
        data.putInt("est_weight", getArguments().getInt("est_weight"));
        // mFragment must be assigned by the caller before this runs.
        mFragment.setArguments(data);                                    //Finally set argument bundle to fragment
        FragmentManager fragmentManager = getFragmentManager();
        // The replace is not added to the back stack.
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, mFragment)
                .commit();
    }

    //function to abstract setting views that are relevant to the 20lbs remaining view enablement.
    private void setThresholdViews(int visibility) {
        lessThan20LbsRemainingLabel.setVisibility(visibility);
        divider2.setVisibility(visibility);
        foodSpoiledTextView.setVisibility(visibility);
        divider3.setVisibility(visibility);
        addAnotherPickUpTextView.setVisibility(visibility);
        addAnotherTaskClickBox.setVisibility(visibility);
        foodSpoiledClickBox.setVisibility(visibility);
    }

    //function for setting the actions relevant to handling the change of threshold view
    private void setThresholdAction(int reason) {

        //0 = spoiled
        if (reason == 0) {
            // Reason 0 ticks the spoiled option; any other value falls to the else branch. Only
            // the check marks change and nothing is stored.
            foodSpoiledCheckMark.setVisibility(View.VISIBLE);
            addAnotherTaskCheckMark.setVisibility(View.GONE);

        } else //1 = add another task
        {
            foodSpoiledCheckMark.setVisibility(View.GONE);
            addAnotherTaskCheckMark.setVisibility(View.VISIBLE);

        }
    }


    private void returnToLaunchingFragment() {
        //storing data in case needs to come back to this view.
        if (isNonPayload) {
            if (dropOffWeight != null && dropOffWeight.length() > 0) {
                Log.e(TAG, "onPause: ideal trig'd");
                // These puts are not applied here; they are written by a later apply on the same
                // editor, such as the one in onPause when this fragment is replaced.
                editor.putBoolean("weight_entered", true);
                editor.putString("drop_off_weight", dropOffWeight);
            } else {
                editor.putBoolean("weight_entered", false);
            }
        } //else there's nothing to store.

        Bundle args = getArguments();
        // Reread from the arguments rather than the field of the same name.
        String launchingFragment;
        if (args != null) {
            launchingFragment = args.getString("launchingFragment");
            Log.e(TAG, "returnToLaunchingFragment: launchingFragment " + launchingFragment);
            // Non-payload launches get a fresh DropOffFoodFragmentNonPayload with the rebuilt
            // arguments; every other launcher is reached by popping the back stack.
            if (launchingFragment.equals("non_payload_drop_off")) {
                mFragment = new DropOffFoodFragmentNonPayload();
                swapFragments();
            } else {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
            }
        } else {
            // Without arguments the payload DropOffFoodFragment is built instead.
            mFragment = new DropOffFoodFragment();
            swapFragments();
        }
    }


}
