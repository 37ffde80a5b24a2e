package com.norridex.drive.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.api.ApiSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An activity, despite its name: the task screens start it with the extra "task_id". It takes
 * photos with the camera into CopiaDriveApp/&lt;task_id&gt;/ on external storage, uploads each with
 * ApiSingleton.uploadTaskFile, counts them in "num_pics_taken" of the task's preferences and shows
 * the photos taken.
 */
public class TaskPhotoGalleryFragment extends AppCompatActivity {

    private static final String TAG = TaskPhotoGalleryFragment.class.getSimpleName();

    /**
     * Request code matched in onActivityResult to tell the camera result from others.
     */
    private static final int CAMERA_REQUEST = 8020;

    /**
     * The camera may outlive this activity, so the pending photo's path is kept across re-creation.
     */
    private static final String STATE_PHOTO_PATH = "photo_path";

    private String mTaskId;
    private File mPhotoDir;
    /**
     * The file the camera is writing to; null while no capture is pending.
     */
    private File mPhotoFile;
    /**
     * Rebuilt by loadPhotos(); the adapter reads it by position.
     */
    private final List<File> mPhotos = new ArrayList<>();
    private PhotoAdapter mPhotoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_photo_gallery);

        mTaskId = getIntent().getStringExtra("task_id");
        // The task screens delete the whole CopiaDriveApp folder when a task is completed.
        mPhotoDir = new File(Environment.getExternalStorageDirectory(), "CopiaDriveApp/" + mTaskId);
        // Restores the pending path, so a camera result that arrives after re-creation still finds
        // its file.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_PHOTO_PATH) != null) {
            mPhotoFile = new File(savedInstanceState.getString(STATE_PHOTO_PATH));
        }

        ImageButton mBackButton = (ImageButton) findViewById(R.id.gallery_back_button);
        ImageButton mTakePhotoButton = (ImageButton) findViewById(R.id.take_photo_button);
        GridView mPhotoGrid = (GridView) findViewById(R.id.photo_grid_view);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mTakePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });

        mPhotoAdapter = new PhotoAdapter();
        mPhotoGrid.setAdapter(mPhotoAdapter);
        // Runs after the adapter is set, because loadPhotos() notifies it.
        loadPhotos();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPhotoFile != null) {
            outState.putString(STATE_PHOTO_PATH, mPhotoFile.getPath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_REQUEST) {
            // The camera writes to mPhotoFile from takePicture; nothing there means no photo.
            if (resultCode == RESULT_OK && mPhotoFile != null && mPhotoFile.length() > 0) {
                // The URL is stored in "<task_id>_photos" when the upload answers.
                ApiSingleton.getInstance().uploadTaskFile(mPhotoFile, mTaskId);

                SharedPreferences prefs = Copia_Drive_Android.getAppContext()
                        .getSharedPreferences(mTaskId, Context.MODE_PRIVATE);
                // Counted as soon as the upload starts, not when it answers. A failed upload is
                // still counted.
                prefs.edit().putInt("num_pics_taken", prefs.getInt("num_pics_taken", 0) + 1).apply();
                loadPhotos();
            } else if (mPhotoFile != null) {
                // A cancelled capture can leave an empty or partial file. Deleting it keeps it out
                // of the grid.
                mPhotoFile.delete();
            }
            // Cleared on every camera result, so a later result can't reuse an old path.
            mPhotoFile = null;
        }
    }

    private void takePicture() {
        // mkdirs() returns false when the folder already exists, so the existence check must come
        // first.
        if (!mPhotoDir.exists() && !mPhotoDir.mkdirs()) {
            Log.e(TAG, "Can't create the photo folder " + mPhotoDir);
            return;
        }
        // Millisecond timestamps of equal length sort as text in time order, which is what makes
        // loadPhotos() list oldest first.
        mPhotoFile = new File(mPhotoDir, "photo_" + System.currentTimeMillis() + ".jpg");

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    /**
     * Lists the task's photos, oldest first, and redraws the grid.
     */
    private void loadPhotos() {
        // Cleared first so that a repeated call never lists a photo twice.
        mPhotos.clear();
        // Null until the first photo creates the folder, or when the folder can't be read.
        File[] files = mPhotoDir.listFiles();
        if (files != null) {
            // File compares by path; all files share one folder, so this sorts them by name.
            Arrays.sort(files);
            for (File file : files) {
                // Skips empty files, such as a capture that is still being written.
                if (file.length() > 0) {
                    mPhotos.add(file);
                }
            }
        }
        mPhotoAdapter.notifyDataSetChanged();
    }

    /**
     * One square thumbnail per photo.
     */
    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public Object getItem(int position) {
            return mPhotos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The grid's column width.
            int size = (int) (100 * getResources().getDisplayMetrics().density);
            ImageView thumbnail = (ImageView) convertView;
            // Reuses the recycled view; a new view is built only when there is none.
            if (thumbnail == null) {
                thumbnail = new ImageView(TaskPhotoGalleryFragment.this);
                thumbnail.setLayoutParams(new AbsListView.LayoutParams(size, size));
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbnail.setBackgroundResource(R.color.white_three);
            }
            // A null bitmap leaves only the white_three background showing.
            thumbnail.setImageBitmap(decodeThumbnail(mPhotos.get(position), size));
            return thumbnail;
        }

        /**
         * Camera photos are large, so they are downsampled to about the thumbnail's size; null if
         * the file can't be read.
         */
        private Bitmap decodeThumbnail(File photo, int size) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            try {
                // First pass reads only the dimensions and allocates no pixels.
                options.inJustDecodeBounds = true;
                try (InputStream in = new FileInputStream(photo)) {
                    BitmapFactory.decodeStream(in, null, options);
                }
                // Example: a 3000×4000 photo with size 200 gives 3000 / 200 = 15. The decoder
                // rounds that down to 8, so the bitmap is 375×500. An unreadable file reports -1
                // sizes and gets 1.
                options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
                options.inJustDecodeBounds = false;
                try (InputStream in = new FileInputStream(photo)) {
                    // Returns null when the file is not a decodable image.
                    return BitmapFactory.decodeStream(in, null, options);
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to load " + photo + ". Error: ", e);
                return null;
            }
        }
    }
}
