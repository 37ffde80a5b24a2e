/*
 * Bank-details step of registration: it collects a routing and an account number and submits them
 * through the host activity's floating action button. The field watchers enable that button only
 * while areFieldsFilled holds. The click handler builds a BankInfoClass from the latest typed
 * values and enqueues the Retrofit call from ApiSingleton. An HTTP 200 response opens
 * TaskActivity; any other code, or a failure, shows an alert and re-enables the button. The button
 * is disabled at creation and while a request is pending, and onDestroy cancels the last request.
 */
package com.norridex.drive.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.BankInfoClass;
import com.norridex.drive.ui.activities.RegisterActivity;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.utils.Constants;
import com.norridex.drive.utils.MyAlertDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterBankFragment extends Fragment {

    /**
     * Full opacity for the enabled button; the disabled level comes from the shared constant.
     */
    private static final float enabled = 1.0f;

    private FloatingActionButton parentFab;

    private EditText accountNumberEt;
    private EditText routingNumberEt;
    /**
     * Latest text of each field, updated by the watchers and read when the button is clicked.
     */
    private String routingNumber;
    private String accountNumber;

    private static final String TAG = RegisterBankFragment.class.getSimpleName();

    /**
     * Holds the most recent request, so onDestroy can cancel it.
     */
    private Call<BankInfoClass> call;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_register_bank, container, false);

        TextView textView = v.findViewById(R.id.registerBankTitle);
        TextView routingTitle = v.findViewById(R.id.routingNumberInputTitle);
        TextView chaseTitle = v.findViewById(R.id.checking_only_text_view);
        TextView accountTitle = v.findViewById(R.id.accountNumberInputTitle);

        accountNumberEt = v.findViewById(R.id.accountNumberInput);

        routingNumberEt = v.findViewById(R.id.routingNumberInput);

        // Puts the cursor in the routing field first.
        routingNumberEt.requestFocus();

        routingNumberEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Nothing to do here
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Save the routing number string
                routingNumber = routingNumberEt.getText().toString();

                // Both fields are checked on every edit of either one, so clearing one field
                // disables the button again.
                if (areFieldsFilled()) {
                    enableFab();
                } else {
                    disableFab();
                }
            }
        });

        accountNumberEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Nothing to do here
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Save the account number string
                accountNumber = accountNumberEt.getText().toString();

                if (areFieldsFilled()) {
                    enableFab();
                } else {
                    disableFab();
                }
            }
        });


        // The button belongs to the activity; this fragment replaces its click listener with the
        // submit action.
        parentFab = ((RegisterActivity) getActivity()).getFab();

        parentFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                BankInfoClass bankInfoClass = new BankInfoClass();

                // Set the bank info
                bankInfoClass.setRouting(routingNumber);
                bankInfoClass.setAccount(accountNumber);

                Log.e(TAG, "onClick: submitting bank info");

                // Stored in a field so that onDestroy can cancel the latest request.
                call = ApiSingleton.getInstance().updateDriverBankInfo(bankInfoClass);

                // Retrofit runs the request in the background and, on Android, delivers these
                // callbacks on the main thread.
                call.enqueue(new Callback<BankInfoClass>() {
                    @Override
                    public void onResponse(Call<BankInfoClass> call, Response<BankInfoClass> response) {

                        // Only exactly 200 opens the task screen, so another success code such as
                        // 201 takes the error branch. For a 200, isSuccessful is always true.
                        if (response.code() == 200) {
                            if (response.isSuccessful()) {

                                Intent intent = new Intent(Copia_Drive_Android.getAppContext(),
                                        TaskActivity.class);
                                // The new-task flag is set on an intent built from the application
                                // context.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            }
                        } else {

                            FragmentManager fm = getFragmentManager();
                            MyAlertDialogFragment alertDialog = new MyAlertDialogFragment();
                            alertDialog.setTitle("Error: ");
                            alertDialog.setMessage("Please enter a valid account and routing number");
                            alertDialog.show(fm, "fragment_edit_name");

                            // Re-enabled so the user can correct the numbers and submit again.
                            enableFab();
                        }

                    }

                    @Override
                    public void onFailure(Call<BankInfoClass> call, Throwable t) {
                        Log.e(TAG, "onFailure: failed: " + t );
                        // Cancelled in onDestroy: the screen is gone.
                        if (call.isCanceled()) {
                            return;
                        }

                        // Reached only for failures that were not cancelled, so the alert is shown
                        // only while the screen is still in use.
                        FragmentManager fm = getFragmentManager();
                        MyAlertDialogFragment alertDialog = new MyAlertDialogFragment();
                        alertDialog.setMessage(t.getMessage());
                        alertDialog.show(fm, "fragment_edit_name");

                        enableFab();

                    }
                });
                // Runs as soon as the request is queued, before any callback, so the button cannot
                // send a second submission while one is pending.
                disableFab();
            }
        });


        ((RegisterActivity)getActivity()).getmBackButton().setImageResource(R.color.transparent);

        // The button starts disabled until both fields reach their minimum lengths.
        disableFab();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending answer would reach a fragment that is no longer attached.
        if (call != null) {
            // Cancelling makes Retrofit call onFailure, which returns early on a cancelled call.
            call.cancel();
        }
    }

    /**
     * Requires at least 4 account characters and at least 9 routing characters. For example, an
     * 8-character routing number keeps the button disabled whatever the account field holds.
     */
    private boolean areFieldsFilled() {
        return accountNumberEt.getText().length() > 3
                && routingNumberEt.getText().length() > 8;
    }

    private void disableFab() {
        parentFab.setEnabled(false);
        parentFab.setAlpha(Constants.FAB_DISABLED);
    }

    private void enableFab() {
        parentFab.setEnabled(true);
        parentFab.setAlpha(enabled);
    }
}
