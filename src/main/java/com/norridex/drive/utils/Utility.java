/*
 * Static helpers for screens: sizing a ListView to fit all its rows, calling Constants.CALL_NUM,
 * testing strings, reading ANDROID_ID, and prompting to turn on location. The only shared state is
 * the constant UNBOUND measure spec.
 */
package com.norridex.drive.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;

public class Utility {

    private static final String TAG = "Utility";

    /**
     * Sets the list height to padding plus each row's measured height plus one divider between
     * each pair of rows, so all rows fit without inner scrolling. For example, 8 + 8 padding,
     * three 50 px rows and a 2 px divider give 16 + 150 + 2×2 = 170. It does nothing when there is
     * no adapter.
     */
    public static void calculateListViewHeight(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter != null) {

            int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
            Log.d(TAG, "calculateListViewHeight: totalHeight = " + totalHeight);

            int rows = listAdapter.getCount(); //number of views in listview
            Log.d(TAG, "calculateListViewHeight: count = " + rows);

            for (int i = 0; i < rows; i++) {

                //measure each list item
                View listItem = listAdapter.getView(i, null, listView);
                Log.d(TAG, "calculateListViewHeight: listItem in for loop = " + listItem);

                // Rows inflated without a parent may lack layout params, which some ViewGroups
                // read while measuring. Wrap-content params avoid that.
                if(listItem instanceof ViewGroup){
                    Log.d(TAG, "calculateListViewHeight: listItem is instance of View Group");
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                Log.d(TAG, "calculateListViewHeight: UNBOUND = " + UNBOUND);
                // UNBOUND lets each row take its natural size in both directions. Text that would
                // wrap at the list's real width is measured unwrapped and so can come out shorter.
                listItem.measure(UNBOUND, UNBOUND);

                Log.d(TAG, "calculateListViewHeight: listItem.getMeasuredHeight = " + listItem.getMeasuredHeight());
                totalHeight += listItem.getMeasuredHeight();
                Log.d(TAG, "calculateListViewHeight: totalHeight += listItem.getMeasuredHeight = " + totalHeight);

            }

            // This must be non-null, meaning the list already has layout params from its parent,
            // or the next line throws.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            Log.d(TAG, "calculateListViewHeight: params.height = " + params.height);
            Log.d(TAG, "calculateListViewHeight: " +
                    "totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - ) " + (totalHeight +(listView.getDividerHeight() * (listAdapter.getCount() - 1))));
            // Dividers number rows − 1. With an empty adapter the height is the padding minus one
            // divider height.
            params.height = (totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)));
            Log.d(TAG, "calculateListViewHeight: after adding totalHeight and divider height = " + params.height);

            // Applying the params requests a new layout with the computed height.
            listView.setLayoutParams(params);

            Log.e(TAG, "calculateListViewHeight after: " + totalHeight);
            Log.e(TAG, "calculateListViewHeight: params: " + totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)));
            Log.e(TAG, "calculateListViewHeight: count: " + rows);
        }

    }


    /**
     * A size of 0 with UNSPECIFIED mode means no limit. It is declared after its use, but static
     * fields are set at class load, before any method runs.
     */
    private static final int UNBOUND =
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    /**
     * Dials Constants.CALL_NUM directly with ACTION_CALL, but only if CALL_PHONE is granted;
     * otherwise it returns silently. NEW_TASK allows a non-activity context to start the call.
     */
    public static void initCall(Context context) {
        Log.d(TAG, "initCall: started");
        Intent intent = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + Constants.CALL_NUM));
        Log.d(TAG, "initCall: intent = " + intent);
        Log.d(TAG, "initCall: context = " + context);
        Log.d(TAG, "initCall: Constants.CALL_NUM = " + Constants.CALL_NUM);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The check uses the application context, which reports the same app-wide grant as the
        // caller's context.
        if (ActivityCompat.checkSelfPermission(Copia_Drive_Android.getAppContext(), android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            context.startActivity(intent);
        }
    }

    /**
     * Returns true when the string has content; null gives false.
     */
    public static boolean isStringNotEmpty(String str){
        return str != null && !str.isEmpty();
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the given context's resolver and returns it as is,
     * possibly null. The lint suppression covers the hardware-ID warning.
     */
    @SuppressLint("HardwareIds")
    public static String getUUID(Context context){
        String UUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if(UUID != null) {
            UUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return UUID;
    }


    /**
     * Shows a dialog only when both the GPS and network providers report disabled. Any exception
     * leaves that provider's flag false, so a null LocationManager counts as both off.
     */
    public static void showLocationNeededDialog(final Context context){
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
            Log.e(TAG, "showLocationNeededDialog: " + ex);
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {
            Log.e(TAG, "showLocationNeededDialog: " + ex);
        }

        // Either provider being on is enough to skip the dialog.
        if(!gps_enabled && !network_enabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.YourAlertDialogTheme);
            dialog.setMessage(context.getResources().getString(R.string.gps_network_not_enabled));
            // The only button opens the system location settings screen. The dialog itself has no
            // cancel button.
            dialog.setPositiveButton(context.getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(myIntent);
                }
            });
            dialog.show();
        }

    }
}
