/*
 * Collects the driver's mobile number on the login screen and keeps it in two places on every
 * edit: LoginActivity's static holder and the "user_data" preferences under "driverPhoneNumber". A
 * phone-number formatting watcher and this class's own watcher are both attached to the same
 * field. After each change, the class's watcher re-reads the field and toggles LoginActivity's
 * floating action button by text length. onResume hides the activity's back button and re-applies
 * the same length rule, because the watcher only runs on edits.
 */
package com.norridex.drive.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.ui.activities.LoginActivity;

public class MobileInputFragment extends Fragment {


    private EditText mobileInput;
    private String number;
    /**
     * Opacity levels for an enabled and a disabled control: full, and one quarter.
     */
    final float enabled = 1.0f;
    final float disabled = 0.25f;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mobile_input, container, false);

        mobileInput = (EditText) view.findViewById(R.id.etPhoneNumber);
        // The field is cleared before any watcher is attached, so this reset neither saves an
        // empty number nor toggles the button.
        mobileInput.setText("");

        // From API 21 the formatter is fixed to US rules. Older releases only offer the
        // no-argument constructor, which takes the country from the device's default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mobileInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher("US"));
        } else {
            mobileInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }
        mobileInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor action unconsumed, so the keyboard's default
                // handling still runs.
                return false;
            }
        });


        mobileInput.addTextChangedListener(mobileInputTextWatcher);

        return view;
    }


    private TextWatcher mobileInputTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The value captured here is overwritten in afterTextChanged, so the post-edit text is
            // what gets stored.
            number = mobileInput.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            number = mobileInput.getText().toString();

            // The length includes any separators the formatter inserted. Six displayed characters
            // keep the button disabled; seven or more enable it.
            if (mobileInput.getText().length() > 6) {

                LoginActivity.enableFab();

            } else {
                LoginActivity.disableFab();
            }

            // This runs on every keystroke. apply() queues the preference write asynchronously, so
            // typing is not held up by disk access.
            LoginActivity.setDriverPhoneNumber(number);
            SharedPreferences sharedPref = Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("driverPhoneNumber", number);
            editor.apply();

        }
    };


    @Override
    public void onResume() {
        super.onResume();

        LoginActivity.getmBackButton().setVisibility(View.GONE);

        if (mobileInput.getText().length() > 6) {

            LoginActivity.enableFab();

        } else {
            LoginActivity.disableFab();
        }

    }

}
