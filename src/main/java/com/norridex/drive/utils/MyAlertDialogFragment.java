package com.norridex.drive.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * A message with an optional title and an OK button. Title and message are kept in the
 * arguments, so set them before show().
 */
public class MyAlertDialogFragment extends DialogFragment {
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";

    /**
     * The system needs an empty public constructor to recreate the fragment. Title and message
     * live in the arguments, which come back with it.
     */
    public MyAlertDialogFragment() {
    }

    public void setTitle(String title) {
        args().putString(TITLE, title);
    }

    public void setMessage(String message) {
        args().putString(MESSAGE, message);
    }

    /**
     * Makes the bundle on first use, so either setter may come first.
     */
    private Bundle args() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A title or message that was never set reads back as null, and the dialog then leaves it
        // out. The OK button has no listener, so it only dismisses.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args().getString(TITLE))
                .setMessage(args().getString(MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
