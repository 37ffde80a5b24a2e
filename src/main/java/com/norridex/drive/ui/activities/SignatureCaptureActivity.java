/*
 * Shows a signature pad with Back, Clear and Done buttons, and asks for a receipt link at start
 * when a drop-off weight is passed. Done checks that the pad is not empty, writes it to a PNG
 * through saveSignature and uploads it with the task id. The answer's JSON url goes into the
 * task's SharedPreferences, an Otto message is sent, and the activity finishes with RESULT_OK. The
 * Done button is disabled and a wait dialog is shown while the upload runs; on failure both are
 * restored, so the driver can retry.
 */
package com.norridex.drive.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.ReceiptResponse;
import com.norridex.drive.helpers.SignatureView;
import com.norridex.drive.ui.fragments.ImageResponse;
import com.norridex.drive.utils.DialogUtils;
import com.norridex.drive.utils.OttoUtils.OttoMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Collects the recipient's signature for a drop-off. Done uploads it as a PNG, stores
 * "signature_url" and "got_signature" in the task's preferences and returns RESULT_OK; Back
 * returns RESULT_CANCELED. With a "drop_off_weight" extra it also shows the receipt link.
 */
public class SignatureCaptureActivity extends AppCompatActivity {

    private static final String TAG = SignatureCaptureActivity.class.getSimpleName();

    /**
     * Used in four places: the receipt request, the upload, the cache file name, and the name of
     * the SharedPreferences file the result is written to.
     */
    private String mTaskId;
    private SignatureView mSignatureView;
    /**
     * Held as a field so uploadSignature can disable it during an upload and enable it again when
     * the upload fails.
     */
    private Button mDoneButton;
    private TextView mReceiptLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_capture);

        // The callers also put MediaStore.EXTRA_OUTPUT, which is always null and not used.
        mTaskId = getIntent().getStringExtra("task_id");

        ImageButton mBackButton = (ImageButton) findViewById(R.id.signature_back_button);
        mSignatureView = (SignatureView) findViewById(R.id.signature_view);
        Button mClearButton = (Button) findViewById(R.id.signature_clear_button);
        mDoneButton = (Button) findViewById(R.id.signature_done_button);
        mReceiptLink = (TextView) findViewById(R.id.receipt_link);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through onBackPressed rather than finish(), so the on-screen button also
                // sets RESULT_CANCELED.
                onBackPressed();
            }
        });

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignatureView.clear();
            }
        });

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadSignature();
            }
        });

        // The receipt request runs on its own and does not wait for the signature or block it.
        String dropOffWeight = getIntent().getStringExtra("drop_off_weight");
        if (dropOffWeight != null) {
            loadReceipt(dropOffWeight);
        }
    }

    @Override
    public void onBackPressed() {
        // The drop-off screens clear "got_signature" on this result.
        setResult(RESULT_CANCELED);
        // setResult must run first, because super.onBackPressed finishes the activity and a later
        // result would not be delivered.
        super.onBackPressed();
    }

    /**
     * Asks the receipt host for this drop-off's receipt and shows its link; on any failure the
     * link stays hidden.
     */
    private void loadReceipt(String dropOffWeight) {
        Call<ReceiptResponse> call = ApiSingleton.getInstance().getReceipt(mTaskId, dropOffWeight);
        call.enqueue(new Callback<ReceiptResponse>() {
            @Override
            public void onResponse(Call<ReceiptResponse> call, Response<ReceiptResponse> response) {
                // A 200 whose body lacks a receipt URL also falls to the log branch, so the link
                // is never set to null text.
                if (response.code() == 200 && response.body() != null && response.body().getReceiptURL() != null) {
                    final String receiptUrl = response.body().getReceiptURL();
                    mReceiptLink.setText(receiptUrl);
                    mReceiptLink.setVisibility(View.VISIBLE);
                    mReceiptLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The link opens in whatever app handles ACTION_VIEW for that URL.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(receiptUrl)));
                        }
                    });
                } else {
                    Log.e(TAG, "loadReceipt: response code " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ReceiptResponse> call, Throwable t) {
                Log.e(TAG, "loadReceipt: failed", t);
            }
        });
    }

    /**
     * Saves the signature as a PNG and uploads it; the screen closes only once the upload answered
     * with the signature's URL.
     */
    private void uploadSignature() {
        // Nothing is written or sent for an empty pad, so the driver cannot submit a blank
        // signature.
        if (mSignatureView.isEmpty()) {
            Toast.makeText(this, "Please sign first", Toast.LENGTH_SHORT).show();
            return;
        }
        File signatureFile = saveSignature(mSignatureView.getBitmap());
        if (signatureFile == null) {
            DialogUtils.showErrorDialog(this, "The signature could not be saved. Please try again.");
            return;
        }

        // Disabling the button before the request starts stops a second tap from sending a second
        // upload while the first is in flight.
        mDoneButton.setEnabled(false);
        DialogUtils.showWaitProgressDialog(this, "Uploading signature...", true);
        Call<ResponseBody> call = ApiSingleton.getInstance().uploadSignature(signatureFile, mTaskId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The wait dialog is closed first, before the answer is checked, so it never stays
                // up past a response.
                DialogUtils.responseDone();
                String signatureUrl = null;
                if (response.code() == 200) {
                    try {
                        ImageResponse imageResponse = new Gson().fromJson(response.body().string(), ImageResponse.class);
                        // A null url sends the flow to the error dialog. For example, a 200 with
                        // body {} leaves url null and shows "(200) The signature could not be
                        // uploaded."
                        signatureUrl = imageResponse != null ? imageResponse.getUrl() : null;
                    } catch (IOException | JsonSyntaxException e) {
                        Log.e(TAG, "uploadSignature: unreadable answer", e);
                    }
                } else {
                    // Keeps the app's rules for error codes, e.g. a 401 ends the session.
                    ApiSingleton.handleError(response.code(), null);
                }

                if (signatureUrl != null) {
                    // The application context is used so the write does not depend on this
                    // activity, which finishes right after.
                    SharedPreferences prefs = Copia_Drive_Android.getAppContext()
                            .getSharedPreferences(mTaskId, Context.MODE_PRIVATE);
                    prefs.edit()
                            .putString("signature_url", signatureUrl)
                            .putBoolean("got_signature", true)
                            .apply();
                    // Listeners on the bus hear of the upload before the calling screen receives
                    // RESULT_OK.
                    OttoMessage.sendOttoMessage("signature_uploaded");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Re-enabled so Done can be tapped again; the next tap rewrites the same cache
                    // file.
                    mDoneButton.setEnabled(true);
                    DialogUtils.showErrorDialog(SignatureCaptureActivity.this,
                            "(" + response.code() + ") The signature could not be uploaded. Please try again.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "uploadSignature: failed", t);
                // Reached on a network failure with no HTTP code, hence the separate message about
                // the connection.
                DialogUtils.responseDone();
                mDoneButton.setEnabled(true);
                DialogUtils.showErrorDialog(SignatureCaptureActivity.this,
                        "The signature could not be uploaded. Please check your internet connection and try again.");
            }
        });
    }

    /**
     * Writes the signature to a PNG in the cache directory, or returns null.
     */
    private File saveSignature(Bitmap signature) {
        // The name depends only on the task id, so each retry overwrites the previous file instead
        // of adding a new one.
        File signatureFile = new File(getCacheDir(), "signature_" + mTaskId + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(signatureFile);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            signature.compress(Bitmap.CompressFormat.PNG, 100, out);
            return signatureFile;
        } catch (IOException e) {
            Log.e(TAG, "Failed to store signature. Error: ", e);
            return null;
        } finally {
            // The stream is closed here whether compress succeeded or threw; a close error is only
            // logged and does not change the returned file.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close signature file. Error: ", e);
                }
            }
        }
    }
}
