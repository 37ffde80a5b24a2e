package com.norridex.drive.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norridex.drive.R;
import com.norridex.drive.adapters.AvailableTasksRecyclerViewAdapter;
import com.norridex.drive.api.TaskCard;
import com.norridex.drive.interfaces.IGetAvailableTasks;

import java.util.ArrayList;

/**
 * One page of the Available Tasks pager: the city cards of one date, from the hosting activity's
 * available-task card list.
 */
public class AvailableTasksPageFragment extends Fragment {

    private static final String ARG_PAGE_NUMBER = "pageNumber";

    /**
     * The page number goes in the arguments so it survives when the system re-creates the fragment
     * through its no-argument constructor.
     */
    public static AvailableTasksPageFragment newInstance(int pageNumber) {
        AvailableTasksPageFragment fragment = new AvailableTasksPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_PAGE_NUMBER, pageNumber);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_available_tasks_page, container, false);

        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.availableTasksPageRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        int pageNumber = getArguments().getInt(ARG_PAGE_NUMBER);
        // The hosting activity must implement IGetAvailableTasks, or this cast throws
        // ClassCastException.
        ArrayList<ArrayList<TaskCard>> cardList = ((IGetAvailableTasks) getActivity()).getAvailableTasksCardList();
        // The adapter reads this page of the list, so a list without it leaves the page empty.
        // The activity, not the application, is passed: the task rows show dialogs with it.
        if (cardList != null && pageNumber < cardList.size()) {
            mRecyclerView.setAdapter(new AvailableTasksRecyclerViewAdapter(getActivity(), cardList, pageNumber));
        }
        return rootView;
    }
}
