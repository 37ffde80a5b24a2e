package com.norridex.drive;

import com.norridex.drive.utils.GlobalBus;
import com.norridex.drive.utils.OttoUtils.ResponseEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the texts of the bus's internal messages while registered. Otto sees only the
 * {@code @Subscribe} methods of the registered object's own class, so helpers hold one of these
 * rather than extend it.
 */
public final class BusMessages {
    /**
     * Texts in arrival order, with duplicates kept. The list is never cleared, so earlier messages
     * remain in it.
     */
    public final List<String> mList = new ArrayList<>();

    public BusMessages register() {
        GlobalBus.getBus().register(this);
        return this;
    }

    public void unregister() {
        GlobalBus.getBus().unregister(this);
    }

    /**
     * Otto matches by parameter type, so only InternalMessage events are recorded.
     */
    @Subscribe
    public void on(ResponseEvent.InternalMessage message) {
        mList.add(message.getMessage());
    }
}
