package com.norridex.drive.utils;

import com.squareup.otto.Bus;

/**
 * The one Otto bus of the app. It enforces the main thread: post from there only.
 */
public class GlobalBus {
    /**
     * Created once at class load; every getBus() caller shares this instance.
     */
    private static final Bus sBus = new Bus();

    public static Bus getBus() {
        return sBus;
    }
}
