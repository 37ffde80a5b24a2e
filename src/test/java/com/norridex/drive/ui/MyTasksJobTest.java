/*
 * Robolectric tests of the My Tasks list in TaskActivity. Each test opens a DriverSession for one
 * driver number, and tearDown closes it. cards() flattens the list into one "date: company time,
 * ..." string per card, so a whole card can be compared at once. Tests set a task's driver and
 * status on the session's gateway, either before start or before a pull to refresh. The row-reuse
 * test puts its changed records back at its end. The tall h1600dp qualifier gives the RecyclerView
 * room, which the tests rely on when they read cards and rows by child index.
 */
package com.norridex.drive.ui;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norridex.drive.R;
import com.norridex.drive.TestSupport;
import com.norridex.drive.ui.activities.TaskActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/**
 * My tasks (J8): the driver's tasks from the gateway stand-in, one card per date in time order,
 * the drop-off placeholder, pull to refresh, the empty state, and a row opening its task.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyTasksJobTest {
    /**
     * Each test creates this with its own driver number before anything else; tearDown closes it.
     */
    private DriverSession mSession;

    @After
    public void tearDown() {
        mSession.close();
    }

    @Test
    public void cardsPerDateInTimeOrderRefreshAndOpenATask() {
        mSession = new DriverSession("5550000002");
        TaskActivity tasks = mSession.startTasks();
        // Until the refresh, today's card is the only one, and its four rows run by time from
        // 10:30 AM to 6:00 PM.
        TestSupport.waitFor(() -> cards(tasks).size() == 1);
        assertEquals(Arrays.asList(DriverSession.day(0) + ": Green Grocer 10:30 AM, Corner Bakery 11:30 AM, "
                + "Springfield Food Bank 5:00 PM, Hope Kitchen 6:00 PM"), cards(tasks));

        // Dispatch hands the driver two pickups of tomorrow; the stand-in lists t102 before t105.
        for (String id : new String[]{"t102", "t105"}) {
            // Giving each record this driver and status 1 makes it appear among the driver's tasks
            // after the refresh, as the next assertion requires.
            mSession.mGateway.task(id).addProperty("driver", "5550000002");
            mSession.mGateway.task(id).addProperty("status", 1);
        }
        // The list fetches again on the pull, and the card count rising from 1 to 2 shows that
        // tomorrow's date arrived.
        DriverSession.pullToRefresh(tasks.findViewById(R.id.activity_main_swipe_refresh_layout));
        TestSupport.waitFor(() -> cards(tasks).size() == 2);
        // Tomorrow's card lists its two pickups at 11:30 AM and 1:30 PM, then ends with the
        // drop-off placeholder row.
        assertEquals(DriverSession.day(1) + ": Pine Cafe 11:30 AM, Main Street Market 1:30 PM, Drop-off pending...", cards(tasks).get(1));
        DriverSession.assertRowsFit(tasks.getWindow().getDecorView(), R.id.myTaskRecyclerView, R.id.myTasksCardListView);

        // Tap the second row of today's card.
        RecyclerView list = tasks.findViewById(R.id.myTaskRecyclerView);
        // Child 0 of the recycler is today's card, and child 1 of its inner ListView is the second
        // row, Corner Bakery at 11:30 AM.
        View row = ((ViewGroup) list.getChildAt(0).findViewById(R.id.myTasksCardListView)).getChildAt(1);
        DriverSession.hold(row.findViewById(R.id.myTaskCardView), 50);
        TextView title = tasks.findViewById(R.id.tasks_activity_title);
        TestSupport.waitFor(() -> "Corner Bakery".equals(title.getText().toString()));
        // The overview's address view may not exist yet when the title changes, so the lookup is
        // null-guarded and repeated until the address is in.
        TestSupport.waitFor(() -> {
            TextView address = tasks.findViewById(R.id.task_overview_address_one_text_view);
            return address != null && address.getText().toString().startsWith("40 Oak Ave");
        });
    }

    @Test
    public void noTasksShowsTheEmptyState() {
        mSession = new DriverSession("5550000071");
        // This driver's record gets status 2 before start, and with it the test expects the empty
        // page instead of cards.
        mSession.mGateway.driver("5550000071").addProperty("status", 2);
        TaskActivity tasks = mSession.startTasks();
        // The empty page is checked for null first, since it may not be in the hierarchy as soon
        // as the activity starts.
        TestSupport.waitFor(() -> tasks.findViewById(R.id.noTasksViewPage) != null
                && tasks.findViewById(R.id.noTasksViewPage).getVisibility() == View.VISIBLE);
        // The list is expected GONE, not just INVISIBLE, while the empty page shows.
        assertEquals(View.GONE, tasks.findViewById(R.id.myTasksView).getVisibility());
    }

    @Test
    public void aRowViewHandedToAnotherTaskShowsThatTask() {
        mSession = new DriverSession("5550000002");
        // t201 is under way (a green row); t102 tomorrow gets the drop-off placeholder after it.
        mSession.mGateway.task("t201").addProperty("status", 2);
        mSession.mGateway.task("t102").addProperty("driver", "5550000002");
        mSession.mGateway.task("t102").addProperty("status", 1);
        TaskActivity tasks = mSession.startTasks();
        // Two cards are expected: today with t201, and tomorrow with t102 followed by its
        // placeholder.
        TestSupport.waitFor(() -> cards(tasks).size() == 2);
        RecyclerView list = tasks.findViewById(R.id.myTaskRecyclerView);
        ListView today = list.getChildAt(0).findViewById(R.id.myTasksCardListView);
        ListView tomorrow = list.getChildAt(1).findViewById(R.id.myTasksCardListView);
        // The placeholder is tomorrow's last adapter item, so last indexes it.
        int last = tomorrow.getCount() - 1;

        // As a ListView reuses row views: t202's grey row for t201, the placeholder's for a task,
        // that task's row for the placeholder.
        View t201 = today.getAdapter().getView(0, today.getChildAt(1), today);
        // Row 0 is t201, under way, bound into the view that was showing row 1. Its company text
        // is expected to be white (0xFFFFFFFF), so the other row's colour must not carry over.
        assertEquals(0xFFFFFFFF, ((TextView) t201.findViewById(R.id.taskCompany)).getCurrentTextColor());
        View task = tomorrow.getAdapter().getView(0, tomorrow.getChildAt(last), tomorrow);
        // A real task bound into the placeholder's view must show its address and a non-italic
        // company name.
        assertEquals(View.VISIBLE, task.findViewById(R.id.taskAddress).getVisibility());
        assertFalse(((TextView) task.findViewById(R.id.taskCompany)).getTypeface().isItalic());
        // Binding the placeholder into that task's view must give a row that opens nothing.
        View pending = tomorrow.getAdapter().getView(last, task, tomorrow);
        Dialog before = ShadowDialog.getLatestDialog();
        DriverSession.hold(pending.findViewById(R.id.myTaskCardView), 50);
        // The latest dialog is the same object before and after the hold, so no new dialog
        // appeared.
        assertSame(before, ShadowDialog.getLatestDialog());

        // Undoes the changes made at the start: t201's status goes back to 1, and t102 loses its
        // driver and returns to status 0.
        mSession.mGateway.task("t201").addProperty("status", 1);
        mSession.mGateway.task("t102").remove("driver");
        mSession.mGateway.task("t102").addProperty("status", 0);
    }

    /**
     * Each card as "date: company time, ...".
     */
    public static List<String> cards(TaskActivity tasks) {
        // Reads each card from the decor view: the recycler, the card's label, its inner list, and
        // each row's company and date views.
        return DriverSession.cards(tasks.getWindow().getDecorView(), R.id.myTaskRecyclerView, R.id.tasksCardLabel,
                R.id.myTasksCardListView, R.id.taskCompany, R.id.taskDate);
    }
}
