/*
 * Takes a photo with the camera app, crops it to a centered square, uploads it and keeps it so it
 * can be shown again. takePicture reserves a file path, stores its Uri in mImageUri and hands that
 * Uri to the camera. When the camera returns, onActivityResult decodes a downsampled image from
 * that Uri, crops it, writes it to a cache file for the upload and stores a Base64 copy under
 * mPhotoKey. onCreateView reads that key back to show the photo and set the FAB; the layout, key
 * and upload content are fixed when the fragment is constructed.
 */
package com.norridex.drive.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.ui.activities.RegisterActivity;
import com.norridex.drive.ui.activities.TakePictureActivity;
import com.norridex.drive.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Registration step that takes an insurance card photo, crops it square, uploads it and keeps a
 * Base64 copy in preferences to show again. The licence and vehicle registration steps are this
 * step with their own layout, preference key and upload content.
 */
public class TakeInsurancePictureFragment extends Fragment {


    private ImageView pictureTakenIv;

    private static final String TAG = TakeInsurancePictureFragment.class.getSimpleName();

    public static final int ID = 3;

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult, so results of
     * other requests are ignored.
     */
    private static final int CAMERA_REQUEST = 8010;

    /**
     * Written by takePicture and read by grabImage after the camera returns.
     */
    private Uri mImageUri;

    private final int mLayout;
    private final String mPhotoKey;
    private final String mContent;

    public TakeInsurancePictureFragment() {
        // The no-argument constructor gives the insurance settings; other steps use the
        // package-private constructor with their own values.
        this(R.layout.fragment_take_insurance_picture, "driverInsurancePhoto", "insurance");
    }

    TakeInsurancePictureFragment(int layout, String photoKey, String content) {
        mLayout = layout;
        mPhotoKey = photoKey;
        mContent = content;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(mLayout, container, false);

        ImageButton takePictureButton = (ImageButton) v.findViewById(R.id.take_picture_button);
        pictureTakenIv = (ImageView) v.findViewById(R.id.picture_result_image_view);
        takePictureButton.setOnClickListener(new takePictureClickListener());

        // An empty string means no photo has been stored for this key yet, and the FAB then stays
        // disabled until a picture is taken.
        String driverLicensePhoto = Copia_Drive_Android.getAppContext()
                .getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString(mPhotoKey, "");

        if (!driverLicensePhoto.equalsIgnoreCase("")) {
            // The stored text is the Base64 form of the cropped JPEG bytes written in
            // onActivityResult.
            byte[] imageBytes = Base64.decode(driverLicensePhoto, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            pictureTakenIv.setImageBitmap(bitmap);
            enableFab();
        } else {
            disableFab();
        }

        return v;
    }

    private class takePictureClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            takePicture();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as the user cancelling the camera, leaves the displayed photo and
        // the FAB as they were.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            // The camera writes to mImageUri from takePicture; grabImage returns null if the
            // photo cannot be opened or decoded, and then the step keeps waiting for a photo.
            Bitmap srcBmp = grabImage();
            Bitmap dstBmp;
            if (srcBmp == null) {
                return;
            }

            // crop to a centered square
            if (srcBmp.getWidth() >= srcBmp.getHeight()){

                dstBmp = Bitmap.createBitmap(
                        srcBmp,
                        srcBmp.getWidth()/2 - srcBmp.getHeight()/2,
                        0,
                        srcBmp.getHeight(),
                        srcBmp.getHeight()
                );

            }else{

                // Portrait: a width-sized square is cut from the middle. Example: for 600x1000, y
                // = 500 - 300 = 200, giving a 600x600 square.
                dstBmp = Bitmap.createBitmap(
                        srcBmp,
                        0,
                        srcBmp.getHeight()/2 - srcBmp.getWidth()/2,
                        srcBmp.getWidth(),
                        srcBmp.getWidth()
                );
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 is used, and these bytes are the ones Base64-encoded below.
            dstBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            // The cropped image is written to a cache file so the upload gets a real File; a null
            // Uri means it could not be written, and the step keeps waiting for a photo.
            Uri tempUri = getImageUri(Copia_Drive_Android.getAppContext(), dstBmp);
            if (tempUri == null) {
                return;
            }

            // get the actual file path of the stored image
            File finalFile = new File(getRealPathFromURI(tempUri));

            // Upload Picture
            ApiSingleton.getInstance().uploadDriverFile(finalFile, mContent);

            String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

            SharedPreferences prefs = Copia_Drive_Android.getAppContext()
                    .getSharedPreferences("user_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // Stored under this step's key, which onCreateView reads the next time the view is
            // built.
            edit.putString(mPhotoKey, encodedImage);
            edit.apply();

            pictureTakenIv.setImageBitmap(dstBmp);
            // setUpdateButton and enableFab run after every accepted photo, so the FAB is enabled
            // whenever a picture has been taken.
            setUpdateButton();
            enableFab();

        }
    }
    /**
     * Compresses the bitmap to JPEG again and writes it to one file per step in the cache
     * directory, named after the content, so each new photo replaces the last. Returns the file's
     * Uri, or null if writing fails.
     */
    private Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        FileOutputStream out = null;
        try {
            // One file per step in the cache directory, named after the content, so each photo
            // taken replaces the last.
            File imageFile = new File(inContext.getCacheDir(), mContent + ".jpg");
            out = new FileOutputStream(imageFile);
            out.write(bytes.toByteArray());
            return Uri.fromFile(imageFile);
        } catch (IOException e) {
            Log.e(TAG, "Failed to store picture. Error: ", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close picture file. Error: ", e);
                }
            }
        }
    }

    /**
     * The file Uris from getImageUri give their path directly; any other Uri is looked up through
     * the content resolver using the image DATA column.
     */
    private String getRealPathFromURI(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = Copia_Drive_Android.getAppContext().getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String result = cursor.getString(idx);
        cursor.close();
        return result;
    }

    private void setUpdateButton(){
        // Only in review mode: restyles the update button and records that the picture changed.
        if (TakePictureActivity.mInReviewMode) {
            Button updateButton = ((TakePictureActivity)getActivity()).getUpdateButton();
            if (updateButton != null) {
                updateButton.setBackgroundColor(updateButton.getContext().getResources().getColor(R.color.white));
                updateButton.setTextColor(updateButton.getContext().getResources().getColor(R.color.teal));
                TakePictureActivity.setWasPictureChanged(true);
            }
        }
    }

    private void enableFab(){
        FloatingActionButton fab;
        if (TakePictureActivity.mInReviewMode) {
            RegisterActivity registerActivity = new RegisterActivity();
            fab = registerActivity.getFab();
        }else {
            // Outside review mode the step is hosted by RegisterActivity, or by TakePictureActivity
            // with its own FAB.
            fab = getActivity() instanceof TakePictureActivity ? ((TakePictureActivity)getActivity()).getFab()
                    : ((RegisterActivity)getActivity()).getFab();
        }
        // A missing FAB is skipped, so the step still works when the host has none.
        if (fab != null){
            fab.setEnabled(true);
            fab.setAlpha(Constants.FAB_ENABLED);
        }
    }

    private void disableFab(){
        FloatingActionButton fab;
        if (TakePictureActivity.mInReviewMode) {
            RegisterActivity registerActivity = new RegisterActivity();
            fab = registerActivity.getFab();
        }else {
            fab = getActivity() instanceof TakePictureActivity ? ((TakePictureActivity)getActivity()).getFab()
                    : ((RegisterActivity)getActivity()).getFab();
        }
        if (fab != null){
            fab.setEnabled(false);
            fab.setAlpha(Constants.FAB_DISABLED);
        }
    }

    /**
     * Builds the camera intent with a target file; if that file cannot be created, the failure is
     * logged and the camera is not started.
     */
    private void takePicture(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photo = null;
        try
        {
            // place where to store camera taken picture
            photo = this.createTemporaryFile("picture", ".jpg");
            // createTempFile reserves a unique name; deleting the empty file leaves that path free
            // for the camera to write the photo to.
            photo.delete();
        }
        catch(Exception e)
        {
            Log.e(TAG, "Can't create file to take picture!");
            return;
        }
        mImageUri = Uri.fromFile(photo);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        //start camera intent
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    private Bitmap grabImage()
    {
        Bitmap bitmap = null;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // downsample the image while decoding
            options.inSampleSize = 5;
            // Any failure, such as a missing file or a null Uri, is caught and logged, and null is
            // returned so onActivityResult stops.
            InputStream in = getActivity().getContentResolver().openInputStream(mImageUri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to load. Error: ", e);
        }

        return bitmap;
    }
    /**
     * Creates a uniquely named file in a ".temp" folder under the app's external files directory,
     * creating the folder if it is missing.
     */
    private File createTemporaryFile(String part, String ext) throws Exception
    {
        File tempDir= Copia_Drive_Android.getAppContext().getExternalFilesDir(null);
        tempDir=new File(tempDir, ".temp");
        if(!tempDir.exists())
        {
            tempDir.mkdirs();
        }
        return File.createTempFile(part, ext, tempDir);
    }
}
