package com.norridex.drive.utils.qr_camera_utils;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a camera and passes its preview frames to a detector. Frames are detected on a worker
 * thread, one at a time; frames arriving while one is being detected are dropped.
 */
public class CameraSource {
    private static final String TAG = "CameraSource";

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final Context mContext;
    private final Detector<?> mDetector;
    private final Object mLock = new Object();
    /**
     * Set while a frame is queued or being detected. The worker clears it without taking mLock, so
     * it is atomic.
     */
    private final AtomicBoolean mDetecting = new AtomicBoolean(false);

    private int mFacing = CAMERA_FACING_BACK;
    /**
     * Used when the builder sets nothing: 1024x768 at 30 fps.
     */
    private int mRequestedWidth = 1024;
    private int mRequestedHeight = 768;
    private float mRequestedFps = 30.0f;
    private String mFocusMode;
    private String mFlashMode;

    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private ExecutorService mDetectorThread;

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    /**
     * Builds a {@link CameraSource}. Focus and flash modes are applied only where the camera
     * supports them; null leaves the camera's default.
     */
    public static class Builder {
        /**
         * Setters write straight into this one instance, so build() returns the same object each
         * time and later setter calls still change it.
         */
        private final CameraSource mCameraSource;

        public Builder(Context context, Detector<?> detector) {
            mCameraSource = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedWidth = width;
            mCameraSource.mRequestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            mCameraSource.mFocusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            mCameraSource.mFlashMode = mode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    /**
     * Opens the camera, shows its preview on the holder's surface and starts passing frames to
     * the detector. Does nothing if already started.
     *
     * @throws IOException if there is no camera with the requested facing or it cannot be opened
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        // All camera state is read and changed under mLock, which detectFrame also takes for each
        // preview frame.
        synchronized (mLock) {
            if (mCamera != null) {
                return this;
            }
            int cameraId = findCameraId(mFacing);
            if (cameraId < 0) {
                throw new IOException("No camera with facing " + mFacing);
            }
            Camera camera;
            // Camera.open throws a RuntimeException when the camera is busy or unavailable. It is
            // rethrown as IOException.
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                throw new IOException("Cannot open camera " + cameraId, e);
            }
            try {
                Camera.Parameters parameters = camera.getParameters();
                // If no preview sizes are listed, the camera's current size is read back so
                // detectFrame still knows the frame dimensions.
                mPreviewSize = closestSize(parameters.getSupportedPreviewSizes());
                if (mPreviewSize != null) {
                    parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                } else {
                    mPreviewSize = parameters.getPreviewSize();
                }
                int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
                if (fpsRange != null) {
                    parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                            fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                }
                // Must match the format given to each Frame in detectFrame. Change both together.
                parameters.setPreviewFormat(ImageFormat.NV21);
                if (isSupported(parameters.getSupportedFocusModes(), mFocusMode)) {
                    parameters.setFocusMode(mFocusMode);
                }
                if (isSupported(parameters.getSupportedFlashModes(), mFlashMode)) {
                    parameters.setFlashMode(mFlashMode);
                }
                // Unsupported focus and flash modes were skipped above, so setParameters is never
                // asked for them.
                camera.setParameters(parameters);
                camera.setDisplayOrientation(displayOrientation(cameraId));
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        detectFrame(data);
                    }
                });
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                camera.release();
                throw e;
            }
            // Both are set while mLock is still held, so detectFrame never sees an open camera
            // without a worker.
            mCamera = camera;
            mDetectorThread = Executors.newSingleThreadExecutor();
            Log.d(TAG, "start: camera " + cameraId + " preview " + mPreviewSize.width + "x" + mPreviewSize.height);
            return this;
        }
    }

    /**
     * Stops the preview and closes the camera; it can be started again.
     */
    public void stop() {
        // shutdown does not interrupt, so a frame already handed to the worker still finishes and
        // clears mDetecting.
        synchronized (mLock) {
            if (mDetectorThread != null) {
                mDetectorThread.shutdown();
                mDetectorThread = null;
            }
            if (mCamera != null) {
                // Removing the callback first keeps further frames from reaching detectFrame while
                // the preview stops.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector and its processor.
     */
    public void release() {
        // stop runs first, so no new frame is handed to the detector after it is released.
        stop();
        mDetector.release();
    }

    /**
     * Sets the flash mode, now if the camera is open and supports it, and on later starts.
     *
     * @return whether the open camera took the mode
     */
    public boolean setFlashMode(String mode) {
        synchronized (mLock) {
            // The mode is kept even when the camera is closed or rejects it. The next start
            // applies it if that camera supports it.
            mFlashMode = mode;
            if (mCamera == null) {
                return false;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            if (!isSupported(parameters.getSupportedFlashModes(), mode)) {
                return false;
            }
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
            return true;
        }
    }

    /**
     * Hands one NV21 preview frame to the detector on the worker thread, unless it is busy.
     */
    private void detectFrame(byte[] data) {
        synchronized (mLock) {
            // Drops the frame when stopped, when the buffer is smaller than one luma plane, or
            // while another frame is in detection. For example, 1024x768 needs at least 786432
            // bytes, while a full NV21 frame is 1179648. compareAndSet comes last, so the busy
            // flag is set only for a frame that is queued.
            if (mDetectorThread == null || data == null
                    || data.length < mPreviewSize.width * mPreviewSize.height
                    || !mDetecting.compareAndSet(false, true)) {
                return;
            }
            final Frame frame = new Frame.Builder()
                    .setImageData(data, mPreviewSize.width, mPreviewSize.height, ImageFormat.NV21)
                    .build();
            mDetectorThread.execute(new Runnable() {
                @Override
                public void run() {
                    // Cleared in finally, so a detection that throws does not block every later
                    // frame.
                    try {
                        mDetector.receiveFrame(frame);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "detectFrame: detection failed", e);
                    } finally {
                        mDetecting.set(false);
                    }
                }
            });
        }
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the lowest id with that facing, or -1 if there is none.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The supported size nearest the requested one, or null if none is listed.
     */
    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Distance is the width difference plus the height difference. For a 1024x768
                // request, 1280x720 scores 256+48=304 and 960x720 scores 64+48=112, so 960x720
                // wins. On a tie the first listed size is kept.
                int diff = Math.abs(size.width - mRequestedWidth) + Math.abs(size.height - mRequestedHeight);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /**
     * The supported frame rate range (in thousandths of a frame a second) nearest the requested
     * rate, or null if none is listed.
     */
    private int[] closestFpsRange(List<int[]> ranges) {
        // 30 fps becomes 30000. Range [15000,30000] scores 15000 and [30000,30000] scores 0, so
        // the fixed range wins.
        int requested = (int) (mRequestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                int diff = Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff) {
                    best = range;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    private static boolean isSupported(List<String> modes, String mode) {
        // A null mode means none was set, so the camera's default stays.
        return mode != null && modes != null && modes.contains(mode);
    }

    /**
     * The clockwise turn that shows the camera's image upright on the current display.
     */
    private int displayOrientation(int cameraId) {
        DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        int degrees = 0;
        switch (displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front image is mirrored, so the turn is reversed. Orientation 270 with the
            // display at 90 gives (270+90)%360=0, which becomes 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: orientation 90 gives 90 with the display at 0, and 0 with the display at
        // 90.
        return (info.orientation - degrees + 360) % 360;
    }
}
