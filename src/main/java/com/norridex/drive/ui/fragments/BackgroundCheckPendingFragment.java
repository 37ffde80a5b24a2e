/*
 * Shows the screen for a background check that is still pending, with an error image, a title and
 * a content text.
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

public class BackgroundCheckPendingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated with attachToRoot false, so the host attaches the returned view.
        // The three views looked up below are not changed before the view is returned.
        final View rootView = inflater.inflate(R.layout.fragment_background_check_pending, container, false);

        ImageView errorTriangleImage = (ImageView)rootView.findViewById(R.id.error_triangle_image);
        TextView checkStatusTitleTextView = (TextView) rootView.findViewById(R.id.background_check_pending_title);
        TextView checkStatusContentTextView = (TextView) rootView.findViewById(R.id.background_check_pending_content);

        return rootView;
    }
}
