/*
 * Collects a driver's license number, license expiry date, license state and vehicle type during
 * registration, keeping them in the "user_data" shared preferences. onCreateView fills each view
 * from the stored values before attaching listeners, and onPause writes all four values back, so
 * the stored copy follows the screen whenever the fragment leaves the foreground. Edits and
 * changed spinner selections call setUpdateButton, which acts only while RegisterActivity is in
 * review mode. Text edits also call setFab, which ties the activity's floating action button to
 * both text fields being non-empty. Tapping the expiry field opens a date picker dialog.
 */
package com.norridex.drive.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.ui.activities.RegisterActivity;
import com.norridex.drive.utils.Constants;
import com.norridex.drive.utils.LicenceExpDatePickerDialog;

public class RegisterDriverInfoFragment extends Fragment {
    private EditText mLicenseNumber;

    /**
     * Latest license number read from the field; the text watcher refreshes it, and onPause reads
     * it again just before saving.
     */
    private String license;
    private EditText mExpDate;

    private Spinner mLicenseState;
    private Spinner mVehicleType;

    /**
     * Set only by the spinner selection callbacks, so each stays null until its spinner reports a
     * selection; onPause saves them as they are.
     */
    private String licState;
    private String vehicleType;

    /**
     * Built from the application context when the fragment object is constructed, so it does not
     * need the fragment to be attached to an activity.
     */
    SharedPreferences prefs = Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_register_driver_info, container, false);

        mLicenseNumber = (EditText) view.findViewById(R.id.licenseNumberInput);
        mExpDate = (EditText) view.findViewById(R.id.licenseExpInput);

        // A stored license number is restored into the field; with none stored the field is set to
        // an empty string.
        if(prefs.getString("driverLicenseNumber", null) != null) {
            mLicenseNumber.setText(prefs.getString("driverLicenseNumber", null));
        } else {
            mLicenseNumber.setText("");
        }

        // The watcher is attached only after the field has been filled, so restoring the saved
        // text does not mark the update button or count as a user edit.
        mLicenseNumber.addTextChangedListener(licenseTextWatcher);

        // Without a stored date the field keeps whatever its layout defines.
        if(prefs.getString("licenseExpDate", null) != null) {
            mExpDate.setText(prefs.getString("licenseExpDate", null));
        }

        mExpDate.addTextChangedListener(expDateTextWatcher);

        // Each tap on the expiry field shows a new date picker dialog through the fragment
        // manager, under the tag "Theme".
        mExpDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new LicenceExpDatePickerDialog();
                newFragment.show(getFragmentManager(), "Theme");
            }
        });

        mLicenseState = (Spinner) view.findViewById(R.id.licenseStateInputSpinner);

        // State names come from the state_array resource; closed rows use custom_spinner_item and
        // dropdown rows use the platform multichoice dialog layout.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.state_array, R.layout.custom_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.select_dialog_multichoice);

        mLicenseState.setAdapter(adapter);

        SharedPreferences sharedPref = Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // getPosition looks up the entry equal to the stored string, so if the stored state
        // matches the fifth entry of state_array the spinner starts at index 4.
        if (sharedPref.getString("driverLicenseState", null) != null) {
            String compareValue = sharedPref.getString("driverLicenseState", null);
            int spinnerPosition = adapter.getPosition(compareValue);
            mLicenseState.setSelection(spinnerPosition);
        }

        mLicenseState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // Stores the label rather than the position, because the label is what gets saved
                // and what getPosition matches on the next load.
                licState = mLicenseState.getSelectedItem().toString();

                // Mark the update button when the selection differs from the saved state
                SharedPreferences sharedPref = Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);
                // A change is flagged only when a state is already stored and the new label
                // differs from it; picking the stored state again, or selecting with nothing
                // stored yet, leaves the update button alone.
                if (sharedPref.getString("driverLicenseState", null) != null) {
                    if (!sharedPref.getString("driverLicenseState", null).equals(licState)) {
                        setUpdateButton();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // The vehicle type spinner is set up the same way as the state spinner, from the
        // vehicle_type resource.
        mVehicleType = (Spinner) view.findViewById(R.id.vehicleTypeInput);

        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(getActivity(),
                R.array.vehicle_type, R.layout.custom_spinner_item);

        adapter1.setDropDownViewResource(android.R.layout.select_dialog_multichoice);

        mVehicleType.setAdapter(adapter1);

        // Reuses sharedPref from the state block to restore the saved vehicle type by matching its
        // label.
        if (sharedPref.getString("vehicleType", null) != null) {
            String compareValue = sharedPref.getString("vehicleType", null);
            int spinnerPosition = adapter1.getPosition(compareValue);
            mVehicleType.setSelection(spinnerPosition);
        }

        mVehicleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                vehicleType = mVehicleType.getSelectedItem().toString();

                // Mark the update button when the selection differs from the saved vehicle type
                SharedPreferences sharedPref = Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);
                // Same rule as the state spinner: only a label that differs from a stored vehicle
                // type flags a change.
                if (sharedPref.getString("vehicleType", null) != null) {
                    if (!sharedPref.getString("vehicleType", null).equals(vehicleType)) {
                        setUpdateButton();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        return view;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves all four values with apply, which writes asynchronously without blocking the UI
        // thread. A spinner field that is still null is passed to putString as null, which removes
        // that key.
        SharedPreferences sharedPref = Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        license = mLicenseNumber.getText().toString();
        String exp = mExpDate.getText().toString();

        editor.putString("driverLicenseNumber", license);
        editor.putString("licenseExpDate", exp);
        editor.putString("driverLicenseState", licState);
        editor.putString("vehicleType", vehicleType);
        editor.apply();
    }

    @Override
    public void onResume() {
        // Re-evaluates the activity's floating action button against the current text each time
        // the fragment comes to the foreground.
        super.onResume();
        setFab();
    }

    /**
     * Acts only in review mode, and only when the activity supplies an update button. In that case
     * it sets the activity's changed flag and repaints the button with a white background and teal
     * text; otherwise nothing happens, the flag included.
     */
    private void setUpdateButton(){
        if(RegisterActivity.mInReviewMode) {
            Button updateButton = ((RegisterActivity) getActivity()).getUpdateButton();
            if(updateButton != null) {
                RegisterActivity.setWasSomethingChanged(true);
                updateButton.setBackgroundColor(updateButton.getContext().getResources().getColor(R.color.white));
                updateButton.setTextColor(updateButton.getContext().getResources().getColor(R.color.teal));
            }
        }
    }

    /**
     * Unlike the spinners, every text change marks the update button, even one that ends with the
     * same text as the stored value.
     */
    private TextWatcher licenseTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            license = mLicenseNumber.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setUpdateButton();
            setFab();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after the edit, so license ends up holding the new text, replacing the value
            // captured in beforeTextChanged.
            license = mLicenseNumber.getText().toString();
        }
    };

    /**
     * Any change to the expiry text, typed or set by code, marks the update button and
     * re-evaluates the floating action button.
     */
    private TextWatcher expDateTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setUpdateButton();
            setFab();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Enables the activity's floating action button only when both text fields hold at least one
     * character. For example, a license number "D123" with an empty expiry date disables it and
     * applies the disabled alpha from Constants.
     */
    private void setFab(){
        FloatingActionButton fab = ((RegisterActivity) getActivity()).getFab();
        if(mLicenseNumber.length() > 0 && mExpDate.length() > 0){
            if(fab != null) {
                fab.setEnabled(true);
                fab.setAlpha(Constants.FAB_ENABLED);
            }
        }else {
            fab.setEnabled(false);
            fab.setAlpha(Constants.FAB_DISABLED);
        }
    }
}
