package com.norridex.drive.api;

/**
 * Wraps the task a driver accepts; only the inner Task is sent.
 */
public class TaskToAccept {
    /**
     * Final, so the task cannot be swapped after construction; nothing stops it from being null.
     */
    private final Task mTask;

    public TaskToAccept(Task task) {
        mTask = task;
    }

    public Task getTask() {
        return mTask;
    }
}
