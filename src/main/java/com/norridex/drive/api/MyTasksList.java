/*
 * Wraps a task list passed in, and the public final field and the getter both return that same
 * reference.
 */
package com.norridex.drive.api;

import java.util.List;

public class MyTasksList {

    public final List<Task> mTaskList;

    public MyTasksList(List<Task> taskList) {
        mTaskList = taskList;
    }

    public List<Task> getTaskList() {
        return mTaskList;
    }
}
