/*
 * Inflates the notification preferences layout, hides the hosting TaskActivity's info button and
 * looks up the pause notifications switch from the inflated view.
 */
package com.norridex.drive.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.norridex.drive.R;
import com.norridex.drive.ui.activities.TaskActivity;

public class SettingsPreferencesFragment extends Fragment {
    private static final String TAG = "SettingsPreferencesFrag";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The activity is cast to TaskActivity, so this fragment must be hosted by one.
        View view = inflater.inflate(R.layout.fragment_settings_preferences, container, false);

        ((TaskActivity) getActivity()).getInfoButton().setVisibility(View.GONE);
        Switch pause = (Switch) view.findViewById(R.id.pauseNotificationsSwitch);

        return view;

    }

}
