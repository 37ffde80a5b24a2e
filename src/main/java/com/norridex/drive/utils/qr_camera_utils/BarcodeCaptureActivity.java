package com.norridex.drive.utils.qr_camera_utils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.api.TaskPayload;
import com.norridex.drive.utils.DialogUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for the multi-tracker app.  This app detects barcodes and displays the value with the
 * rear facing camera. During detection overlay graphics are drawn to indicate the position,
 * size, and ID of each barcode.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeTracker.BarcodeGraphicTrackerCallback, BarcodeGraphicTracker.BarcodeUpdateListener {
    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private static final String TAG = "Barcode-reader";
    // constants used to pass extra data in the intent
    public static final String BarcodeObject = "Barcode";

    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private boolean useFlash = false;
    /**
     * Read once per instance from the application context, so it is fixed before onCreate runs.
     */
    private final boolean hasFlash = Copia_Drive_Android.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

    private int numQRAlreadyCheckedOut = 0;

    private final List<TaskPayload> list = new ArrayList<>();
    TextView boxTv;
    LinearLayout layout;
    LinearLayout payloadColumn;
    private ImageButton flashButton;
    TextView doneText;
    ImageButton closeButton;
    ImageView packageImage;
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.fragment_qr_scanner);

        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);
        flashButton = (ImageButton) findViewById(R.id.flash_button);
        doneText = (TextView) findViewById(R.id.qr_scanner_done_toolbar_item);
        closeButton = (ImageButton) findViewById(R.id.qr_close_button);

        // Reset on every creation, so a recreated activity starts with Close showing until a new
        // scan.
        atLeastOneBarcodeScanned = false;

        // get display dimensions
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        Log.e(TAG, "onCreate: width: " + width);
        Log.e(TAG, "onCreate: heigh: " + height);

        if (!hasFlash) {
            flashButton.setVisibility(View.GONE);
        }
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "onClick: has flash :" + hasFlash);
                setFlashBoolean();
                setFlashIconAndTurnOnLight();
                Log.e(TAG, "onClick: flash set");
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeButtonPressed();
            }
        });
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultBarcodesAndFinishActivity();
            }
        });

        Bundle b = getIntent().getExtras();

        if (b != null) {
            qrArray = b.getStringArray("qr_codes");
            typeArray = b.getIntArray("payload_type");
            statusArray = b.getIntArray("payload_status");
            thisTaskId = b.getString("taskId");
            isDropoff = b.getBoolean("isDropoff");
        }

        //set up custom list
        for(int i = 0; i < qrArray.length; i++) {
            TaskPayload t = new TaskPayload();
            t.setPayloadId(qrArray[i]);
            if (typeArray != null) {
                t.setType(typeArray[i]);
            }
            if (statusArray != null) {
                t.setStatus(statusArray[i]);
            }
            list.add(t);
        }

        for(int i = 0; i < list.size(); i++) {
            Log.e(TAG, "onCreate: task from list code: " + list.get(i).getPayloadId());
        }

        // Preferences are kept per task, under a file named by the task id. The list length is
        // written here and the checked-out count is written on pause and on finish.
        editor = Copia_Drive_Android.getAppContext().getSharedPreferences(thisTaskId, MODE_PRIVATE).edit();
        editor.putInt("payload_list_length", qrArray.length);
        editor.apply();

        Log.e(TAG, "onCreate: qrArray length: " + qrArray.length);
        Log.e(TAG, "onCreate: typearray null: " + (typeArray == null));

        layout = (LinearLayout) findViewById(R.id.linear);

        // one column with an icon and the payload id for every payload
        for (int i = 0; i < qrArray.length; i++) {
            final String payloadId;
            // Sizes scale with the screen. For a 1080 x 1920 display: right padding 1920/25 = 76,
            // each column 540 x 216, icon 1920/27 = 71 square, left margin 1920/15 = 128.
            int padding = height/25;
            payloadColumn = new LinearLayout(this);
            payloadColumn.setOrientation(LinearLayout.VERTICAL);
            payloadColumn.setPadding(0, 0, padding, 0);

            int layoutWidth = width/2;
            int layoutHeight = width/5;
            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);
            payloadColumn.setLayoutParams(columnParams);
            boxTv = new TextView(this);
            packageImage = new ImageView(this);
            // The view id is the payload's index, starting at 0.
            packageImage.setId(i);

            int imageHW = height/27;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageHW, imageHW);
            int imagePadding = height/15;
            params.setMargins(imagePadding, 20, 0, 0);

            packageImage.setLayoutParams(params);

            payloadId = list.get(i).getPayloadId();
            boxTv.setText(list.get(i).getPayloadId());
            payloadColumn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.e(TAG, "onLongClick: " + payloadId);
                    return false;
                }
            });

            availableBarcodes.add(list.get(i).getPayloadId());
            // In a dropoff, status 1 means still to scan and shows blue. Any other status counts
            // as already checked out: it shows green, is counted and is pre-added to
            // checkedInBarcodes, so it is returned as scanned and cannot trigger a new vibration.
            if(isDropoff) {
                //default payloads, no type or status
                if(typeArray == null || statusArray == null) {
                    Log.e(TAG, "onCreate: default payloads ");
                    packageImage.setImageResource(R.drawable.ic_blue_bag_icon);
                    boxTv.setTextColor(Color.parseColor("#007aff"));

                } else  if (typeArray[i] == 1) {
                    if (statusArray[i] == 1) {
                        packageImage.setImageResource(R.drawable.ic_blue_box_icon);
                        boxTv.setTextColor(Color.parseColor("#007aff"));
                    } else {
                        numQRAlreadyCheckedOut++;
                        checkedInBarcodes.add(list.get(i).getPayloadId());
                        packageImage.setImageResource(R.drawable.ic_green_box_icon);
                        boxTv.setTextColor(Color.parseColor("#4cd964"));
                    }
                } else {
                    if (statusArray[i] == 1) {
                        packageImage.setImageResource(R.drawable.ic_blue_bag_icon);
                        boxTv.setTextColor(Color.parseColor("#007aff"));
                    } else {
                        numQRAlreadyCheckedOut++;
                        checkedInBarcodes.add(list.get(i).getPayloadId());
                        packageImage.setImageResource(R.drawable.ic_green_bag_icon);
                        boxTv.setTextColor(Color.parseColor("#4cd964"));
                    }
                }
            } else {
                //default payloads, no type or status
                if(typeArray == null || statusArray == null) {
                    Log.e(TAG, "onCreate: default payloads ");
                    packageImage.setImageResource(R.drawable.ic_blue_bag_icon);
                    boxTv.setTextColor(Color.parseColor("#007aff"));

                } else if (typeArray[i] == 1) {
                    if (statusArray[i] == 0) {
                        packageImage.setImageResource(R.drawable.ic_blue_box_icon);
                        boxTv.setTextColor(Color.parseColor("#007aff"));
                    } else {
                        numQRAlreadyCheckedOut++;
                        packageImage.setImageResource(R.drawable.ic_green_box_icon);
                        boxTv.setTextColor(Color.parseColor("#4cd964"));
                    }
                } else {
                    if (statusArray[i] == 0) {
                        packageImage.setImageResource(R.drawable.ic_blue_bag_icon);
                        boxTv.setTextColor(Color.parseColor("#007aff"));
                    } else {
                        numQRAlreadyCheckedOut++;
                        packageImage.setImageResource(R.drawable.ic_green_bag_icon);
                        boxTv.setTextColor(Color.parseColor("#4cd964"));
                    }
                }
            }
            boxTv.setTextSize(12);

            payloadColumn.addView(packageImage);
            payloadColumn.addView(boxTv);

            layout.addView(payloadColumn);
        }

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(true, useFlash);
        } else {
            requestCameraPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCameraSource();
        setToolbarIcons();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mPreview != null) {
            mPreview.stop();
        }

        Log.e(TAG, "onPause: numQRAlreadyCheckedOut " + numQRAlreadyCheckedOut);
        // Saved on every pause, so the stored count survives the activity being killed in the
        // background.
        editor.putInt("num_qr_codes_scanned", numQRAlreadyCheckedOut);
        editor.apply();
    }

    /**
     * Releases the resources associated with the camera source, the associated detectors, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }

        Log.e(TAG, "onDestroy: called");
    }

    @Override
    public void onDetectedQrCode(Barcode barcode) {

    }

    private boolean isDropoff;

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        if (barcode != null) {
            String barcodeValue = barcode.displayValue;

            //check to see if payload is in list
            for(int i = 0; i < list.size(); i++) {
                TaskPayload t = list.get(i);
                // Returns before anything is recorded when the list holds an entry with this value
                // whose status already marks it done. That is 2 for a dropoff and 1 for a pickup,
                // as set in checkIfAlreadyScanned.
                if(checkIfAlreadyScanned(t, barcode)) {
                    return;
                }
                // Only the list entry with this value counts, once its finished status has been
                // checked above, and only while it has not yet been checked in, so one detection
                // vibrates and recolours once.
                if (t.getPayloadId().equals(barcodeValue) && !checkedInBarcodes.contains(barcodeValue) && availableBarcodes.contains(barcodeValue)) { //on scanned value
                    atLeastOneBarcodeScanned = true;
                    setToolbarIcons();
                    checkedInBarcodes.add(barcode.displayValue);
                    //vibrate if new
                    Vibrator v = (Vibrator) Copia_Drive_Android.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrate for 200 milliseconds
                    assert v != null;
                    v.vibrate(200);

                    changeColorOfQr(barcode.displayValue);

                    // The completion dialog shows once every available id is checked in. In a
                    // dropoff this includes the ids pre-added in onCreate, so a scan can finish
                    // the set early.
                    if (checkedInBarcodes.size() == availableBarcodes.size()) {
                        DialogUtils.showOneButtonDialog(BarcodeCaptureActivity.this, "Woo Hoo!", "All QR codes checked out!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                setResultBarcodesAndFinishActivity();
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * True only when this payload matches the scanned value and already has the finished status
     * for the current mode. Status 2 means done for a dropoff and status 1 means done for a
     * pickup.
     */
    private boolean checkIfAlreadyScanned(TaskPayload taskPayload, Barcode barcode) {
        if(isDropoff) {
            return taskPayload.getStatus() == 2 && taskPayload.getPayloadId().equals(barcode.displayValue); //for dropoff
        } else {
            return (taskPayload.getStatus() == 1 && taskPayload.getPayloadId().equals(barcode.displayValue)); //for pickup
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {{@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array means the request was interrupted and is treated like a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            createCameraSource(true, false);
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Touch event for user to exit out of qr.
     * @param e a touch event
     * @return always true
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Acts on finger release only. Every barcode still drawn on the overlay is added, even one
        // outside the task's list.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            // add the barcodes currently shown on the overlay
            for (BarcodeGraphic g : mGraphicOverlay.getGraphics()) {
                Barcode barcode = g.getBarcode();
                if(!checkedInBarcodes.contains(barcode.displayValue)) {
                    checkedInBarcodes.add(barcode.displayValue);
                    Log.e(TAG, "onTouchEvent: added! " + barcode.displayValue);
                }
            }

            // Results are returned only if a real detection happened. Otherwise the activity just
            // finishes, and barcodes pre-added or taken from the overlay are not returned.
            if (checkedInBarcodes.size() > 0 && atLeastOneBarcodeScanned) {
                setResultBarcodesAndFinishActivity();
            } else {
                finish();
            }
        }
        // Always consumes the event.
        return true;
    }

    private void closeButtonPressed() {
        Intent result = new Intent();
        // Result code 16 with an empty intent tells the caller the scanner was closed without
        // returning barcodes.
        setResult(16, result);
        finish();
    }

    private void setFlashBoolean() {
        useFlash = !useFlash;
    }

    private void setFlashIconAndTurnOnLight() {
        // Toggling does nothing to the camera on devices without a flash unit; the button is
        // already hidden there.
        if (hasFlash) {
            // Without the camera permission, or after the camera failed to start, there is no
            // camera source to switch.
            if (useFlash) {
                flashButton.setImageResource(R.drawable.ic_blk_flash_on_icon);
                if (mCameraSource != null) {
                    mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }

            } else {
                flashButton.setImageResource(R.drawable.ic_blk_flash_off_icon);
                if (mCameraSource != null) {
                    mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
            }
        }
    }

    /**
     * Requests the camera permission, after a rationale when the driver denied it before.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // The request is made at once when no rationale is due. Otherwise the rationale is shown
        // and its button makes the request.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }
        DialogUtils.showOneButtonDialog(this, "Camera", "The scanner needs the camera to read the QR codes.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ActivityCompat.requestPermissions(BarcodeCaptureActivity.this, permissions, RC_HANDLE_CAMERA_PERM);
            }
        });
    }

    /**
     * Creates the camera source.  Note that this uses a higher resolution in comparison
     * to other detection examples to enable the barcode detector to detect small barcodes
     * at long distances.
     */
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage, which is required to download the native libraries
            // to the device.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // A sticky-broadcast query with a null receiver returns the last storage-low intent,
            // so non-null means storage is low right now.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.low_storage_error));
            }
        }

        // The screen size is used as the requested preview size.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(metrics.widthPixels, metrics.heightPixels)
                .setRequestedFps(24.0f);

        // continuous auto focus only when requested
        builder = builder.setFocusMode(
                autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);

        mCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // Missing or outdated Play services only shows the resolution dialog. Starting the camera
        // is still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        // Before the permission is granted there is no source yet; createCameraSource builds it
        // and the next resume starts it.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // The failed source is released and cleared, so later resumes skip starting it
                // instead of retrying a broken one.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    int[] statusArray;
    int[] typeArray;
    String[] qrArray;

    ArrayList<String> checkedInBarcodes = new ArrayList<>();
    ArrayList<String> availableBarcodes = new ArrayList<>();
    String thisTaskId;
    boolean atLeastOneBarcodeScanned;

    private void setToolbarIcons() {
        Log.e(TAG, "setToolbarIcons: called");
        // Detection callbacks may arrive off the main thread, so view visibility is changed on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After the first scan, Done replaces the close button, so leaving returns the
                // scanned list instead of code 16.
                if(atLeastOneBarcodeScanned) {
                    Log.e(TAG, "setToolbarIcons: one qr scanned");
                    doneText.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.GONE);
                    Log.e(TAG, "setToolbarIcons: done text: " + doneText.getText());
                } else{
                    Log.e(TAG, "setToolbarIcons: no qr scanned");
                    doneText.setVisibility(View.GONE);
                    closeButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void setResultBarcodesAndFinishActivity() {
        String[] resultBarcodes = new String[checkedInBarcodes.size()];

        Log.e(TAG, "onTouchEvent: tap!");

        for(int i = 0; i < resultBarcodes.length; i++) {
            resultBarcodes[i] = checkedInBarcodes.get(i);
            Log.e(TAG, "onTouchEvent: barcode at " + i + " : " + resultBarcodes[i]);
        }

        // The count written here is numQRAlreadyCheckedOut from onCreate; scans made in this
        // session do not change it.
        editor.putInt("num_qr_codes_scanned", numQRAlreadyCheckedOut);
        editor.apply();
        Intent result = new Intent();
        result.putExtra(BarcodeObject, resultBarcodes);
        // Returns every checked-in value under BarcodeObject with result code 0. Entries pre-added
        // in onCreate come first, then scans in the order they were made.
        setResult(0, result);
        finish();
    }

    private void changeColorOfQr(String barcodeValue) {
        Log.e(TAG, "changeColorOfQr: barcodeValue: " + barcodeValue);
        try {
            for (int i = 0; i < list.size(); i++) {
                // Row i is read from child i + 1, so this relies on the container holding exactly
                // one view ahead of the payload columns added in onCreate, in the same order as
                // list.
                LinearLayout ref = (LinearLayout) layout.getChildAt(i+1);
                ImageView boxAtI = (ImageView) ref.getChildAt(0);

                TextView tx = (TextView) ref.getChildAt(1);
                Log.e(TAG, "layout loop tx: " + tx.getText());
                if (tx.getText().equals(barcodeValue)) {
                    Log.e(TAG, "changeColorOfQr: equaled!");
                    // Only type 1 gets the box icon; every other type, including a payload built
                    // without a type, gets the bag icon, matching the colouring done in onCreate.
                    if (list.get(i).getType() == 1) {
                        boxAtI.setImageResource(R.drawable.ic_green_box_icon);
                        tx.setTextColor(Color.parseColor("#4cd964"));
                    } else {
                        boxAtI.setImageResource(R.drawable.ic_green_bag_icon);
                        tx.setTextColor(Color.parseColor("#4cd964"));
                    }
                }
            }}catch(IndexOutOfBoundsException e){
            }
        }

}
