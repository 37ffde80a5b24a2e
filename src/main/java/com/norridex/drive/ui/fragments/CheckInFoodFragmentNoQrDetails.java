/*
 * Lets a driver record a pickup's weight, whether the food was packaged, and notes, then moves on
 * to FoodPickupFragmentNonPayload. onCreate opens a SharedPreferences file named by the task id
 * from the arguments, and every later read and write goes through that file and one shared editor,
 * so entries survive leaving and coming back to this screen. onCreateView refills the fields from
 * the stored keys and then attaches the text watchers. The watchers keep weightEntered and
 * notesEntered current and call enableSaveButton, which enables the save button only when both
 * flags are true. onCreate must have received arguments before onCreateView runs, because prefs
 * and editor are set only there.
 */
package com.norridex.drive.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.ui.activities.TaskActivity;

public class CheckInFoodFragmentNoQrDetails extends DialogFragment implements NumberPicker.OnValueChangeListener {

    private static final String TAG = CheckInFoodFragmentNoQrDetails.class.getSimpleName();

    /**
     * Task status from the arguments, with a default of 0; it is only forwarded to the next
     * fragment by swapFragments.
     */
    private int status;

    //SharedPreferences for saving progress of user on this fragment
    private SharedPreferences prefs;
    //Editor for SharedPreferences
    private SharedPreferences.Editor editor;

    //Fragment for swapping in new fragment
    private Fragment mFragment;

    private EditText weightEt;
    private EditText notesEt;

    private Button saveButton;

    private ImageButton backButton;

    private String notes;
    private String pickupWeight;
    /**
     * True once a positive whole weight is typed, or when a non-empty stored weight is restored;
     * enableSaveButton checks it together with notesEntered.
     */
    private boolean weightEntered;
    /**
     * Becomes true on any change to the notes field, including deleting all of the text, or when
     * stored notes exist.
     */
    private boolean notesEntered;
    private boolean packagedFood;

    /**
     * Names the per-task preferences file, so each fragment that gets the same id reads and writes
     * the same saved keys.
     */
    private String thisTaskId;
    private String customer_name;

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (bundle != null) {

            thisTaskId = bundle.getString("taskId", null);
            status = bundle.getInt("status", 0);
            customer_name = bundle.getString("customer_name");

            // The file name is the task id, so saved entries from different tasks stay in separate
            // files.
            prefs = Copia_Drive_Android.getAppContext().getSharedPreferences(thisTaskId, Context.MODE_PRIVATE);

            //Initialize SharedPreferences editor
            editor = prefs.edit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        final View rootView = inflater.inflate(R.layout.fragment_check_in_food_details_non_payload, container, false);

        ((TaskActivity)getActivity()).getInfoButton().setVisibility(View.GONE);

        TextView estWeightTextView = (TextView) rootView.findViewById(R.id.estimated_weight_text_view);
        TextView packagedFoodTextView = (TextView) rootView.findViewById(R.id.packaged_food_text_view);
        TextView notesLabelTextView = (TextView) rootView.findViewById(R.id.notes_label_text_view);
        weightEt = (EditText) rootView.findViewById(R.id.estimated_weight_edit_text);
        notesEt = (EditText) rootView.findViewById(R.id.notes_edit_text);

        ImageView noQrWeightClickBox = (ImageView)rootView.findViewById(R.id.no_qr_enter_weight_click_box);

        Switch packagedFoodSwitch = (Switch) rootView.findViewById(R.id.packaged_food_switch);

        // The back button belongs to the activity, so this fragment makes it visible here and
        // hides it again in onPause.
        backButton = ((TaskActivity)getActivity()).getBackButton();
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
            }
        });

        TaskActivity taskActivity = (TaskActivity) getActivity();

        taskActivity.setActivityTitle("Check In Food");

        // Tapping the box empties the weight and focuses the field. Emptying it fires
        // weightTextWatcher, which sets weightEntered to false and disables saving. imm is checked
        // for null before the keyboard is requested.
        noQrWeightClickBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                weightEt.requestFocus();
                weightEt.setText("");
                InputMethodManager imm = (InputMethodManager) Copia_Drive_Android.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }
        });

        // The weight is restored before weightTextWatcher is attached, so this setText does not
        // run the watcher. weightEntered is therefore set from the length, and a stored empty
        // string leaves it false.
        if (prefs.getString("pickup_weight", null) != null) {

            weightEt.setText(prefs.getString("pickup_weight", null));

            //Set weight entered to true if not empty string
            weightEntered = weightEt.getText().length() > 0;
        }
        weightEt.addTextChangedListener(weightTextWatcher);

        // The listener is attached before setChecked, so restoring a stored true fires it and
        // writes the same value back.
        packagedFoodSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                packagedFood = b;

                editor.putBoolean("packaged_food", packagedFood);
                editor.apply();
            }
        });
        packagedFoodSwitch.setChecked(prefs.getBoolean("packaged_food", false));

        //Try to fill in notes with previous notes
        if (prefs.getString("check_in_notes", null) != null) {
            // Notes are restored before notesTextWatcher is attached, so notesEntered has to be
            // set directly here.
            notesEt.setText(prefs.getString("check_in_notes", null));
            notes = prefs.getString("check_in_notes", null);
            notesEntered = true;
        }

        notesEt.addTextChangedListener(notesTextWatcher);

        saveButton = (Button) rootView.findViewById(R.id.save_button);

        // The button starts disabled; enableSaveButton at the end of this method recomputes its
        // state from the restored flags.
        saveButton.setEnabled(false);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only moves on when the button is currently enabled, that is when both
                // the weight and the notes are entered.
                if (saveButton.isEnabled()) {
                    mFragment = new FoodPickupFragmentNonPayload();
                    swapFragments();
                }
            }
        });

        // This is the same activity button as above, so this listener replaces the pop-back-stack
        // one. Back now opens FoodPickupFragmentNonPayload with the task arguments.
        ImageButton backButton = taskActivity.getBackButton();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFragment = new FoodPickupFragmentNonPayload();
                swapFragments();
            }
        });

        enableSaveButton();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes the visibility that onCreateView set on the activity's shared back button.
        backButton.setVisibility(View.GONE);

        // The weight is saved here as well as in the watcher. An empty field is written as an
        // empty string with weight_entered false, while the watcher itself stores only positive
        // weights.
        pickupWeight = weightEt.getText().toString();
        weightEntered = pickupWeight.length() > 0;

        //Store important pieces of information in Shared Preferences
        editor.putBoolean("weight_entered", weightEntered);
        editor.putString("pickup_weight", pickupWeight);
        editor.apply();
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        // Only logs the new value.
        Log.e(TAG, "onValueChange: new Value: " + newVal);
    }


    private TextWatcher weightTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            pickupWeight = weightEt.getText().toString();

            // Any text that starts with "0" is cleared; clearing it fires this watcher again with
            // an empty string, which parses to 0.
            if (weightEt.getText().toString().matches("^0.*")) {
                weightEt.setText("");
            } else {

                int weight = 0;

                // Text such as "12" parses to 12 and marks the weight entered. Empty or
                // non-numeric text, or a value beyond int range, throws; the exception is logged
                // and weight stays 0.
                try {
                    weight = Integer.parseInt(weightEt.getText().toString());
                } catch (NumberFormatException e) {
                    Log.e(TAG, "afterTextChanged: error: " + e );
                }

                Log.e(TAG, "afterTextChanged: weight " + weight);

                // Deleting the weight sets weightEntered back to false.
                if (weight > 0) {
                    weightEntered = true;
                    // Only positive weights are written here; an empty weight is written by
                    // onPause.
                    editor.putString("pickup_weight", pickupWeight);
                    editor.apply();
                } else {
                    weightEntered = false;
                }

            }

            enableSaveButton();
        }
    };

    /**
     * Paints the button green and enables it only when both weight and notes are entered;
     * otherwise it paints it grey and disables it. Both watchers call it after each change, and
     * onCreateView calls it once.
     */
    private void enableSaveButton() {
        if (weightEntered && notesEntered) {
            saveButton.setEnabled(true);
            saveButton.setBackgroundColor(Color.parseColor("#00a179"));
        } else {
            saveButton.setEnabled(false);
            saveButton.setBackgroundColor(Color.parseColor("#dbdbdb"));
        }
    }

    private TextWatcher notesTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every change, even clearing the text, stores the notes and sets notesEntered. After
            // the notes have been touched once, saving depends only on the weight.
            notes = notesEt.getText().toString();
            editor.putString("check_in_notes", notes);
            editor.apply();
            notesEntered = true;
            enableSaveButton();
        }
    };

    /**
     * Replaces the current fragment with mFragment, passing along the task arguments
     */
    private void swapFragments() {

        // The next fragment gets the same task id, status, customer name, photo minimum and
        // estimated weight, so it reads the same per-task preferences.
        Bundle data = new Bundle();

        // The next fragment gets the same task id, so it opens the same preferences file.
        data.putInt("status", status);
        data.putString("taskId", thisTaskId);
        data.putString("customer_name", customer_name);
        // minPhotos and est_weight are copied from this fragment's own arguments; a missing key
        // reads as 0.
        data.putInt("minPhotos", getArguments().getInt("minPhotos"));
        data.putInt("est_weight", getArguments().getInt("est_weight"));

        mFragment.setArguments(data);

        // The replace is not added to the back stack.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, mFragment).commit();

    }

}
