/*
 * Shows the task cards of one page in a RecyclerView, each card being a coloured label above a
 * ListView of its tasks. PAGE_NUMBER picks this page's card list out of the shared list of pages.
 * Every bind builds an AvailableTasksAdapter for its card, together with a callback that removes a
 * task and, once a card is empty, removes the card itself with the matching change notifications.
 */
package com.norridex.drive.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norridex.drive.R;
import com.norridex.drive.api.Task;
import com.norridex.drive.api.TaskCard;
import com.norridex.drive.interfaces.IAvailableTasksAdapterCallbacks;
import com.norridex.drive.utils.Utility;

import java.util.ArrayList;

public class AvailableTasksRecyclerViewAdapter extends RecyclerView.Adapter<AvailableTasksRecyclerViewAdapter.TaskViewHolder>
{
    private static final String TAG = "AvailableTasksRecyclerV";
    private final ArrayList<ArrayList<TaskCard>> mTasksCardList;
    private static final int[] mTextResources = new int[]{R.color.colorPrimaryMedium, R.color.orange, R.color.pink, R.color.blue, R.color.purple};
    private final Context mContext;
    private final int PAGE_NUMBER;


    public AvailableTasksRecyclerViewAdapter(Context context, ArrayList<ArrayList<TaskCard>> tasksCardList, int pageNumber)
    {
        this.mTasksCardList = tasksCardList;
        this.mContext = context;
        this.PAGE_NUMBER = pageNumber;
    }


    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The view is inflated with no parent, so the layout parameters on the card layout's root
        // are not applied through the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.available_task_card, null);
        return new TaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TaskViewHolder holder, int position)
    {
        ArrayList<TaskCard> taskCardArray = mTasksCardList.get(PAGE_NUMBER);
        TaskCard taskCard = taskCardArray.get(position);
        holder.mCardLabel.setText(taskCard.getCardLabel());

        // This is the same modulo as AvailableTasksAdapter's cardColor, which receives this
        // position as its card index, so the label colour matches the rows' background. For
        // example, position 6 gives 6 % 5 = 1, orange.
        int cardColor = position % mTextResources.length;

        holder.mCardLabel.setTextColor(ContextCompat.getColor(mContext, mTextResources[cardColor]));
        IAvailableTasksAdapterCallbacks iAvailableTasksAdapterCallbacks = new IAvailableTasksAdapterCallbacks()
        {
            @Override
            public void checkIfCardIsEmpty(int cardPosition, int taskPosition)
            {
                Log.e(TAG, "checkIfCardIsEmpty:  ran");
                // Both indexes address the live lists, so taskPosition must lie within the card's
                // tasks and cardPosition within the page, or remove throws.
                ArrayList<TaskCard> taskCardList = mTasksCardList.get(PAGE_NUMBER);
                TaskCard taskCard = taskCardList.get(cardPosition);
                ArrayList<Task> taskList = taskCard.getTasks();
                for (int i = 0; i < taskList.size(); i++)
                {
                    Log.e(TAG, "checkIfCardIsEmpty: " + taskList.get(i));
                }
                taskList.remove(taskPosition);
                // When the last task goes, the card leaves the page list and the RecyclerView is
                // told of both the removal and the shifted range after it.
                if (taskList.size() <= 0)
                {
                    taskCardList.remove(cardPosition);
                    notifyItemRemoved(cardPosition);
                    notifyItemRangeChanged(cardPosition, taskCardList.size());
                }
            }

        };

        // A new row adapter is created on each bind and handed the card's task list, with this
        // position as its colour index.
        AvailableTasksAdapter mAvailableTasksAdapter = new AvailableTasksAdapter(mContext, taskCard.getTasks(), position, iAvailableTasksAdapterCallbacks);

        holder.mCardListView.setAdapter(mAvailableTasksAdapter);
        // Runs after setAdapter so it works with the rows just supplied.
        Utility.calculateListViewHeight(holder.mCardListView);
    }

    @Override
    public int getItemCount()
    {
        // A null page list counts as empty, but the page index itself must exist in the outer
        // list.
        if (mTasksCardList.get(PAGE_NUMBER) != null && mTasksCardList.get(PAGE_NUMBER).size() > 0)
        {
            return mTasksCardList.get(PAGE_NUMBER).size();
        } else
        {
            return 0;
        }
    }

    /**
     * Holds a card's title and inner task list view, looked up once when each holder is created.
     */
    class TaskViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView mCardLabel;
        private final ListView mCardListView;

        private TaskViewHolder(View view)
        {
            super(view);
            mCardLabel = (TextView) view.findViewById(R.id.cardTitle);
            mCardListView = (ListView) view.findViewById(R.id.availableTasksCardListView);
        }
    }
}
