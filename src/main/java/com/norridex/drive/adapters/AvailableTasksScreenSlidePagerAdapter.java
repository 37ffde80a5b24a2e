package com.norridex.drive.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.norridex.drive.api.TaskCard;
import com.norridex.drive.ui.fragments.AvailableTasksPageFragment;

import java.util.ArrayList;

/**
 * Pages of the Available Tasks tab: one per date of the available-task card list it is given, in
 * the order of TaskActivity.getAvailableTaskCardListDates(); none when that list is null.
 */
public class AvailableTasksScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Taken once, so the page count stays the same for the pager's life; a new list comes with a
     * new AvailableTasksFragment.
     */
    private final ArrayList<ArrayList<TaskCard>> mTasksCardList;

    /**
     * The list is kept as given, not copied, so changing it later changes getCount without any
     * notifyDataSetChanged call.
     */
    public AvailableTasksScreenSlidePagerAdapter(FragmentManager fm, ArrayList<ArrayList<TaskCard>> tasksCardList) {
        super(fm);
        mTasksCardList = tasksCardList;
    }

    @Override
    public Fragment getItem(int position) {
        // The page gets only its index, while the list here sets only the count, so a page has to
        // find its cards by that index.
        return AvailableTasksPageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return mTasksCardList != null ? mTasksCardList.size() : 0;
    }
}
