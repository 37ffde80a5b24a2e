/*
 * Stand-in for Google Play services' com.google.android.gms.vision.Frame (not served here): one
 * camera image, as the scanner's CameraSource hands it to a detector.
 */
package com.google.android.gms.vision;

import android.graphics.ImageFormat;

/**
 * One camera image in NV21 layout: a full-size luminance (Y) plane, then the chroma samples.
 */
public class Frame {
    private final byte[] mData;
    private final int mWidth;
    private final int mHeight;

    private Frame(byte[] data, int width, int height) {
        mData = data;
        mWidth = width;
        mHeight = height;
    }

    /**
     * The image bytes; the first width x height of them are the luminance, one byte a pixel.
     */
    public byte[] getGrayscaleImageData() {
        // byte[] here; the real method returns a ByteBuffer.
        return mData;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Builds a {@link Frame}.
     */
    public static class Builder {
        private byte[] mData;
        private int mWidth;
        private int mHeight;

        /**
         * @param format must be {@link ImageFormat#NV21}, the camera preview format
         * @throws IllegalArgumentException for another format or too few bytes for the size
         */
        public Builder setImageData(byte[] data, int width, int height, int format) {
            // Only NV21; Play services also takes NV16 and YV12.
            if (format != ImageFormat.NV21) {
                throw new IllegalArgumentException("Unsupported image format: " + format);
            }
            if (data == null || data.length < width * height) {
                throw new IllegalArgumentException("Image data too short for " + width + "x" + height);
            }
            mData = data;
            mWidth = width;
            mHeight = height;
            return this;
        }

        public Frame build() {
            if (mData == null) {
                throw new IllegalStateException("No image data");
            }
            return new Frame(mData, mWidth, mHeight);
        }
    }
}
