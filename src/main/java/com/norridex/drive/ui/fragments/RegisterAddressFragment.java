/*
 * Address step of registration, hosted by RegisterActivity. On creation, each field is prefilled
 * from the "user_data" preferences (addressOne, addressTwo, driverCity, driverState,
 * driverPostal), and onPause writes them all back. Every text edit calls setUpdateButton, which in
 * review mode flags a change and restyles the activity's update button. It also calls setFab,
 * which enables the activity's button only when the first address line, city and postal code are
 * all non-empty. The state comes from a spinner over a string-array resource, and its listener is
 * the only place driverState gets a value.
 */
package com.norridex.drive.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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

public class RegisterAddressFragment extends Fragment {

    private EditText mAddressOne;
    private EditText mAddressTwo;
    private EditText mCity;
    private EditText mZip;
    private Spinner  mState;

    /**
     * Cached copies of the inputs. onPause re-reads the four text fields from their views before
     * saving, so only driverState is saved from its cached value.
     */
    private String addressOne;
    private String addressTwo;
    private String city;
    private String zip;
    private String driverState;

    /**
     * Built in a field initializer from the application context, so it is usable before the
     * fragment is attached.
     */
    SharedPreferences prefs = Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_register_address, container, false);

        mAddressOne = (EditText) view.findViewById(R.id.streetAddressInput);
        // A key that was never saved reads as null, and the field then starts empty.
        if(prefs.getString("addressOne", null) != null){
            mAddressOne.setText(prefs.getString("addressOne", null));
        } else {
            mAddressOne.setText("");
        }

        // Each watcher is attached after prefilling, so restoring saved text does not flag a
        // change or toggle the button.
        mAddressOne.addTextChangedListener(addressOneTextWatcher);

        mAddressTwo = (EditText) view.findViewById(R.id.street2Input);
        if(prefs.getString("addressTwo", null) != null){
            mAddressTwo.setText(prefs.getString("addressTwo", null));
        } else {
            mAddressTwo.setText("");
        }
        mAddressTwo.addTextChangedListener(addressTwoTextWatcher);

        mCity = (EditText) view.findViewById(R.id.cityInput);
        if(prefs.getString("driverCity", null) != null){
            mCity.setText(prefs.getString("driverCity", null));
        } else {
            mCity.setText("");
        }
        mCity.addTextChangedListener(cityTextWatcher);

        mState = (Spinner) view.findViewById(R.id.stateInput);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.state_array, R.layout.custom_spinner_item);
        // The dropdown rows use the platform's multiple-choice dialog layout, while the closed
        // spinner uses the app's custom item layout.
        adapter.setDropDownViewResource(android.R.layout.select_dialog_multichoice);
        mState.setAdapter(adapter);

        if(prefs.getString("driverState", null) != null){
            String compareValue = prefs.getString("driverState", null);
            // getPosition matches the saved text against the array entries, which restores the
            // earlier choice on the spinner.
            int spinnerPosition = adapter.getPosition(compareValue);
            mState.setSelection(spinnerPosition);
        }
        // driverState is only ever set by this listener. onPause saves whatever value it last
        // received.
        mState.setOnItemSelectedListener(stateSelector);

        mZip = (EditText) view.findViewById(R.id.postalInput);
        if(prefs.getString("driverPostal", null) != null){
            mZip.setText(prefs.getString("driverPostal", null));
        } else {
            mZip.setText("");
        }
        mZip.addTextChangedListener(zipTextWatcher);

        showBackButton();

        return view;
    }

    // Save all text fields and the state spinner to shared preferences
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = prefs.edit();

        // Fields are read directly from the views here, so the saved values do not depend on when
        // the watchers last fired.
        addressOne = mAddressOne.getText().toString();
        addressTwo = mAddressTwo.getText().toString();
        city = mCity.getText().toString();
        zip = mZip.getText().toString();

        editor.putString("addressOne", addressOne);

        // An empty second address line is written as an empty string.
        if(addressTwo!=null && addressTwo.length()>=1){
            editor.putString("addressTwo", addressTwo);

        } else {
            editor.putString("addressTwo", "");
        }

        editor.putString("driverCity", city);

        // If the spinner never reported a selection, driverState is null. Putting a null string
        // clears the key in SharedPreferences.
        editor.putString("driverState", driverState);

        editor.putString("driverPostal", zip);

        // apply() writes asynchronously, so leaving the page is not delayed by disk access.
        editor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluates the button on return, because the watchers only fire on edits.
        setFab();

        showBackButton();

    }

    private TextWatcher addressOneTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            addressOne = mAddressOne.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The field already holds the new text during onTextChanged, so the lengths setFab
            // reads include this edit.
            setUpdateButton();
            setFab();
        }

        @Override
        public void afterTextChanged(Editable s) {

            addressOne = mAddressOne.getText().toString();

        }
    };

    /**
     * Acts only in review mode. It sets the activity's changed flag and restyles the update button
     * to white with teal text. Any edit triggers it, even one that puts back the original text.
     */
    private void setUpdateButton() {
        if (RegisterActivity.mInReviewMode) {
            Button updateButton = ((RegisterActivity)getActivity()).getUpdateButton();
            if (updateButton != null) {
                RegisterActivity.setWasSomethingChanged(true);
                updateButton.setBackgroundColor(updateButton.getContext().getResources().getColor(R.color.white));
                updateButton.setTextColor(updateButton.getContext().getResources().getColor(R.color.teal));
            }
        }
    }

    private TextWatcher addressTwoTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            addressTwo = mAddressTwo.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setUpdateButton();
            setFab();

        }

        @Override
        public void afterTextChanged(Editable s) {

            addressTwo = mAddressTwo.getText().toString();

        }
    };

    private TextWatcher cityTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            city = mCity.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setUpdateButton();
            setFab();
        }

        @Override
        public void afterTextChanged(Editable s) {

            city = mCity.getText().toString();

        }
    };


    private TextWatcher zipTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            zip = mZip.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setUpdateButton();
            setFab();
        }

        @Override
        public void afterTextChanged(Editable s) {

            zip = mZip.getText().toString();

        }
    };

    private AdapterView.OnItemSelectedListener stateSelector = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Reads the label of the chosen row, for example a state name from the resource array.
            driverState = mState.getSelectedItem().toString();

            SharedPreferences sharedPref = Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);

            // A change is flagged only when a saved state exists and differs from the new one. So
            // the selection restored from preferences does not count as an edit.
            if (sharedPref.getString("driverState", null) != null && !sharedPref.getString("driverState", null).equals(driverState)) {
                setUpdateButton();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * The back button is shown only outside review mode; in review mode it is left as it is.
     */
    private void showBackButton() {
        if (!RegisterActivity.mInReviewMode) {
            ((RegisterActivity)getActivity()).getmBackButton().setVisibility(View.VISIBLE);
        }
    }


    /**
     * The second address line is not required. For example, line one "1 Main", city "Austin" and
     * postal code "" leave the button disabled; entering any postal code enables it.
     */
    private void setFab() {
        FloatingActionButton fab = ((RegisterActivity) getActivity()).getFab();
        if (mAddressOne.length() > 0 && mCity.length() > 0 && mZip.length() > 0){

            if (fab != null) {
                fab.setEnabled(true);
                fab.setAlpha(Constants.FAB_ENABLED);
            }

        } else {
            fab.setEnabled(false);
            fab.setAlpha(Constants.FAB_DISABLED);
        }

    }

}
