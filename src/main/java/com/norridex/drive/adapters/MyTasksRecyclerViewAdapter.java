/*
 * Shows one card per TaskCard, each with a label and a nested ListView whose rows come from
 * MyTasksAdapter. Binding a card may append a status-99 drop-off placeholder to that card's own
 * task list, then sets a fresh row adapter and has Utility.calculateListViewHeight work from the
 * card's rows.
 */
package com.norridex.drive.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norridex.drive.R;
import com.norridex.drive.api.Task;
import com.norridex.drive.api.TaskCard;
import com.norridex.drive.utils.Utility;

import java.util.ArrayList;
import java.util.List;


public class MyTasksRecyclerViewAdapter extends RecyclerView.Adapter<MyTasksRecyclerViewAdapter.TaskViewHolder> {

    private static final String TAG = "MyTasksRecyclerViewAdap";
    private final List<TaskCard> mTasksCardList;
    private final Context mContext;

    public MyTasksRecyclerViewAdapter(Context context, List<TaskCard> tasksCardList) {
        mTasksCardList = tasksCardList;
        mContext = context;
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_task_card, parent, false);
        return new TaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TaskViewHolder holder, int position) {

        TaskCard taskCard = mTasksCardList.get(position);

        ArrayList<Task> taskList = taskCard.getTasks();
        boolean hasDropoff = false;
        boolean tasksRemain = true;
        int size = taskList.size();
        // tasksRemain turns false only when the last task is type 1; e.g. [pickup, dropoff] gives
        // hasDropoff true and tasksRemain false, while [dropoff, pickup] keeps tasksRemain true.
        for(int i=0; i<size; ++i) {
            if(taskList.get(i).getType() == 1) {
                hasDropoff = true;
                if(i == (size - 1)) {
                    tasksRemain = false;
                }
            }

        }

        // Append a "drop-off pending" placeholder unless the card already ends with a drop-off
        if(!hasDropoff || (hasDropoff && tasksRemain)) {
            Task dropoffPending = new Task();
            dropoffPending.setType(1);
            dropoffPending.setStatus(99);
            // The placeholder goes into the card's own list, so on a later bind the list already
            // ends with this type-1 entry and no second placeholder is appended.
            taskList.add(dropoffPending);
        }

        holder.mCardLabel.setText(taskCard.getCardLabel());
        holder.mCardListView.setAdapter(new MyTasksAdapter(mContext, R.id.myTasksCardListView, taskList));
        // Called after setAdapter so the calculation sees this card's rows, placeholder included.
        Utility.calculateListViewHeight(holder.mCardListView);
    }

    @Override
    public int getItemCount() {
        // A null card list counts as zero cards.
        return (mTasksCardList != null ? mTasksCardList.size() : 0);
    }

    class TaskViewHolder extends RecyclerView.ViewHolder {

        private final TextView mCardLabel;
        private final ListView mCardListView;

        private TaskViewHolder(View view) {
            super(view);
            mCardLabel = (TextView) view.findViewById(R.id.tasksCardLabel);
            mCardListView = (ListView) view.findViewById(R.id.myTasksCardListView);
        }
    }
}
