/*
 * Date picker for a licence expiry date, limited to today or later. A pick stores day, month and
 * year as strings in "user_data" under the keys below and writes M/D/YYYY into the host's
 * licenseExpInput field, which must exist. In RegisterActivity review mode it also flags the form
 * as changed and turns the update button white with teal text, which needs the host to be a
 * RegisterActivity.
 */
package com.norridex.drive.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.ui.activities.RegisterActivity;

import java.util.Calendar;

public class LicenceExpDatePickerDialog extends DialogFragment
        implements DatePickerDialog.OnDateSetListener{


    /**
     * Mode 0 is Context.MODE_PRIVATE, the same "user_data" file the date-of-birth picker writes.
     */
    SharedPreferences userRecord = Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", 0);
    SharedPreferences.Editor editor = userRecord.edit();
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datepickerdialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT,this, year, month, day);
        //set minimum date to current time
        datepickerdialog.getDatePicker().setMinDate(System.currentTimeMillis() - 10000);

        return datepickerdialog;
    }

    @Override
    public void onDateSet(DatePicker view, int yearOfYear, int monthOfYear, int dayOfMonth) {
        editor.putString("dsExpDay", String.valueOf(dayOfMonth));
        // The month is zero-based here too, so "dlExpMonth" for December is "11" while the field
        // shows "12/…".
        editor.putString("dlExpMonth", String.valueOf(monthOfYear));
        editor.putString("dlExpYear", String.valueOf(yearOfYear));
        editor.apply();
        EditText textview = getActivity().findViewById(R.id.licenseExpInput);

        String date = (monthOfYear + 1) + "/" + dayOfMonth + "/" + yearOfYear;
        textview.setText(date);

        // The changed flag is set only when the update button is found. A null button leaves the
        // form unmarked.
        if(RegisterActivity.mInReviewMode){
            Button updateButton = ((RegisterActivity)getActivity()).getUpdateButton();
            if(updateButton != null){
                RegisterActivity.setWasSomethingChanged(true);
                updateButton.setBackgroundColor(updateButton.getContext().getResources().getColor(R.color.white));
                updateButton.setTextColor(updateButton.getContext().getResources().getColor(R.color.teal));
            }

        }
    }
}
