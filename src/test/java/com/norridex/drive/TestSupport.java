package com.norridex.drive;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.Driver;
import com.norridex.drive.gateway.GatewayStub;
import com.norridex.drive.utils.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import sun.misc.Unsafe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for tests that reach the gateway stand-in through ApiSingleton, and small ones for the
 * app under test. Usual @Before:
 * {@code gateway = TestSupport.startGateway(); TestSupport.rebindApi();}
 */
public final class TestSupport {
    /**
     * 60000 ms, the one minute that waitFor allows.
     */
    private static final long WAIT_MS = 60000;

    private TestSupport() {
    }

    /**
     * Starts the gateway stand-in once per JVM and points ApiSingleton's hosts at it; call before
     * ApiSingleton is first used.
     */
    public static GatewayStub startGateway() {
        return GatewayStub.startForTests();
    }

    /**
     * Robolectric gives each test a new application, but ApiSingleton keeps the preferences of
     * the first one it saw. This points them at the current application (and starts the gateway
     * first, so ApiSingleton is never built against the real hosts).
     */
    public static void rebindApi() {
        // Started first so that ApiSingleton.getInstance below is never built against the real
        // hosts.
        startGateway();
        Context context = Copia_Drive_Android.getAppContext();
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences manager = context.getSharedPreferences("task_manager", 0);
        try {
            Field prefs = ApiSingleton.class.getDeclaredField("prefs");
            prefs.setAccessible(true);
            // prefs is an instance field, so plain reflection can set it.
            prefs.set(ApiSingleton.getInstance(), context.getSharedPreferences("session_management", 0));
            // Unsafe is reached through its private singleton field.
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            // managerPref and managerEditor are static finals, which reflection cannot set.
            setStaticFinal(unsafe, "managerPref", manager);
            // The editor belongs to the same preferences as managerPref, so writes through it show
            // up in reads.
            setStaticFinal(unsafe, "managerEditor", manager.edit());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("deprecation")
    private static void setStaticFinal(Unsafe unsafe, String name, Object value) throws NoSuchFieldException {
        Field field = ApiSingleton.class.getDeclaredField(name);
        // Writes the static slot directly, which a final modifier does not stop.
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
    }

    /**
     * Runs the main looper until the condition holds; fails after about a minute.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MS;
        // Each round idles the main looper before checking, so callbacks posted by answers have
        // run. It then sleeps 20 ms so HTTP threads can deliver.
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition gets one last check after the deadline passes, before fail throws and
            // ends the wait.
            if (System.currentTimeMillis() > end) {
                fail("condition not met within " + WAIT_MS + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Logs the driver in through ApiSingleton as LoginActivity does, without its screen: asks for
     * an access code, then sends the one the stand-in made. {@code messages} is the list of a
     * registered {@link BusMessages}; the answers are waited for in it.
     */
    public static void logIn(GatewayStub gateway, String phone, List<String> messages) {
        // Waits for the text "true" after the code request. A list already holding "true" from an
        // earlier call does not wait.
        ApiSingleton.getInstance().requestAccessCode(new Driver(phone));
        waitFor(() -> messages.contains("true"));
        Driver driver = new Driver(phone);
        driver.setAccessCode(gateway.accessCodeFor(phone));
        ApiSingleton.getInstance().logUserIn(driver);
        waitFor(() -> messages.contains("login_successful"));
    }

    /** The application of the current test. */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's preferences file of that name. */
    public static SharedPreferences prefs(String name) {
        return Copia_Drive_Android.getAppContext().getSharedPreferences(name, 0);
    }

    /** Grants the permissions the app's permission gate asks for. */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Constants.PERMISSIONS);
    }

    /** Fails if a dialog still shows. */
    public static void assertNoDialogShows() {
        // Dialogs shown and then dismissed pass. Only one still showing fails.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /** The text the activity's TextView of that id shows. */
    public static String text(Activity activity, int id) {
        // Throws if no view has that id or if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits until ApiSingleton's client has no request left in flight and their answers have run
     * on the main looper, for screens whose answer shows as nothing happening.
     */
    public static void waitForRequests() {
        OkHttpClient client;
        try {
            Field field = ApiSingleton.class.getDeclaredField("retrofit");
            field.setAccessible(true);
            // The cast holds only while ApiSingleton's Retrofit uses an OkHttpClient as its call
            // factory.
            client = (OkHttpClient) ((Retrofit) field.get(ApiSingleton.getInstance())).callFactory();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Both running and queued calls must reach zero. A call enqueued after this check is not
        // waited for.
        waitFor(() -> client.dispatcher().runningCallsCount() == 0
                && client.dispatcher().queuedCallsCount() == 0);
        // One more idle runs the callbacks that the last answers posted.
        ShadowLooper.idleMainLooper();
    }
}
