/*
 * Shows the stored pickup weight, a packaged-food switch and notes for a task, then moves on to
 * FoodPickupFragmentPayload. onCreate opens a SharedPreferences file named by the task id and one
 * editor, and every write goes through them, so entries persist per task across screens. Saving is
 * enabled only by a non-empty stored pickup_weight; notes are written on every edit and again in
 * onPause. swapFragments forwards the task arguments so the next fragment reads the same file.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.ui.activities.TaskActivity;

public class CheckInFoodPayloadDetails extends Fragment {

    /**
     * Task status from the arguments, with a default of 0; only swapFragments uses it.
     */
    private int status;

    //SharedPreferences for saving progress of user on this fragment
    private SharedPreferences prefs;
    //Editor for SharedPreferences
    private SharedPreferences.Editor editor;

    //Fragment for swapping in new fragment
    private Fragment mFragment;

    /**
     * Shows the stored pickup weight; onPause writes its current text back to pickup_weight.
     */
    private TextView estWeightTextView;

    private EditText notesEditText;

    private Button saveButton;

    private ImageButton backButton;

    private String notes;
    /**
     * Set only in onCreateView from the stored weight. Nothing here changes it afterwards, so the
     * save button state is fixed once the view is built.
     */
    private boolean weightEntered;
    private boolean hadToPackageFood;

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

            // The file name is the task id, so entries from different tasks stay in separate
            // files.
            prefs = Copia_Drive_Android.getAppContext().getSharedPreferences(thisTaskId, Context.MODE_PRIVATE);

            //Initialize SharedPreferences editor
            editor = prefs.edit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_check_in_food_payload_details, container, false);

        ((TaskActivity)getActivity()).getInfoButton().setVisibility(View.GONE);

        TextView estWeightLabelTextView = (TextView) rootView.findViewById(R.id.estimated_weight_text_view);
        estWeightTextView = (TextView) rootView.findViewById(R.id.estimated_weight_edit_text);

        Switch packagedSwitch = (Switch) rootView.findViewById(R.id.packaged_food_switch);
        TextView packagedFoodTextView = (TextView) rootView.findViewById(R.id.packaged_food_text_view);

        TextView notesLabelTextView = (TextView) rootView.findViewById(R.id.notes_label_text_view);
        notesEditText = (EditText) rootView.findViewById(R.id.notes_edit_text);

        saveButton = (Button) rootView.findViewById(R.id.save_button);

        backButton = ((TaskActivity)getActivity()).getBackButton();
        // The activity's shared back button is shown here and hidden again in onPause.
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

        // Save opens FoodPickupFragmentPayload with the task arguments, without checking whether
        // notes were entered.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFragment = new FoodPickupFragmentPayload();
                swapFragments();
            }
        });


        // A stored "25" sets weightEntered true. A stored "" fills the view but leaves the flag at
        // its default false, and a missing key sets it false.
        if (prefs.getString("pickup_weight", null) != null) {

            estWeightTextView.setText(prefs.getString("pickup_weight", null));

            //A non-empty stored weight counts as entered
            if (prefs.getString("pickup_weight", null).length() > 0) {
                weightEntered = true;
            }
        } else {
            weightEntered = false;
        }

        // The listener is attached before setChecked, so restoring a stored true fires it and
        // writes the same value back.
        packagedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                hadToPackageFood = b;

                //Save the boolean
                editor.putBoolean("packaged_food", hadToPackageFood);
                editor.apply();
            }
        });
        packagedSwitch.setChecked(prefs.getBoolean("packaged_food", false));

        //Try to fill in notes with previous notes
        if (prefs.getString("check_in_notes", null) != null) {
            // Notes are restored before notesTextWatcher is attached, so restoring them does not
            // trigger a save.
            notesEditText.setText(prefs.getString("check_in_notes", null));
            notes = prefs.getString("check_in_notes", null);
        }

        notesEditText.addTextChangedListener(notesTextWatcher);

        // This is the same activity button as above, so this listener replaces the pop-back-stack
        // one. Back now opens FoodPickupFragmentPayload with the task arguments.
        ImageButton backButton = taskActivity.getBackButton();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFragment = new FoodPickupFragmentPayload();
                swapFragments();
            }
        });

        enableSaveButton();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes the visibility set in onCreateView.
        backButton.setVisibility(View.GONE);

        String pickupWeight = estWeightTextView.getText().toString();

        //Store important pieces of information in Shared Preferences
        editor.putBoolean("weight_entered", weightEntered);
        editor.putString("pickup_weight", pickupWeight);
        // notes stays null when nothing was stored or typed. Passing null to putString removes the
        // check_in_notes key.
        editor.putString("check_in_notes", notes);
        editor.apply();
    }

    private TextWatcher notesTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Each change, including clearing the text, stores the notes. The enableSaveButton
            // call cannot change the button, because its state depends on weightEntered alone.
            notes = notesEditText.getText().toString();
            enableSaveButton();
            editor.putString("check_in_notes", notes);
            editor.apply();
        }
    };

    /**
     * Green and enabled when a non-empty weight was stored, otherwise grey and disabled.
     */
    private void enableSaveButton() {
        if (weightEntered) {
            saveButton.setEnabled(true);
            saveButton.setBackgroundColor(Color.parseColor("#00a179"));
        } else {
            saveButton.setEnabled(false);
            saveButton.setBackgroundColor(Color.parseColor("#dbdbdb"));
        }
    }

    /**
     * Replaces the current fragment with mFragment, passing along the task arguments
     */
    private void swapFragments() {

        Bundle data = new Bundle();

        // The next fragment gets the same task id, status and customer name, so it reads the same
        // preferences file.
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
