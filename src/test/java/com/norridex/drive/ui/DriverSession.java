package com.norridex.drive.ui;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norridex.drive.BusMessages;
import com.norridex.drive.TestSupport;
import com.norridex.drive.gateway.GatewayStub;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.utils.Constants;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app against the gateway stand-in, with a driver logged in through ApiSingleton or nobody,
 * the bus messages seen and the screens opened; {@link #close()} takes the screens down again.
 * Also the user's gestures on the task lists.
 */
class DriverSession {
    final GatewayStub mGateway;
    /**
     * The messages seen on the bus are handed to the login.
     */
    private final BusMessages mBus = new BusMessages();
    /**
     * Every started controller is recorded so close takes them all down.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    /**
     * Nobody logged in, all the permissions of the gate granted.
     */
    DriverSession() {
        mGateway = TestSupport.startGateway();
        TestSupport.rebindApi();
        // The bus is registered before logging in, so the login's messages are caught.
        mBus.register();
        TestSupport.grantPermissions();
    }

    DriverSession(String phone) {
        this();
        TestSupport.logIn(mGateway, phone, mBus.mList);
    }

    /**
     * Starts the main screen, which loads My tasks.
     */
    TaskActivity startTasks() {
        return start(Robolectric.buildActivity(TaskActivity.class));
    }

    <T extends android.app.Activity> T start(ActivityController<T> controller) {
        mControllers.add(controller);
        return controller.setup().get();
    }

    void close() {
        for (ActivityController<?> c : mControllers) {
            // pause, stop and destroy follow the lifecycle order.
            c.pause().stop().destroy();
        }
        mBus.unregister();
    }

    /**
     * The cards of a list of cards as "label: row, row", a row being the texts it shows of the
     * given views, joined by spaces.
     */
    static List<String> cards(View screen, int listId, int labelId, int rowsId, int... textIds) {
        List<String> cards = new ArrayList<>();
        ViewGroup list = screen.findViewById(listId);
        // A missing list gives an empty result rather than failing, so a wait can poll before the
        // list is there.
        for (int c = 0; list != null && c < list.getChildCount(); c++) {
            View card = list.getChildAt(c);
            ViewGroup rows = card.findViewById(rowsId);
            StringBuilder text = new StringBuilder(((TextView) card.findViewById(labelId)).getText() + ":");
            for (int r = 0; r < rows.getChildCount(); r++) {
                // Rows are comma-separated, texts in a row space-separated: "Springfield: A 3 Elm
                // St 9:00 AM, B 5 Oak St 10:00 AM".
                text.append(r > 0 ? "," : "");
                for (int id : textIds) {
                    TextView view = rows.getChildAt(r).findViewById(id);
                    // A hidden view adds no text, so the row shows only what the driver sees.
                    if (view.isShown()) {
                        text.append(' ').append(view.getText());
                    }
                }
            }
            cards.add(text.toString());
        }
        return cards;
    }

    /**
     * Checks that each card's list in a list of cards draws all of its rows and is as tall as
     * they are, as Utility.calculateListViewHeight sizes it.
     */
    static void assertRowsFit(View screen, int listId, int rowsId) {
        // Pending layout runs first, so the heights are final.
        ShadowLooper.idleMainLooper();
        ViewGroup list = screen.findViewById(listId);
        for (int c = 0; c < list.getChildCount(); c++) {
            ListView rows = list.getChildAt(c).findViewById(rowsId);
            // Expected height is padding, rows and a divider between each pair: three 100 px rows
            // with a 2 px divider and no padding give 304.
            int height = rows.getPaddingTop() + rows.getPaddingBottom();
            for (int r = 0; r < rows.getChildCount(); r++) {
                height += rows.getChildAt(r).getHeight() + (r > 0 ? rows.getDividerHeight() : 0);
            }
            // Every item must have a drawn row; none may be left off screen.
            assertEquals(rows.getCount(), rows.getChildCount());
            assertEquals("card " + c, height, rows.getHeight());
        }
    }

    /**
     * The date label of a day from today, as the task lists show it.
     */
    static String day(int fromToday) {
        // Noon keeps the date the same even where the formatter's zone is up to 12 hours off the
        // system zone.
        return Constants.FORMAT_TASK_DATE.format(Date.from(LocalDate.now().plusDays(fromToday).atTime(12, 0)
                .atZone(ZoneId.systemDefault()).toInstant()));
    }

    /**
     * Drags a finger down the list from its top edge and lets go. The spinner then settles and
     * calls the refresh listener from View.onAnimationEnd, which Robolectric (drawing nothing)
     * never calls: the test calls it on the spinner once its animation has run.
     */
    static void pullToRefresh(SwipeRefreshLayout layout) {
        long down = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Seventeen events: down at y = 0, moves every 50 px, up at 800; the +5 keeps the first
        // touch inside the top edge.
        for (int y = 0; y <= 800; y += 50) {
            int action = y == 0 ? MotionEvent.ACTION_DOWN : y < 800 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y + 5, 0);
            layout.dispatchTouchEvent(e);
            e.recycle();
        }
        // One second lets the spinner's animation run before its end is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        try {
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                    // Every child with that class name gets the call; other children are left
                    // alone.
                    end.invoke(layout.getChildAt(i));
                }
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Presses the view, holds it for the given time on the main looper's clock, and releases.
     * Robolectric's unpaused choreographer runs an animation to its end as soon as the looper
     * idles, so it is paused meanwhile: a frame then comes each time the clock moves. Afterwards
     * the clock passes the last frame asked for while paused, whose sync barrier would otherwise
     * hold back the main looper's other messages.
     */
    static void hold(View view, long millis) {
        long down = SystemClock.uptimeMillis();
        ShadowChoreographer.setPaused(true);
        try {
            touch(view, down, MotionEvent.ACTION_DOWN);
            // The hold runs in 16 ms frames and may overrun by up to 15 ms: 1500 ms gives 94
            // steps, 1504 ms; 300 ms gives 19, 304 ms.
            for (long t = 0; t < millis; t += 16) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
            // The release shares the press's down time, so the two form one gesture.
            touch(view, down, MotionEvent.ACTION_UP);
        } finally {
            ShadowChoreographer.setPaused(false);
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay().plusMillis(1));
        }
    }

    private static void touch(View view, long down, int action) {
        // The touch lands at the view's centre.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
