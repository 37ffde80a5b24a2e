/*
 * Shows one disclosure in a WebView with an agree checkbox, choosing the title and the stored
 * agreement flag by the key DisclosureActivity recorded: "state", "auth" or "terms". Ticking or
 * unticking the box writes that flag back to the activity and recolours the continue button.
 * Continue, which acts only while the box is ticked, and the close button both pop back to the
 * list, which rereads the flags when its view is rebuilt. The activity's floating action button is
 * hidden while this fragment is shown.
 */
package com.norridex.drive.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norridex.drive.R;
import com.norridex.drive.ui.activities.DisclosureActivity;

/**
 * Displays the legal agreement in a webview
 */

public class DisclosureTextFragment extends Fragment {

    private static final String TAG = DisclosureTextFragment.class.getSimpleName();
    private CheckBox agreedBox;
    private Button continueButton;
    /**
     * Stays false for a key outside the three known ones.
     */
    private boolean agreed;
    private boolean isContEnabled = false;
    /**
     * Key set by the list fragment before this one is shown; selects the title and which flag is
     * read and written.
     */
    private String whichButtonLaunchedFragment = null;

    public DisclosureTextFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        //inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_disclosure_text, container, false);
        whichButtonLaunchedFragment = ((DisclosureActivity) getActivity()).getWhichButtonWasClicked();
        Log.e(TAG, "onCreateView: whichButtonLaunchedFragment: " + whichButtonLaunchedFragment);

        //used to get a reference to this textview in this fragment so it can be manipulated.
        TextView toolbar = (TextView) v.findViewById(R.id.toolbar_title);
        switch (whichButtonLaunchedFragment) {
            case "state":
                toolbar.setText(getString(R.string.california_state_disclosure_title));
                agreed = ((DisclosureActivity) getActivity()).getStateAgreed();
                break;
            case "auth":
                toolbar.setText(getString(R.string.auth_title));
                agreed = ((DisclosureActivity) getActivity()).getAuthAgreed();
                break;
            case "terms":
                toolbar.setText(getString(R.string.terms_title));
                agreed = ((DisclosureActivity) getActivity()).getTermsAgreed();
                break;
            // Unknown keys get the default title and leave agreed false.
            default:
                toolbar.setText(getString(R.string.default_disclosure_header));
                break;
        }

        //used to get a reference to this webview in this fragment so it can be manipulated.
        WebView contentText = (WebView) v.findViewById(R.id.webview);
        agreedBox = (CheckBox) v.findViewById(R.id.checkBox);
        continueButton = (Button) v.findViewById(R.id.looks_good_button);
        //load the terms page into the webview
        contentText.loadUrl("https://company.example/drive-terms.html");

        // The box is ticked before its listener is attached, so restoring a stored agreement does
        // not write it back to the activity.
        if (agreed) {
            agreedBox.setChecked(true);
            enableContinueButton();
            isContEnabled = true;
        }

        // Repeats the colour choice for both states, so an unticked box starts grey and
        // isContEnabled stays false.
        if (agreedBox.isChecked()) {
            enableContinueButton();
        } else {
            disableContinueButton();
        }

        agreedBox.setOnCheckedChangeListener(agreedCheckedChangeListener);

        // Closing pops back without changing flags; each tick change has already been written to
        // the activity.
        ImageButton closeButton = ((DisclosureActivity) getActivity()).getmCloseButton();
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        swapFragments();
                    }
                });
        FloatingActionButton floatingActionButton = ((DisclosureActivity) getActivity()).getFab();
        if (floatingActionButton != null) {
            // Hidden here; the list fragment shows it again when its view is rebuilt.
            floatingActionButton.hide();
        }
        continueButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button is never disabled, only recoloured, so this flag is what
                        // blocks continuing without agreement.
                        if (isContEnabled) {
                            swapFragments();
                        }
                    }
                });

        //return the inflated view
        return v;
    }

    @Override
    public void onResume() {
        // Swaps the activity's buttons: close is shown and back hidden, the reverse of the list
        // fragment.
        super.onResume();
        ((DisclosureActivity) getActivity()).getmCloseButton().setVisibility(View.VISIBLE);
        ((DisclosureActivity) getActivity()).getmBackButton().setVisibility(View.GONE);
    }

    /**
     * Maps the key to 0, 1 or 2 and sets the matching activity flag to the box's state; an unknown
     * key leaves index −1, so no flag changes but the continue button still follows the box.
     */
    private CompoundButton.OnCheckedChangeListener agreedCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (agreedBox.isChecked()) {
                int index = -1;
                switch (whichButtonLaunchedFragment) {
                    case "state":
                        index = 0;
                        break;
                    case "auth":
                        index = 1;
                        break;
                    case "terms":
                        index = 2;
                        break;
                }
                switch (index) {
                    case 0:
                        ((DisclosureActivity) getActivity()).setStateAgreed(true);
                        break;
                    case 1:
                        ((DisclosureActivity) getActivity()).setAuthAgreed(true);
                        break;
                    case 2:
                        ((DisclosureActivity) getActivity()).setTermsAgreed(true);
                        break;
                }
                enableContinueButton();
                isContEnabled = true;
            } else {
                disableContinueButton();
                int index = -1;
                switch (whichButtonLaunchedFragment) {
                    case "state":
                        index = 0;
                        break;
                    case "auth":
                        index = 1;
                        break;
                    case "terms":
                        index = 2;
                        break;
                }
                switch (index) {
                    case 0:
                        ((DisclosureActivity) getActivity()).setStateAgreed(false);
                        break;
                    case 1:
                        ((DisclosureActivity) getActivity()).setAuthAgreed(false);
                        break;
                    case 2:
                        ((DisclosureActivity) getActivity()).setTermsAgreed(false);
                        break;
                }
                isContEnabled = false;
            }
        }
    };

    /**
     * Changes only the colour; whether continue acts is decided by isContEnabled.
     */
    private void enableContinueButton() {
        continueButton.setBackgroundColor(Color.parseColor("#00a179"));
    }

    /**
     * Changes only the colour; isContEnabled is cleared separately by the listener.
     */
    private void disableContinueButton() {
        continueButton.setBackgroundColor(Color.parseColor("#dbdbdb"));
    }

    private void swapFragments() {
        // Pops back to the list fragment that pushed this one. Its view is made again, so it
        // rereads the agreed flags, which updates the checkmark and the FAB state.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack();
    }
}
