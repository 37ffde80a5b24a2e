/*
 * Shows the host activity's task cards in a vertical list, or a separate empty page when there are
 * none. The host must implement IGetMyTasks, which onAttach checks. getMyTasks reads the list
 * through that interface and builds a fresh adapter on every onResume. Pull-to-refresh only asks
 * ApiSingleton to fetch assigned tasks and opens a progress dialog. The visible list changes only
 * when getMyTasks runs again, and onResume also dismisses the dialog.
 */
package com.norridex.drive.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.norridex.drive.R;
import com.norridex.drive.adapters.MyTasksRecyclerViewAdapter;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.TaskCard;
import com.norridex.drive.interfaces.IGetMyTasks;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.utils.DialogUtils;

import java.util.List;

public class MyTasksFragment extends Fragment {

    private static final String TAG = "MyTasksFragment";

    /**
     * Host activity cast in onAttach. It supplies the card list each time getMyTasks runs.
     */
    private IGetMyTasks iGetMyTasks;

    private RecyclerView mRecyclerView;
    private RelativeLayout mTasksView;
    private RelativeLayout mNoTasksView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_my_tasks, container, false);

        Activity thisActivity = getActivity();

        ((TaskActivity)getActivity()).getInfoButton().setVisibility(View.GONE);

        // The views are looked up and wired only when an activity is present; otherwise the view
        // fields stay null.
        if (thisActivity != null) {

            // RecyclerView
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.myTaskRecyclerView);
            // LinearLayoutManager lays the cards out as a single vertical list.
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(thisActivity);
            mRecyclerView.setLayoutManager(mLayoutManager);

            mTasksView = rootView.findViewById(R.id.myTasksView);
            mNoTasksView = rootView.findViewById(R.id.noTasksViewPage);

            mSwipeRefreshLayout = rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshContent();
                }
            });

            // Starts in the list state; getMyTasks switches between the list and the empty page.
            mTasksView.setVisibility(View.VISIBLE);
            mNoTasksView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Rethrows with the host's description in the message, so a host without the interface
        // fails at attach time rather than on first use.
        try {
            iGetMyTasks = (IGetMyTasks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IGetMyTasks");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e(TAG, "onResume: ");

        // Re-reading on every resume means a return from another screen shows whatever list the
        // host holds at that moment.
        getMyTasks();

        // Dismiss the progress dialog
        DialogUtils.responseDone();
    }

    /**
     * Fires the fetch without waiting for it. The swipe spinner is cleared straight away, not when
     * the request ends, so the progress dialog is the only loading indicator.
     */
    private void refreshContent() {
        Log.e(TAG, "refreshContent: called");
        // The returned value is ignored here; this call only starts the request.
        ApiSingleton.getInstance().getAssignedTasks();

        // Start the progress dialog
        startLoading(null);

        // Stop the swipe refresh circle
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * A null message falls back to "Working...". For example, refreshContent passes null and so
     * shows that text.
     */
    private void startLoading(String message) {

        String s;
        if (message != null) {
            s = message;
        } else {
            s = "Working...";
        }
        DialogUtils.showWaitProgressDialog(getActivity(), s, true);
    }

    /**
     * A null list and an empty list both show the empty page. The adapter is still created and set
     * in either case, replacing the previous one.
     */
    private void getMyTasks() {

        // Null only before onAttach has run. In that case nothing is shown or changed.
        if (iGetMyTasks != null) {
            List<TaskCard> mTasksCardList = iGetMyTasks.getMyTasksCardList();

            if (mTasksCardList == null || mTasksCardList.size() <= 0) {
                mTasksView.setVisibility(View.GONE);
                mNoTasksView.setVisibility(View.VISIBLE);
            } else {
                mTasksView.setVisibility(View.VISIBLE);
                mNoTasksView.setVisibility(View.GONE);
            }

            MyTasksRecyclerViewAdapter mMyTaskRecyclerViewAdapter = new MyTasksRecyclerViewAdapter(getContext(), mTasksCardList);
            mRecyclerView.setAdapter(mMyTaskRecyclerViewAdapter);
        }
    }
}
