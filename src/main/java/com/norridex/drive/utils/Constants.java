/*
 * App-wide constants: service addresses, a phone number, two alpha levels, the runtime permission
 * list with its request codes, and two date formatters. The locale and formatters are built once,
 * the first time the interface is used, from the application context.
 */
package com.norridex.drive.utils;

import android.Manifest;
import android.os.Build;

import com.norridex.drive.Copia_Drive_Android;

import java.text.SimpleDateFormat;
import java.util.Locale;

public interface Constants {
    String DISCLOSURE_URL = "https://company.example/terms.html";
    String CALL_NUM = "+15555550100";
    String RECEIPT_URL = "https://receipts.example";
    float FAB_ENABLED = (float) 1.0;
    float FAB_DISABLED = (float) 0.25;
    String DRIVER_API_BASE_URL = "https://api.example";

    int PERMISSIONS_REQUEST_CODE = 200;
    String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA
            , Manifest.permission.CALL_PHONE
            , Manifest.permission.ACCESS_FINE_LOCATION
            , Manifest.permission.READ_EXTERNAL_STORAGE
            , Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    int CALL_PERMISSION_REQUEST_CODE = 1010;

    /**
     * API 24 and later reads the first entry of the configured locale list, and older versions
     * read the single legacy locale field. The application context must already exist when this
     * interface is first touched.
     */
    Locale locale = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? Copia_Drive_Android.getAppContext().getResources().getConfiguration().getLocales().get(0)
            : Copia_Drive_Android.getAppContext().getResources().getConfiguration().locale;

    /**
     * Formats a date as a short weekday, short month and day, for example "Tue, Mar 5", in the
     * locale above.
     */
    SimpleDateFormat FORMAT_TASK_DATE = new SimpleDateFormat("EEE, MMM d", locale);
    /**
     * 12-hour clock with an AM/PM marker, for example "3:07 PM".
     */
    SimpleDateFormat FORMAT_TASK_TIME = new SimpleDateFormat("h:mm a",locale);
}
