package com.norridex.drive.interfaces;

/**
 * Lets the adapter report a card's item count together with its header view type.
 */
public interface IAvailableTasksAdapterCallbacks {
    void checkIfCardIsEmpty(int cardItemCount, int headerViewType);
}
