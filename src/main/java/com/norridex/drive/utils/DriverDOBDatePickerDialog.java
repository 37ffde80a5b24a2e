/*
 * Date picker for a date of birth. It opens on today, and the latest date it allows is about 18
 * years back. A pick saves day, month and year as strings under "user_data" and writes M/D/YYYY
 * into the host activity's dob_input field, which must exist. In RegisterActivity review mode it
 * also flags the form as changed and restyles the update button, which needs the host to be a
 * RegisterActivity.
 */
package com.norridex.drive.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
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

public class DriverDOBDatePickerDialog extends DialogFragment
        implements DatePickerDialog.OnDateSetListener{


    /**
     * Built when the fragment is constructed, from the application context. One editor is reused
     * for every pick.
     */
    SharedPreferences userRecord = Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = userRecord.edit();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datepickerdialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT,this, year, month, day);
        // latest selectable birth date is roughly 18 years before today
        long timeCalc = System.currentTimeMillis() / 1000 - 567800000;
        // 567,800,000 s is about 6,571.8 days, just under 18 × 365.25 = 6,574.5. The cap therefore
        // lands a few days after the exact 18-year mark. Dividing then multiplying by 1000 drops
        // the sub-second part.
        datepickerdialog.getDatePicker().setMaxDate(timeCalc * 1000);
        return datepickerdialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        EditText mDob = getActivity().findViewById(R.id.dob_input);
        editor.putString("day", String.valueOf(dayOfMonth));
        // The month is stored zero-based, as the picker reports it, while the text shows month +
        // 1. Picking March stores "2" but displays "3/…".
        editor.putString("month", String.valueOf(monthOfYear));
        editor.putString("year", String.valueOf(year));
        // apply() commits to memory at once and writes to disk in the background.
        editor.apply();
        mDob.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);

        // Static flag set by RegisterActivity. Outside review mode, no cast to RegisterActivity
        // happens.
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
