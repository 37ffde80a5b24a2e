/*
 * Shows a fixed screen saying the driver's background check was rejected, built entirely from its
 * layout.
 */
package com.norridex.drive.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norridex.drive.R;

public class BackgroundCheckFailedFragment extends Fragment{

    public BackgroundCheckFailedFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View verificationCompleteView = inflater.inflate(
                R.layout.fragment_background_check_failed, container, false);

        // The warning image and both texts are looked up but not changed, so what they show comes
        // from the layout.
        ImageView warningTriangleImage = (ImageView) verificationCompleteView.findViewById(R.id.error_triangle_image);
        TextView aTaskCompleteTitle = (TextView) verificationCompleteView.findViewById(R.id.background_check_rejected_title);
        TextView aTaskCompleteContent = (TextView) verificationCompleteView.findViewById(R.id.background_check_rejected_content);

        return verificationCompleteView;
    }

}
