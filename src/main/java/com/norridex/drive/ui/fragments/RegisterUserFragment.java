/*
 * Collects the driver's first and last name, storing both in the "user_data" shared preferences.
 * onCreateView restores any saved names before attaching watchers, and onPause writes the current
 * text back. Each edit calls setFab, which enables the activity's floating action button only when
 * both names are non-empty. Each edit also calls setUpdateButton, which in review mode flags and
 * highlights unsaved changes. Outside review mode the activity's back button is hidden whenever
 * the view is built or resumed.
 */
package com.norridex.drive.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.ui.activities.RegisterActivity;
import com.norridex.drive.utils.Constants;

public class RegisterUserFragment extends Fragment {
    private static final String TAG = "RegisterUserFragment";

    private EditText mFirstName;
    private EditText mLastName;

    /**
     * Last name as read in the watcher's afterTextChanged and again in onPause.
     */
    private String lastName;

    /**
     * Read at construction from the application context and used only to restore both names.
     */
    final SharedPreferences prefs = Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: Inflating register user fragment");

        View view = inflater.inflate(R.layout.fragment_register_user, container, false);

        mFirstName = (EditText) view.findViewById(R.id.firstNameInput);

        // A saved first name is restored; with none stored the field is cleared.
        if(prefs.getString("driverFirstName", null) != null) {
            mFirstName.setText(prefs.getString("driverFirstName", null));
        }else {
            mFirstName.setText("");
        }

        // Attached after the text is restored so the restore does not flag a change; the last name
        // field follows the same order.
        mFirstName.addTextChangedListener(firstNameTextWatcher);
        
        mLastName = (EditText) view.findViewById(R.id.lastNameInput);

        if(prefs.getString("driverLastName", null) != null) {
            mLastName.setText(prefs.getString("driverLastName", null));
        }else {
            mLastName.setText("");
        }

        mLastName.addTextChangedListener(lastNameTextWatcher);

        // onResume hides it again, so the back button stays gone each time this screen returns to
        // the foreground outside review mode.
        hideBackButton();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the activity's floating action button, also driven by RegisterDriverInfoFragment,
        // in line with this screen's names.
        setFab();
        hideBackButton();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Saves the current names with apply, so the next onCreateView restores what was on
        // screen.
        SharedPreferences sharedPref = Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        String firstName = mFirstName.getText().toString();
        lastName = mLastName.getText().toString();

        editor.putString("driverFirstName", firstName);
        editor.putString("driverLastName", lastName);
        editor.apply();
    }

    // Changes the update button color so user knows they have unsaved changes
    private void setUpdateButton(){
        // Nothing happens outside review mode or when the activity has no update button; only when
        // both checks pass is the static changed flag set.
        if(RegisterActivity.mInReviewMode) {
            Button updateButton = ((RegisterActivity) getActivity()).getUpdateButton();

            if(updateButton != null) {
                RegisterActivity.setWasSomethingChanged(true);
                updateButton.setBackgroundColor(updateButton.getContext().getResources().getColor(R.color.white));
                updateButton.setTextColor(updateButton.getContext().getResources().getColor(R.color.teal));
            }
        }
    }

    private void hideBackButton(){
        // In review mode the back button is left as the activity set it.
        if(!RegisterActivity.mInReviewMode){
            ((RegisterActivity) getActivity()).getmBackButton().setVisibility(View.GONE);
        }
    }

    /**
     * Every edit to the first name re-checks the floating action button and marks the update
     * button, even when the text returns to its stored value.
     */
    private TextWatcher firstNameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setFab();
            setUpdateButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TextWatcher lastNameTextWatcher = new TextWatcher() {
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
            // Keeps lastName equal to the text after each edit.
            lastName = mLastName.getText().toString();
        }
    };

    /**
     * Enabled only when both names hold at least one character. For example, first name "Ana" with
     * an empty last name leaves it disabled with the disabled alpha from Constants.
     */
    private void setFab(){
        FloatingActionButton fab = ((RegisterActivity) getActivity()).getFab();

        if(mFirstName.length() > 0 && mLastName.length() > 0) {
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
