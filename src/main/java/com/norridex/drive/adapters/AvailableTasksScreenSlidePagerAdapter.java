package com.norridex.drive.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.norridex.drive.api.TaskCard;
import com.norridex.drive.interfaces.IGetAvailableTasks;
import com.norridex.drive.ui.fragments.AvailableTasksPageFragment;

import java.util.ArrayList;

/**
 * Pages of the Available Tasks tab: one per date of the activity's available-task card list, in
 * the order of TaskActivity.getAvailableTaskCardListDates(); none when that list is null.
 */
public class AvailableTasksScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "AvailableTasksPagerAdap";

    /**
     * Taken once, so the page count stays the same for the pager's life; a new list comes with a
     * new AvailableTasksFragment.
     */
    private final ArrayList<ArrayList<TaskCard>> mTasksCardList;

    public AvailableTasksScreenSlidePagerAdapter(FragmentManager fm) {
        super(fm);
        mTasksCardList = findTasksCardList(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return AvailableTasksPageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return mTasksCardList != null ? mTasksCardList.size() : 0;
    }

    /**
     * The card list of the activity hosting the manager's fragments (the manager itself does not
     * tell its activity), or null.
     */
    private static ArrayList<ArrayList<TaskCard>> findTasksCardList(FragmentManager fm) {
        for (Fragment fragment : fm.getFragments()) {
            if (fragment != null && fragment.getActivity() instanceof IGetAvailableTasks) {
                return ((IGetAvailableTasks) fragment.getActivity()).getAvailableTasksCardList();
            }
        }
        Log.e(TAG, "findTasksCardList: no activity gives available tasks");
        return null;
    }
}
