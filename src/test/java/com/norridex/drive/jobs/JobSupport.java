package com.norridex.drive.jobs;

import com.norridex.drive.BusMessages;
import com.norridex.drive.TestSupport;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.gateway.GatewayStub;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import static com.norridex.drive.TestSupport.prefs;

/**
 * Shared by the job tests of this package: records the bus messages and logs a driver in the way
 * LoginActivity does, without its screen.
 */
class JobSupport {
    final GatewayStub mGateway = TestSupport.startGateway();
    private final BusMessages mBus = new BusMessages();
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
        mMessages.clear();
        return prefs("session_management").getString("token", null);
    }

    /**
     * Waits until ApiSingleton's client has no request left in flight and their answers have run
     * on the main looper, for screens whose answer shows as nothing happening.
     */
    static void waitForRequests() {
        OkHttpClient client;
        try {
            Field field = ApiSingleton.class.getDeclaredField("retrofit");
            field.setAccessible(true);
            client = (OkHttpClient) ((Retrofit) field.get(ApiSingleton.getInstance())).callFactory();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        TestSupport.waitFor(() -> client.dispatcher().runningCallsCount() == 0
                && client.dispatcher().queuedCallsCount() == 0);
        ShadowLooper.idleMainLooper();
    }
}
