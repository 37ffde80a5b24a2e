package com.norridex.drive.ui.fragments;

import com.norridex.drive.R;

/**
 * Registration step that takes a photo of the vehicle registration, crops it square, uploads it
 * and keeps a Base64 copy in preferences, which the review screen shows.
 */
public class TakeRegistrationPictureFragment extends TakeInsurancePictureFragment {

    public static final int ID = 2;

    public TakeRegistrationPictureFragment() {
        // Only the layout and the two strings differ from the other picture steps; all behaviour
        // comes from TakeInsurancePictureFragment.
        super(R.layout.fragment_take_registration_picture, "driverRegistrationPhoto", "registration");
    }
}
