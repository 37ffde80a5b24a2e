/*
 * Shows a fixed screen for a passed background check. Its floating button sends the driver on to
 * RegisterActivity.
 */
package com.norridex.drive.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.ui.activities.RegisterActivity;

public class BackgroundCheckPassedFragment extends Fragment{

    public BackgroundCheckPassedFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View verificationCompleteView = inflater.inflate(
                R.layout.fragment_background_check_passed, container, false);

        ImageView mPrimaryLogoIcon = (ImageView) verificationCompleteView.findViewById(R.id.medal_image);
        TextView aTaskCompleteTitle = (TextView) verificationCompleteView.findViewById(R.id.background_check_passed_title);
        TextView aTaskCompleteContent = (TextView) verificationCompleteView.findViewById(R.id.background_check_pending_content);
        FloatingActionButton mNextStepButton = (FloatingActionButton) verificationCompleteView.findViewById(R.id.background_check_passed_fab);

        // Each tap starts RegisterActivity again; this fragment keeps no state about earlier taps.
        mNextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The application context only names the target class. startActivity is called on
                // the fragment, so the launch goes through its host activity.
                Intent i = new Intent(Copia_Drive_Android.getAppContext(), RegisterActivity.class);
                // The extra "fragmentNumber" carries 10 to RegisterActivity, and what that number
                // selects is decided there.
                i.putExtra("fragmentNumber", 10);
                startActivity(i);
            }
        });

        return verificationCompleteView;
    }

}
