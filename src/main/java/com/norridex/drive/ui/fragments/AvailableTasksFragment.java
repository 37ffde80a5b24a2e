/*
 * Shows the available tasks that TaskActivity holds, as pager pages with one tab per date, or an
 * empty view when there are none. Tabs and pages are kept in step both ways: selecting a tab sets
 * the pager's page, and a change in the pager's scroll state selects the tab for the current page.
 * Pulling to refresh asks ApiSingleton for available tasks and shows a progress dialog. The same
 * refresh runs when the tab dates cannot be read.
 */
package com.norridex.drive.ui.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.norridex.drive.R;
import com.norridex.drive.adapters.AvailableTasksScreenSlidePagerAdapter;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.utils.DialogUtils;

import java.util.ArrayList;

public class AvailableTasksFragment extends Fragment{

    private static final String TAG = "AvailableTasksFragment";
    private ViewPager mTaskViewPager;
    private TabLayout mTabLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshContent();
        }
    };

    /**
     * Only selection is acted on; unselecting or reselecting a tab does nothing.
     */
    private final TabLayout.OnTabSelectedListener onTabClicked = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            mTaskViewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

    };

    private final ViewPager.OnPageChangeListener onPageSwiped = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
        }

        // Runs on each scroll-state change, for example when dragging starts and when the page
        // settles. It selects the matching tab only when that tab is not already selected, so a
        // page set by a tab tap causes no second selection.
        @Override
        public void onPageScrollStateChanged(int state) {
            // Keep the selected tab in sync with the swiped page
            int currentItem = mTaskViewPager.getCurrentItem();
            if (mTabLayout.getSelectedTabPosition() != currentItem) {
                TabLayout.Tab tab = mTabLayout.getTabAt(currentItem);
                if (tab != null) {
                    tab.select();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_available_tasks, container, false);
        ((TaskActivity) getActivity()).getInfoButton().setVisibility(View.GONE);

        PagerAdapter pagerAdapter = new AvailableTasksScreenSlidePagerAdapter(getChildFragmentManager(),
                ((TaskActivity) getActivity()).getAvailableTasksCardList());


        RelativeLayout mTasksView = (RelativeLayout) rootView.findViewById(R.id.availableTaskRecyclerViewContainer);
        RelativeLayout mNoTasksView = (RelativeLayout) rootView.findViewById(R.id.noTasksView);


        // A count of zero or less shows only the no-tasks view; any other count shows only the
        // task container.
        int pagerAdapterCount = pagerAdapter.getCount();
        if (pagerAdapterCount <= 0) {
            mTasksView.setVisibility(View.GONE);
            mNoTasksView.setVisibility(View.VISIBLE);
        } else {
            mTasksView.setVisibility(View.VISIBLE);
            mNoTasksView.setVisibility(View.GONE);
        }
        mTabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        mTaskViewPager = (ViewPager) rootView.findViewById(R.id.taskViewPager);
        /** Swipe refresh layout **/
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Tabs are added before the tab listener is attached, so selecting the first tab here does
        // not call onTabSelected while the pager has no adapter yet.
        generateTabs();
        mTaskViewPager.addOnPageChangeListener(onPageSwiped);
        mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        mTabLayout.addOnTabSelectedListener(onTabClicked);


        mTaskViewPager.setAdapter(pagerAdapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        DialogUtils.responseDone();
    }


    private void refreshContent() {
            Log.e(TAG, "refreshContent: called");
        ApiSingleton.getInstance().getAvailableTasks();
            startLoading(null);
            // The swipe spinner is cleared at once, so the progress dialog from startLoading is
            // the busy indicator shown.
            mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Pops a progress dialog to show the app is working
     * @param message optional job summary to display while job is working
     */
    private void startLoading(String message) {
        String dialogMessage;

        if (message != null) {
            dialogMessage = message;
        } else {
            dialogMessage = "Working...";
        }

        DialogUtils.showWaitProgressDialog(getActivity(), dialogMessage, true);
    }

    private void generateTabs() {
        Log.d(TAG, "generateTabs: started");
        try {

            ArrayList<String> mCardListDates = TaskActivity.getAvailableTaskCardListDates();
            int listLength = mCardListDates.size();
            for (int i = 0; i < listLength; i++) {
                // Only the first date's tab is added as selected; a list with no dates adds no
                // tabs.
                boolean select = (i == 0);
                TabLayout.Tab newTab = mTabLayout.newTab().setText(mCardListDates.get(i));
                mTabLayout.addTab(newTab,select);
            }
        } catch (NullPointerException npe) {
            Log.e(TAG, "generateTabs: "+ npe );
            refreshContent();
        }
    }
}
