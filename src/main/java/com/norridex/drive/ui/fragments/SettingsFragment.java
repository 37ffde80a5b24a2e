/*
 * Shows a settings screen with profile, support and logout image buttons and routes each tap to an
 * action. All three share a touch listener that swaps background colors for a pressed look while
 * returning false so their click listeners still run. Profile asks ApiSingleton for driver info,
 * logout asks for confirmation before ApiSingleton logs the user out, and support opens a help
 * dialog offering an email intent or a phone call. The call path confirms first, then either
 * places the call through Utility.initCall or requests CALL_PHONE and places it from
 * onRequestPermissionsResult once granted.
 */
package com.norridex.drive.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norridex.drive.R;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.utils.Constants;
import com.norridex.drive.utils.DialogUtils;
import com.norridex.drive.utils.Utility;

/**
 * Settings fragment
 */
public class SettingsFragment extends Fragment {
    private static final String TAG = "SettingsFragment";

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState){
        // The activity is cast to TaskActivity to hide its info button, so this fragment must be
        // hosted by a TaskActivity.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        ((TaskActivity) getActivity()).getInfoButton().setVisibility(View.GONE);

        final ImageView profile = (ImageView) view.findViewById(R.id.profileButton);
        final ImageView help = (ImageView) view.findViewById(R.id.supportButton);
        final ImageView logout = (ImageView) view.findViewById(R.id.logoutButton);

        profile.setOnTouchListener(buttonTouched);
        help.setOnTouchListener(buttonTouched);
        logout.setOnTouchListener(buttonTouched);

        // Profile and logout share buttonClicked, which dispatches on view id; support gets its
        // own listener.
        profile.setOnClickListener(buttonClicked);
        help.setOnClickListener(showHelpDialog);
        logout.setOnClickListener(buttonClicked);

        DialogUtils.responseDone();

        return view;
    }

    /**
     * Implement touch listener (pressed effect)
     */
    private final View.OnTouchListener buttonTouched = new View.OnTouchListener() {
        @Override
        public boolean onTouch (View v, MotionEvent event){
            // ACTION_DOWN shows white_three as the pressed color, a move keeps it, and any other
            // action, up and cancel included, restores white_two.
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Pressed
                    v.setBackgroundResource(R.color.white_three);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moved
                    break;
                case MotionEvent.ACTION_UP:
                    // Released
                    v.setBackgroundResource(R.color.white_two);
                default:
                    v.setBackgroundResource(R.color.white_two);
            }
            // Returning false leaves the event unconsumed so the view's click handling still runs.
            return false;
        }
    };

    /**
     * Listens for button clicks and passes the clicked view id to swapFragments
     */
    private View.OnClickListener buttonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            swapFragments(view.getId());
        }
    };

    /**
     * Show the help dialog for different contact options
     */
    private final View.OnClickListener showHelpDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The dialog is built and shown inside a runnable posted to the main looper, so it
            // runs on the UI thread after the current click has been handled.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Email launches a mail intent, Call dismisses this dialog and opens a second
                    // confirmation dialog, and Cancel only logs.
                    AlertDialog helpDialog = new AlertDialog.Builder(getContext())
                            .setTitle("Help")
                            .setMessage("Having trouble? Don't worry, we got you!")
                            .setPositiveButton("Email", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.d(TAG, "onClick: Email option clicked");
                                    initSendEmail();
                                }
                            })
                            .setNegativeButton("Call", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.d(TAG, "onClick: Call option clicked");
                                    dialog.dismiss();
                                    showCallDialog();
                                }
                            })
                            .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.d(TAG, "onClick: Cancel option clicked");
                                }
                            }).create();
                    helpDialog.show();
                    // Set after show; back presses and outside taps then do not close the dialog,
                    // so one of the three buttons must be chosen.
                    helpDialog.setCancelable(false);
                }
            });
        }
    };

    /**
     * CALL_PERMISSION_REQUEST_CODE is the request code used when asking for CALL_PHONE in
     * checkCallPermissionsAndGenerateCall.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the call permission request code is handled; other codes are left to the
        // superclass.
        switch (requestCode) {
            case Constants.CALL_PERMISSION_REQUEST_CODE: {
                Log.d(TAG, "onRequestPermissionsResult: permission granted, grantResults.length = " + grantResults.length);
                if (grantResults.length > 0) {
                    Log.d(TAG, "onRequestPermissionsResult: grantResults [0] " + grantResults[0]);
                }
                Log.d(TAG, "onRequestPermissionsResult: PackageManager.PERMISSION_GRANTED " + PackageManager.PERMISSION_GRANTED);
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "onRequestPermissionsResult: initCall");
                    // Permission granted! Begin the requested task
                    Utility.initCall(getContext());
                    break;
                }
            }
        }
    }

    /**
     * Displays loading progress dialog
     *
     * @param loadingMessage the message to display
     */
    private void startLoading(String loadingMessage) {

        // A null message falls back to "Working..." before the progress dialog is shown through
        // DialogUtils.
        if (loadingMessage == null) {
            loadingMessage = "Working...";
        }
        DialogUtils.showWaitProgressDialog(getContext(), loadingMessage, true);
    }

    /**
     * The 'Call' option in the dialog
     */
    private void checkCallPermissionsAndGenerateCall() {
        // With CALL_PHONE already granted the call starts at once. Otherwise the fragment's own
        // requestPermissions is used, so the answer returns to this fragment's
        // onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(
                getContext(),
                android.Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "checkCallPermissionsAndGenerateCall: initCall");
            Utility.initCall(getContext());
        } else {
            Log.d(TAG, "checkCallPermissionsAndGenerateCall: requestPermissions");
            requestPermissions(
                    new String[]{android.Manifest.permission.CALL_PHONE},
                    Constants.CALL_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * The 'Email' option in the dialog
     */
    private void initSendEmail() {
        Log.d(TAG, "initSendEmail: started");
        // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps; the recipient and
        // subject go in as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@driver-support.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Fleetway Drive help request");
        // The intent is started only when some activity can handle it, so without a mail app the
        // tap does nothing instead of throwing.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Handles clicks on the profile and logout buttons
     *
     * @param switcher the id of the clicked view
     */
    public void swapFragments(int switcher) {
        // Any id other than the profile or logout button is ignored.
        switch (switcher) {

            case R.id.profileButton:
                // The profile tap only triggers ApiSingleton's driver info request; nothing else
                // is done here.
                ApiSingleton.getInstance().getDriverInfo();

                break;

            case R.id.logoutButton:
                Log.d(TAG, "swapFragments: log out button clicked");
                showLogoutDialog();
                break;

        }
    }

    /**
     * Prompts the dialog for making a call
     */
    public void showCallDialog() {

        // Second confirmation step for the Call option. Call dismisses it and runs the permission
        // check, Cancel just dismisses it, and setCancelable(false) after show forces one of the
        // two.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog logoutDialog = new AlertDialog.Builder(getContext())
                        .setTitle("Need help?")
                        .setMessage("You are about to place a call to Fleetway.")
                        .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                Log.d(TAG, "onClick: init checkCallPermissionsAndGenerateCall method");
                                checkCallPermissionsAndGenerateCall();
                            }
                        })
                        .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
                logoutDialog.show();
                logoutDialog.setCancelable(false);
            }
        });
    }

    /**
     * Dialog to confirm log out
     */
    public void showLogoutDialog() {

        // Only Log Out calls ApiSingleton.logUserOut. Cancel, a back press or an outside tap just
        // closes the dialog, since it is made cancelable after show.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog logoutDialog = new AlertDialog.Builder(getContext())
                        .setTitle("Are you sure?")
                        .setMessage("You are about to log out of Fleetway.")
                        .setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Log user out
                                ApiSingleton.getInstance().logUserOut();
                            }
                        })
                        .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
                logoutDialog.show();
                logoutDialog.setCancelable(true);
            }
        });
    }
}
