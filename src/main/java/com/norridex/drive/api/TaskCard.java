/*
 * Pairs a card label, fixed at construction, with a list of tasks that can later be replaced as a
 * whole.
 */
package com.norridex.drive.api;

import java.util.ArrayList;

public class TaskCard {
    private String mCardLabel;
    private ArrayList<Task> mTasks;

    public TaskCard(String cardLabel, ArrayList<Task> tasks) {
        mCardLabel = cardLabel;
        mTasks = tasks;
    }

    public String getCardLabel() {
        return mCardLabel;
    }

    public ArrayList<Task> getTasks() {
        return mTasks;
    }

    /**
     * Swaps in the new reference without copying the list or changing the old one.
     */
    public void setTasks(ArrayList<Task> tasks) {
        mTasks = tasks;
    }
}
