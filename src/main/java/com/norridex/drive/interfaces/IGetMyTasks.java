/*
 * Supplies a single flat list of TaskCard objects, unlike the nested available-tasks list.
 */
package com.norridex.drive.interfaces;

import com.norridex.drive.api.TaskCard;

import java.util.ArrayList;

public interface IGetMyTasks {
    ArrayList<TaskCard> getMyTasksCardList();
}
