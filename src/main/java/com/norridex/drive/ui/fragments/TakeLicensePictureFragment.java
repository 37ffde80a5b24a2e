package com.norridex.drive.ui.fragments;

import com.norridex.drive.R;

/**
 * Registration step that takes a photo of the driver's licence, crops it square, uploads it and
 * keeps a Base64 copy in preferences, which the review screen shows.
 */
public class TakeLicensePictureFragment extends TakeInsurancePictureFragment {

    public static final int ID = 1;

    public TakeLicensePictureFragment() {
        // Only the layout and the two strings differ from the other picture steps; all behaviour
        // comes from TakeInsurancePictureFragment.
        super(R.layout.fragment_take_license_picture, "driverLicensePhoto", "license");
    }
}
