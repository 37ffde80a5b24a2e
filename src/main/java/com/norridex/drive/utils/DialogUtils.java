package com.norridex.drive.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.norridex.drive.managers.PermissionManager;

/**
 * Dialogs used across the app. At most one wait dialog shows at a time; it is held here, so
 * responseDone() can close it from anywhere.
 */
public class DialogUtils {
    private static final String TAG = "DialogUtils";

    /**
     * Longer than a request can take: OkHttp's connect, write and read timeouts of 10 s each.
     */
    private static final long REQUEST_TIMEOUT_MS = 30000;

    private static ProgressDialog sWaitDialog;
    /**
     * Compared by identity, so a second call from the same screen only changes the text.
     */
    private static Context sWaitContext;
    /**
     * elapsedRealtime() is not affected by changes to the wall clock.
     */
    private static long sWaitShownAt;

    /**
     * Shows the wait dialog, or changes the text of the one already showing for the same context.
     *
     * @param indeterminate whether the spinner shows no amount of progress
     */
    public static void showWaitProgressDialog(Context ctx, String message, boolean indeterminate) {
        // The indeterminate flag is ignored when only the text changes.
        if (sWaitDialog != null && sWaitContext == ctx && sWaitDialog.isShowing()) {
            sWaitDialog.setMessage(message);
            return;
        }
        // Closes a dialog that belongs to another context before opening a new one, which keeps at
        // most one open.
        responseDone();
        // Showing a dialog on a finishing activity can throw a window error, so none is shown.
        if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
            return;
        }
        sWaitDialog = new ProgressDialog(ctx);
        sWaitDialog.setMessage(message);
        sWaitDialog.setIndeterminate(indeterminate);
        // The user can't close it; only responseDone() does.
        sWaitDialog.setCancelable(false);
        sWaitDialog.show();
        // Recorded only after show() returns, so a failed show leaves the state empty.
        sWaitContext = ctx;
        sWaitShownAt = SystemClock.elapsedRealtime();
    }

    /**
     * Closes the wait dialog, if one shows.
     */
    public static void responseDone() {
        if (sWaitDialog != null) {
            try {
                sWaitDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "responseDone: window already gone");
            }
        }
        // Cleared even when dismiss() threw, so the next show starts fresh.
        sWaitDialog = null;
        sWaitContext = null;
    }

    /**
     * True when the wait dialog has been up longer than any request can take.
     */
    public static boolean isRequestTimedOut() {
        // Example: shown at 5000 ms, this turns true after 35000 ms. With no dialog it is always
        // false.
        return sWaitDialog != null && SystemClock.elapsedRealtime() - sWaitShownAt > REQUEST_TIMEOUT_MS;
    }

    public static void showErrorDialog(Context ctx, String message) {
        showErrorDialog(ctx, message, null);
    }

    public static void showErrorDialog(Context ctx, String message, DialogInterface.OnClickListener onOk) {
        show(ctx, "Error", message, null, onOk, null, null);
    }

    public static void showDialog(Context ctx, String title, String message) {
        show(ctx, title, message, null, null, null, null);
    }

    /**
     * May be called off the main thread; the dialog is shown on it.
     */
    public static void showOneButtonDialog(Context ctx, String title, String message, DialogInterface.OnClickListener onOk) {
        show(ctx, title, message, null, onOk, null, null);
    }

    public static void showTwoButtonDialog(Context ctx, String title, String message, String positiveText, String negativeText,
                                           DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        show(ctx, title, message, positiveText, onPositive, negativeText, onNegative);
    }

    /**
     * Places the support call, or asks for the call permission first.
     */
    public static void checkCallPermissionsAndGenerateCall(Context ctx, View anchor) {
        PermissionManager.getInstance().requestCallPermission(ctx, anchor);
    }

    /**
     * Shows an alert on the main thread; a null positive text means OK, a null negative text no
     * second button.
     */
    private static void show(final Context ctx, final String title, final String message,
                             final String positiveText, final DialogInterface.OnClickListener onPositive,
                             final String negativeText, final DialogInterface.OnClickListener onNegative) {
        Runnable showIt = new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message);
                if (positiveText != null) {
                    builder.setPositiveButton(positiveText, onPositive);
                } else {
                    // With a null listener the OK button only closes the dialog.
                    builder.setPositiveButton(android.R.string.ok, onPositive);
                }
                if (negativeText != null) {
                    builder.setNegativeButton(negativeText, onNegative);
                }
                builder.show();
            }
        };
        // AlertDialog must be built and shown on the main thread; from any other thread the work
        // is posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIt.run();
        } else {
            new Handler(Looper.getMainLooper()).post(showIt);
        }
    }
}
