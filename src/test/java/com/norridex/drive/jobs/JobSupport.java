package com.norridex.drive.jobs;

import android.content.SharedPreferences;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.TestSupport;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.Driver;
import com.norridex.drive.gateway.GatewayStub;
import com.norridex.drive.utils.Constants;
import com.norridex.drive.utils.GlobalBus;
import com.norridex.drive.utils.OttoUtils.ResponseEvent;
import com.squareup.otto.Subscribe;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the job tests of this package: records the bus messages and logs a driver in the way
 * LoginActivity does, without its screen.
 */
class JobSupport {
    final GatewayStub mGateway = TestSupport.startGateway();
    final List<String> mMessages = new ArrayList<>();

    /** Call in @Before; {@link #stop()} in @After. */
    JobSupport start() {
        TestSupport.rebindApi();
        GlobalBus.getBus().register(this);
        return this;
    }

    void stop() {
        GlobalBus.getBus().unregister(this);
    }

    @Subscribe
    public void onMessage(ResponseEvent.InternalMessage message) {
        mMessages.add(message.getMessage());
    }

    static SharedPreferences prefs(String name) {
        return Copia_Drive_Android.getAppContext().getSharedPreferences(name, 0);
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS);
    }

    /** Logs the driver in through ApiSingleton; returns the session token. */
    String logIn(String phone) {
        ApiSingleton.getInstance().requestAccessCode(new Driver(phone));
        TestSupport.waitFor(() -> mMessages.contains("true"));
        Driver driver = new Driver(phone);
        driver.setAccessCode(mGateway.accessCodeFor(phone));
        ApiSingleton.getInstance().logUserIn(driver);
        TestSupport.waitFor(() -> mMessages.contains("login_successful"));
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
