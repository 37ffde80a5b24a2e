/*
 * Shows the driver's profile in editable text fields and sends only the changed values to the
 * server. On each resume the fragment registers on the event bus and fills the fields from the
 * driver that the host supplies through IDriverInfo, which onAttach requires the host to
 * implement. Save compares each field with that loaded driver and builds a Driver holding only the
 * changed, non-empty values plus the birth-date parts, then enqueues the update call. A 200
 * response refills the fields from the returned driver, so later saves are compared against the
 * server's copy.
 */
package com.norridex.drive.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.Driver;
import com.norridex.drive.interfaces.IDriverInfo;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.utils.DialogUtils;
import com.norridex.drive.utils.GlobalBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsProfileFragment extends Fragment{
    private static final String TAG = "SettingsProfileFragment";
    /**
     * The host context cast in onAttach; it is the source of the driver shown on resume, and a
     * null here makes save show an error dialog.
     */
    private IDriverInfo mIDriverInfo;
    /**
     * Baseline that submitForm compares the fields against; it is replaced on every resume and
     * after each successful update.
     */
    private Driver mDriver;

    private EditText firstNameInput, lastNameInput, nicknameInput,
            phoneInput, emailInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast below requires the host to be a TaskActivity, or a ClassCastException is
        // thrown; it hides the host's info button while this screen is shown.
        View view = inflater.inflate(R.layout.fragment_settings_profile, container, false);

        ((TaskActivity)getActivity()).getInfoButton().setVisibility(View.GONE);

        firstNameInput = (EditText)view.findViewById(R.id.firstNameInput);
        lastNameInput = (EditText)view.findViewById(R.id.lastNameInput);
        nicknameInput = (EditText)view.findViewById(R.id.nicknameInput);
        phoneInput = (EditText)view.findViewById(R.id.phoneInput);
        emailInput = (EditText)view.findViewById(R.id.emailInput);
        Button saveButton = (Button)view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(saveButtonClickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so each visible period has exactly one
        // registration.
        GlobalBus.getBus().register(this);
        // Null makes initProfileData ask the host for the driver, so any text typed before a pause
        // is overwritten by the host's values wherever those values are non-null.
        initProfileData(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        GlobalBus.getBus().unregister(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Rethrown with the context's name so the crash points at the host that lacks IDriverInfo.
        try {
            mIDriverInfo = (IDriverInfo)context;
        }
        catch(ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IDriverInfo");
        }
    }

    private final View.OnClickListener saveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitForm();
        }
    };

    private void submitForm() {
        Log.d(TAG, "submitForm: started");

        // Set by any field that passes inputIsValid; a request is sent only when it ends up true.
        boolean mFormChanged = false;
        // Starts empty, and each field that changed is set on it, so fields not set below stay as
        // a new Driver has them.
        Driver mNewDriverInfo = new Driver();

        String newFirstName = firstNameInput.getText().toString();
        String newLastName = lastNameInput.getText().toString();
        String newNickname = nicknameInput.getText().toString();
        String newPhone = phoneInput.getText().toString();
        String newEmail = emailInput.getText().toString();

        // mDriver comes from initProfileData in onResume; the host may have no driver loaded yet,
        // e.g. after it was recreated, and then there is nothing to compare with.
        if(mDriver == null) {
            DialogUtils.showErrorDialog(getContext(), "An error occurred, please try again.");
            return;
        }
        // Example: loaded first name "Ann" and field "ann" compare equal ignoring case, so nothing
        // is sent; an empty field is never sent, so emptying a box cannot clear a value.
        if(inputIsValid(newFirstName, mDriver.getFirstname())) {
            Log.d(TAG, "submitForm: first name is changed and valid");
            mNewDriverInfo.setFirstname(newFirstName);
            mFormChanged = true;
        }
        if(inputIsValid(newLastName, mDriver.getLastname())) {
            Log.d(TAG, "submitForm: last name is changed and valid");
            mNewDriverInfo.setLastname(newLastName);
            mFormChanged = true;
        }
        if(inputIsValid(newNickname, mDriver.getNickname())) {
            Log.d(TAG, "submitForm: nickname is changed and valid");
            mNewDriverInfo.setNickname(newNickname);
            mFormChanged = true;
        }
        if(inputIsValid(newPhone, mDriver.getPhone())) {
            Log.d(TAG, "submitForm: phone is changed and valid");
            mNewDriverInfo.setPhone(newPhone);
            mFormChanged = true;
        }
        if(inputIsValid(newEmail, mDriver.getEmail())) {
            Log.d(TAG, "submitForm: email is changed and valid");
            mNewDriverInfo.setEmail(newEmail);
            mFormChanged = true;
        }


        if(mIDriverInfo != null) {
            // A request goes out only when at least one field changed; otherwise the user sees a
            // "Nothing was changed." toast.
            if(mNewDriverInfo != null && mFormChanged) {
                // show loading screen
                startLoading();

                // the dob info doesn't change here, but it is sent along with the update
                mNewDriverInfo.setDobDay(mDriver.getDobDay());
                mNewDriverInfo.setDobMonth(mDriver.getDobMonth());
                mNewDriverInfo.setDobYear(mDriver.getDobYear());
                // Retrofit runs the call in the background and delivers onResponse or onFailure on
                // the Android main thread.
                Call<Driver> updateDriver = ApiSingleton.getInstance().updateDriverInfo(mNewDriverInfo);
                updateDriver.enqueue(new Callback<Driver>() {
                    @Override
                    public void onResponse(Call<Driver> call, Response<Driver> response) {
                        Log.d(TAG, "onResponse: driver profile successfully updated");

                        // remove loading dialog
                        DialogUtils.responseDone();

                        // Only status 200 counts as success; any other code, such as 400 or 500,
                        // is passed to ApiSingleton.handleError.
                        if (response.code() == 200) {
                            final Driver driverResponse = response.body();
                            Log.d(TAG, "onResponse: driverResponse = " + driverResponse);
                            Log.d(TAG, "onResponse: driverResponse.getVehicleType = " + driverResponse.getVehicleType());
                            // The application context, as the screen may be gone by now.
                            Toast.makeText(Copia_Drive_Android.getAppContext(), "Profile updated successfully!",
                                    Toast.LENGTH_SHORT).show();
                            // make sure the local driver instance is updated as well
                            initProfileData(driverResponse);
                        } else {
                            ApiSingleton.handleError(response.code(), null);
                        }
                    }

                    @Override
                    public void onFailure(Call<Driver> call, Throwable t) {
                        Log.d(TAG, "onFailure: call : " + call);
                        Log.d(TAG, "onFailure: " + t);

                        // remove loading dialog, then show the network failure while the
                        // screen is still there
                        DialogUtils.responseDone();
                        // getContext() is null once the fragment is detached, so the error dialog
                        // is shown only while the screen is still attached.
                        if (getContext() != null) {
                            DialogUtils.showErrorDialog(getContext(), "Failed to update driver info");
                        }
                    }
                });
            }
            else {
                Toast.makeText(Copia_Drive_Android.getAppContext(),
                        "Nothing was changed.",
                        Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // no driver info source is attached
            DialogUtils.showErrorDialog(getContext(), "An error occurred, please try again.");
        }
    }

    /**
     * With a non-null argument that driver is used; with null the host's current driver is
     * fetched. Nothing happens when no host is attached, and a null field value leaves that text
     * box as it was.
     */
    private void initProfileData(Driver driver) {
        Log.d(TAG, "initProfileData: started");

        if(mIDriverInfo != null) {
            // if we were passed in a driverInfo,
            // use that instead as we know its new for updating
            mDriver = (driver == null) ? mIDriverInfo.getDriverInfo() : driver;

            if(mDriver != null) {
                if(mDriver.getFirstname() != null) {
                    Log.d(TAG, "onResume: setting firstName with " + mDriver.getFirstname());
                    Log.d(TAG, "onResume: " + firstNameInput);
                    firstNameInput.setText(mDriver.getFirstname());
                }
                if(mDriver.getLastname() != null) {
                    Log.d(TAG, "onResume: setting lastName with " + mDriver.getLastname());
                    Log.d(TAG, "onResume: " + lastNameInput);
                    lastNameInput.setText(mDriver.getLastname());
                }
                if(mDriver.getNickname() != null) {
                    Log.d(TAG, "onResume: setting nickname with " + mDriver.getNickname());
                    Log.d(TAG, "onResume: " + nicknameInput);
                    nicknameInput.setText(mDriver.getNickname());
                }
                if(mDriver.getPhone() != null) {
                    Log.d(TAG, "onResume: setting phone with " + mDriver.getPhone());
                    Log.d(TAG, "onResume: " + phoneInput);
                    phoneInput.setText(mDriver.getPhone());
                }
                if(mDriver.getEmail() != null) {
                    Log.d(TAG, "onResume: setting email with " + mDriver.getEmail());
                    Log.d(TAG, "onResume: " + emailInput);
                    emailInput.setText(mDriver.getEmail());
                }
            }
        }
    }

    /**
     * Only a TaskActivity host can show the loading screen; any other host just gets a log entry,
     * and the update request is still sent.
     */
    private void startLoading() {
        if(getContext() instanceof TaskActivity)
            ((TaskActivity)getContext()).startLoading("Updating your profile...");
        else
            Log.e(TAG, "startLoading: context is not instance of TaskActivity");
    }

    private boolean inputIsValid(String newValue, String oldValue) {
        boolean changed = false;

        Log.d(TAG, "inputIsValid: newValue = " + newValue);
        Log.d(TAG, "inputIsValid: oldValue = " + oldValue);

        if(newValue != null && newValue.length() > 0) {
            Log.d(TAG, "inputIsValid: newValue exists, checking if same as previous...");

            if (oldValue != null && oldValue.equalsIgnoreCase(newValue)) {
                Log.d(TAG, "inputIsValid: " + newValue + " is the same as " + oldValue);
            }
            else {
                Log.d(TAG, "inputIsValid: " + newValue + " is not the same as " + oldValue);
                changed = true;
            }
        }

        return changed;
    }
}
