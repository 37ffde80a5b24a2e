package com.norridex.drive.jobs;

import com.norridex.drive.BusMessages;
import com.norridex.drive.TestSupport;
import com.norridex.drive.gateway.GatewayStub;

import java.util.List;

import static com.norridex.drive.TestSupport.prefs;

/**
 * Shared by the job tests of this package: records the bus messages and logs a driver in the way
 * LoginActivity does, without its screen.
 */
class JobSupport {
    /**
     * A gateway starts as soon as the object is built, before start() rebinds the API.
     */
    final GatewayStub mGateway = TestSupport.startGateway();
    private final BusMessages mBus = new BusMessages();
    /**
     * The same list the bus recorder fills, exposed for the tests to wait on.
     */
    final List<String> mMessages = mBus.mList;

    /** Call in @Before; {@link #stop()} in @After. */
    JobSupport start() {
        TestSupport.rebindApi();
        mBus.register();
        return this;
    }

    void stop() {
        mBus.unregister();
    }

    /** Logs the driver in through ApiSingleton; returns the session token. */
    String logIn(String phone) {
        TestSupport.logIn(mGateway, phone, mMessages);
        // Login messages are cleared, so a test sees only the messages of its own steps.
        mMessages.clear();
        return prefs("session_management").getString("token", null);
    }
}
