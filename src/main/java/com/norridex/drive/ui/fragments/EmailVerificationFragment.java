package com.norridex.drive.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.ui.activities.RegisterActivity;
import com.norridex.drive.utils.Constants;

/**
 * Collects and confirms the driver's email during registration; the FAB (and, in review mode, the
 * update button) is enabled only when both fields hold the same valid address.
 */
public class EmailVerificationFragment extends Fragment {

    /**
     * Shares the "user_data" file with the rest of the app, so the saved "driverEmail" survives
     * this fragment being recreated.
     */
    SharedPreferences prefs = Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);
    private EditText mPrefEmail, mVerifEmail;
    private String version1, version2;

    public EmailVerificationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_email_verification, container, false);

        mPrefEmail = (EditText) v.findViewById(R.id.pref_email_edit_text);
        mVerifEmail = (EditText) v.findViewById(R.id.verify_email_edit_text);

        //Set the text for the emails. Make sure it's empty first.
        if (prefs.getString("driverEmail", null) != null)
            mPrefEmail.setText(prefs.getString("driverEmail", null));
        else
            mPrefEmail.setText("");

        mVerifEmail.setText("");

        //If the user has already set their email,
        //the field will not be empty when the user
        //returns to the module.
        if (prefs.getString("driverEmail", null) != null)
            mVerifEmail.setText(prefs.getString("driverEmail", null));
        else
            mVerifEmail.setText("");

        mPrefEmail.addTextChangedListener(prefTextWatcher);
        mVerifEmail.addTextChangedListener(verifTextWatcher);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh both copies before setFab, which compares them; until a watcher fires they would
        // still be null and equals would throw.
        version1 = mPrefEmail.getText().toString();
        version2 = mVerifEmail.getText().toString();
        setFab();
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = prefs.edit();
        // Only an address that matches its confirmation is saved, as it is restored into both
        // fields; a mismatched one leaves the saved address as it was.
        version1 = mPrefEmail.getText().toString();
        version2 = mVerifEmail.getText().toString();
        //Save the email as a String to "user_data"
        if (version1.equals(version2)) {
            editor.putString("driverEmail", version1);
        }
        editor.apply();
    }

    private static boolean isValidEmail(CharSequence target){
        // An empty or null target fails before the pattern is tried.
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    private TextWatcher prefTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The watcher fires for setText calls as well as typing, so restoring a saved email
            // here already updates the buttons.
            version1 = mPrefEmail.getText().toString();
            setUpdateButton();
            setFab();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Repeats the read from onTextChanged so version1 holds the final text after the edit
            // is applied.
            version1 = mPrefEmail.getText().toString();
        }
    };

    private TextWatcher verifTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            version2 = mVerifEmail.getText().toString();
            setUpdateButton();
            setFab();
        }

        @Override
        public void afterTextChanged(Editable s) {
            version2 = mVerifEmail.getText().toString();
        }
    };

    //If the fields on this page aren't empty, and the email
    //matches its verification, enable the update button. Otherwise,
    //disable the update button.
    private void setUpdateButton() {
        // Outside review mode the update button is left alone; only the FAB reflects validity.
        if (RegisterActivity.mInReviewMode) {
            Button updateButton = ((RegisterActivity)getActivity()).getUpdateButton();
            if (updateButton != null) {
                // The length checks and equals must all pass; a valid address that differs from
                // its confirmation still disables the button.
                if (mPrefEmail.length() > 0 && mVerifEmail.length() > 0 && version1.equals(version2) && isValidEmail(version1)) {
                    // Marks the registration as changed only while the input is complete and
                    // consistent; any invalid edit clears the flag.
                    RegisterActivity.setWasSomethingChanged(true);
                    updateButton.setBackgroundColor(updateButton.getContext().getResources().getColor(R.color.white));
                    updateButton.setTextColor(updateButton.getContext().getResources().getColor(R.color.teal));
                } else {
                    RegisterActivity.setWasSomethingChanged(false);
                    updateButton.setBackgroundColor(updateButton.getContext().getResources().getColor(R.color.transparent_white));
                    updateButton.setTextColor(updateButton.getContext().getResources().getColor(R.color.viridian));
                }
            }
        }
    }

    //If this fragment's EditTexts are not empty, the content
    //matches its verification, and the entered email is a valid
    //email address, the FAB should be enabled. Otherwise,
    //disable the FAB.
    private void setFab() {
        // Casting assumes this fragment is always hosted by RegisterActivity.
        FloatingActionButton fab = ((RegisterActivity)getActivity()).getFab();
        if (mPrefEmail.length() > 0 && mVerifEmail.length() > 0 && version1.equals(version2) && isValidEmail(version1)) {
            if (fab != null) {
                fab.setEnabled(true);
                fab.setAlpha(Constants.FAB_ENABLED);
            }
        } else {
            // Unlike the enabling branch, this path does not check fab for null.
            fab.setEnabled(false);
            fab.setAlpha(Constants.FAB_DISABLED);
        }
    }
}
