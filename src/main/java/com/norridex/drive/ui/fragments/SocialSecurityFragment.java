/*
 * Registration step that collects a social security number and a date of birth. The number is kept
 * in DataSingleton and the date in the "user_data" preferences; both are restored into the fields
 * when the view is built and written back on every pause. A text watcher inserts hyphens while the
 * number is typed, and both watchers refresh the host's update button and FAB, which is enabled
 * only when the number has nine digits and a date is present. The host must be a RegisterActivity,
 * since getActivity() is cast to reach the back button, FAB and update button.
 */
package com.norridex.drive.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.data.DataSingleton;
import com.norridex.drive.ui.activities.DisclosureActivity;
import com.norridex.drive.ui.activities.RegisterActivity;
import com.norridex.drive.ui.activities.ReviewInformationActivity;
import com.norridex.drive.utils.Constants;
import com.norridex.drive.utils.DriverDOBDatePickerDialog;

public class SocialSecurityFragment extends Fragment {

    private EditText mSocialSecurity;
    private EditText mDob;

    /**
     * Opened through the application context when the fragment is constructed, so it is usable
     * before the fragment is attached.
     */
    SharedPreferences prefs =
            Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_social_security, container, false);

        final ImageView lockIcon = (ImageView) view.findViewById(R.id.lock_icon);
        mSocialSecurity = (EditText) view.findViewById(R.id.social_sec_input);
        mDob = (EditText) view.findViewById(R.id.dob_input);

        // A null stored number shows as an empty field instead of leaving the layout's text.
        if (DataSingleton.getInstance().getSocialSec() != null) {
            mSocialSecurity.setText(DataSingleton.getInstance().getSocialSec());
        } else {
            mSocialSecurity.setText("");
        }
        // Watchers are added after the fields are filled, so restoring saved values does not
        // trigger formatting or button updates.
        mSocialSecurity.addTextChangedListener(socialSecurityTextWatcher);

        if (prefs.getString("driverDob", null) != null) {
            mDob.setText(prefs.getString("driverDob", null));
        }
        mDob.addTextChangedListener(dobTextWatcher);
        mDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment dialogfragment = new DriverDOBDatePickerDialog();
                // The date picker is shown as a dialog fragment under the tag "Theme".
                dialogfragment.show(getFragmentManager(), "Theme");
            }
        });

        showBackButton();
        setBackButtonAction();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = prefs.edit();

        // Both values are saved on every pause, even when only partly typed, so returning to this
        // step restores them.
        String social = mSocialSecurity.getText().toString();
        DataSingleton.getInstance().setSocialSec(social);

        String dob = mDob.getText().toString();
        editor.putString("driverDob", dob);

        editor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The FAB's listener and enabled state are re-applied each time the step comes to the
        // front.
        setFab();
        showBackButton();

    }

    /**
     * Listener to account for hyphens in social security field.
     */
    private TextWatcher socialSecurityTextWatcher = new TextWatcher() {

        // Records whether the last edit removed a hyphen; formatText reads it so the hyphen is not
        // put straight back.
        private boolean spaceDeleted;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The removed range is s[start, start + count), and it equals "-" only when exactly
            // one hyphen was deleted.
            CharSequence charDeleted = s.subSequence(start, start + count);
            spaceDeleted = "-".equals(charDeleted.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {
            //formatting the ssn
            mSocialSecurity.removeTextChangedListener(this);
            int cursorPosition = mSocialSecurity.getSelectionStart();
            String withSpaces = formatText(editable);
            mSocialSecurity.setText(withSpaces);
            // The cursor is moved forward by the number of characters formatText added. Example:
            // typing the third digit gives "123" with the cursor at 3; the result "123-" is one
            // longer, so the cursor goes to 4.
            mSocialSecurity.setSelection(cursorPosition + (withSpaces.length() - editable.length()));
            // The flag applies to one edit only and is cleared once it has been used.
            if (spaceDeleted) {
                spaceDeleted = false;
            }
            mSocialSecurity.addTextChangedListener(this);
            setUpdateButton();
            setFab();
        }

        private String formatText(CharSequence text) {
            StringBuilder formatted = new StringBuilder();
            // A hyphen is appended at lengths 3 and 6: "123" becomes "123-", and "123-45" becomes
            // "123-45-". If a backspace removed the hyphen from "123-", the text stays "123", so
            // the user can keep deleting.
            if (text.length() == 3 || text.length() == 6) {
                if(!spaceDeleted) {
                    formatted.append(text).append("-");
                } else {
                    formatted.append(text);
                }
            } else {
                formatted.append(text);
            }
            return formatted.toString();
        }
    };

    /**
     * Refreshes the update button and the fab state when the date of birth changes.
     */
    private TextWatcher dobTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setUpdateButton();
            setFab();
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    private void setUpdateButton(){
        // Only in review mode: marks that something changed and restyles the update button with
        // the white and teal colors.
        if (RegisterActivity.mInReviewMode) {
            Button updateButton = ((RegisterActivity)getActivity()).getUpdateButton();
            if (updateButton != null) {
                RegisterActivity.setWasSomethingChanged(true);
                updateButton.setBackgroundColor(updateButton.getContext().getResources().getColor(R.color.white));
                updateButton.setTextColor(updateButton.getContext().getResources().getColor(R.color.teal));
            }
        }
    }

    private void showBackButton(){
        // The back button is shown only outside review mode.
        if (!RegisterActivity.mInReviewMode)
            ((RegisterActivity)getActivity()).getmBackButton().setVisibility(ImageButton.VISIBLE);
    }

    private void setBackButtonAction() {
        ImageButton backButton = ((RegisterActivity)getActivity()).getmBackButton();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(CheckOutDetailsFragment.TAG, "onClick: override");
                // Decrements the shared FAB counter once, then opens DisclosureActivity.
                RegisterActivity.mFabCount = --RegisterActivity.mFabCount;
                Intent disclosureIntent = new Intent(getActivity(), DisclosureActivity.class);
                startActivity(disclosureIntent);
            }
        });
    }

    /**
     * Counts only digits, so hyphens and other characters are ignored: "123-45-6789" has 9 and is
     * valid, while 8 or 10 digits is not.
     */
    private boolean socialSecurityNumberValid(){
        int count = 0;
        String text = mSocialSecurity.getText().toString();
        int len = text.length();
        for (int i = 0; i<len; i++){
            if (Character.isDigit(text.charAt(i)))
                count++;
        }
        if (count==9)
            return true;
        else {
            return false;
        }
    }

    /**
     * Sets the fab to open the review screen and enables it only when the
     * social security number and date of birth are filled in.
     */
    private void setFab() {
        // The click listener is set again on every call and opens ReviewInformationActivity.
        final FloatingActionButton fab = ((RegisterActivity) getActivity()).getFab();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ReviewInformationActivity.class);
                startActivity(intent);
            }
          });

        Log.e(CheckOutDetailsFragment.TAG, "setFab: mDob.getText().toString().length(): " + mDob.getText().toString().length());
        Log.e(CheckOutDetailsFragment.TAG, "setFab: mSocialSecurity.length(): " + mSocialSecurity.length());
        // The FAB is enabled only with nine digits and a non-empty date; otherwise it is disabled
        // and dimmed.
        if(socialSecurityNumberValid() && mDob.getText().toString().length()>0) {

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
