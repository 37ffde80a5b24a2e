/*
 * Shows the disclosure list inside DisclosureActivity, marking the terms entry as accepted and
 * setting the floating action button from the activity's terms flag. Tapping the terms entry
 * pushes DisclosureTextFragment onto the back stack and records "terms" as the clicked button so
 * that fragment picks its title and flag. The activity back button restarts RegisterActivity at
 * fragment number 4 and finishes this activity.
 */
package com.norridex.drive.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norridex.drive.R;
import com.norridex.drive.ui.activities.DisclosureActivity;
import com.norridex.drive.ui.activities.RegisterActivity;
import com.norridex.drive.utils.Constants;

/**
 * Fragment that lists the disclosures the driver has to accept.
 *
 */

public class DisclosureListFragment extends Fragment {


    /**
     * Set just before swapFragments, which shows it.
     */
    private Fragment mFragment;

    public DisclosureListFragment() {
        //Required Empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        //inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_disclosure_list, container, false);
        ImageView termsButton = (ImageView) rootView.findViewById(R.id.terms_iv);
        ImageView termsFilePic = (ImageView) rootView.findViewById(R.id.terms_file_pic);
        // Read each time the view is created, so returning from the text fragment picks up a newly
        // changed flag.
        Boolean termsAgreed = ((DisclosureActivity) getActivity()).getTermsAgreed();

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() is asynchronous, so setting the clicked button right after the swap
                // still happens before the text fragment's onCreateView reads it.
                mFragment = new DisclosureTextFragment();
                swapFragments();

                ((DisclosureActivity) getActivity()).setWhichButtonWasClicked("terms");
            }
        });

        if (termsAgreed) {
            termsFilePic.setImageResource(R.drawable.ic_checkmark_icon);
        }

        FloatingActionButton floatingActionButton = ((DisclosureActivity) getActivity()).getFab();
        if (floatingActionButton != null) {
            // The button is shown in both branches; only its enabled state and alpha differ.
            if (termsAgreed) {
                floatingActionButton.show();
                ((DisclosureActivity) getActivity()).enableFab();
            } else {
                ((DisclosureActivity) getActivity()).disableFab();
                floatingActionButton.show();
                floatingActionButton.setAlpha(Constants.FAB_DISABLED);
            }
        }

        ((DisclosureActivity) getActivity()).getmBackButton().setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decrements RegisterActivity's static counter before restarting it at fragment
                // number 4.
                RegisterActivity.mFabCount--;
                final int REGISTRATION_FRAGMENT = 4;
                Intent register = new Intent(getActivity(), RegisterActivity.class);
                register.putExtra("fragmentNumber", REGISTRATION_FRAGMENT);
                startActivity(register);
                getActivity().finish();
            }
        });

        //return the inflated view
        return rootView;
    }

    @Override
    public void onResume() {
        // The list uses back rather than close; the text fragment flips both in its own onResume.
        super.onResume();
        ((DisclosureActivity) getActivity()).getmCloseButton().setVisibility(View.GONE);
        ((DisclosureActivity) getActivity()).getmBackButton().setVisibility(View.VISIBLE);
    }

    /**
     * Added to the back stack so the text fragment's popBackStack returns to this list.
     */
    private void swapFragments() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.disclosure_content_frame, mFragment)
                .addToBackStack(null)
                .commit();
    }
}
