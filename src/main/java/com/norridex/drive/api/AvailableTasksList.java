/*
 * Holds a list of tasks given to the constructor and returns that same reference from its getter.
 */
package com.norridex.drive.api;

import java.util.List;

public class AvailableTasksList {
    private final List<Task> mTaskList;
    public AvailableTasksList(List<Task> taskList){
        mTaskList = taskList;
    }

    public List<Task> getTaskList() {
        return mTaskList;
    }
}
