/*
 * Supplies available task cards as a list of lists of TaskCard.
 */
package com.norridex.drive.interfaces;

import com.norridex.drive.api.TaskCard;

import java.util.ArrayList;

public interface IGetAvailableTasks {
    ArrayList<ArrayList<TaskCard>> getAvailableTasksCardList();
}
