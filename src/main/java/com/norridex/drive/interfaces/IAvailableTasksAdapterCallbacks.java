package com.norridex.drive.interfaces;

/**
 * Lets the adapter report a card's position together with the position of a task in it.
 */
public interface IAvailableTasksAdapterCallbacks {
    void checkIfCardIsEmpty(int cardPosition, int taskPosition);
}
