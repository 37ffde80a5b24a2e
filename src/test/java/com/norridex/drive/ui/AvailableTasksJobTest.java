/*
 * Drives TaskActivity, logged in as one driver against mGateway, through the available-tasks tab:
 * its date pager, its city cards, the empty state and the press-and-hold claim. setUp starts the
 * session and waits until My tasks shows a card, so each test begins after that first load.
 * tearDown closes the screens and then puts the four seeded tasks back to no driver and status 0,
 * which the claim tests change. The helpers page, cards and row read only a page fragment whose
 * view is attached to the window, so a test calls openAvailableTasks before using them.
 */
package com.norridex.drive.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.norridex.drive.R;
import com.norridex.drive.TestSupport;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.ui.fragments.AvailableTasksPageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Available tasks (J9) and accepting one (J10) against the gateway stand-in: one page per date,
 * one card per city, the empty state, the press-and-hold accept and a task taken meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvailableTasksJobTest {
    /**
     * The driver every test runs as; the accept test checks that the gateway records this phone on
     * the claimed task.
     */
    private static final String DRIVER = "5550000002";
    /**
     * The seeded tasks that tearDown returns to unclaimed and that the empty-state test hands to
     * another driver.
     */
    private static final String[] AVAILABLE = {"t101", "t102", "t103", "t104"};
    private DriverSession mSession;
    private TaskActivity mTasks;
    /**
     * Kept so the rebuild test can recreate this same activity; mTasks is then pointed at the new
     * instance.
     */
    private ActivityController<TaskActivity> mController;

    @Before
    public void setUp() {
        mSession = new DriverSession(DRIVER);
        mController = Robolectric.buildActivity(TaskActivity.class);
        mTasks = mSession.start(mController);
        // Waits until MyTasksJobTest.cards returns a card, so the first load has finished before
        // any tab is switched.
        TestSupport.waitFor(() -> !MyTasksJobTest.cards(mTasks).isEmpty());
    }

    @After
    public void tearDown() {
        mSession.close();
        // Each test starts from the seeded pickups.
        for (String id : AVAILABLE) {
            // Removing "driver" and setting status 0 undoes both fields that a claim sets, the
            // ones holdingATaskForASecondAcceptsIt checks on t101.
            mSession.mGateway.task(id).remove("driver");
            mSession.mGateway.task(id).addProperty("status", 0);
        }
    }

    @Test
    public void onePagePerDateWithACardPerCity() {
        ViewPager pager = openAvailableTasks();
        TabLayout tabs = mTasks.findViewById(R.id.tab_layout);
        // Two pages, because the seeded tasks fall on two dates; the tab titles must match
        // DriverSession.day(1) and day(2).
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(DriverSession.day(1), tabs.getTabAt(0).getText().toString());
        assertEquals(DriverSession.day(2), tabs.getTabAt(1).getText().toString());
        // Each card is headed by a city, and its one row shows the task label, address and time.
        assertEquals(Arrays.asList("Springfield: Elm Street Deli 3 Elm St 9:00 AM", "Shelbyville: Main Street Market 19 Main St 1:00 PM"),
                cards(0));
        // Each card's nested list must lay out every row, and be exactly as tall as those rows.
        DriverSession.assertRowsFit(page(0), R.id.availableTasksPageRecyclerView, R.id.availableTasksCardListView);
        // Selecting the second tab must move the pager to item 1; its page's cards are only read
        // after that.
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Arrays.asList("Springfield: Cedar Farms 61 Cedar Ln 10:00 AM", "Shelbyville: River Foods 9 River Rd 2:00 PM"),
                cards(1));
    }

    @Test
    public void holdingATaskForASecondAcceptsIt() {
        openAvailableTasks();
        // The first row of the first card on the first page; the checks below read t101 for it.
        View row = row(0, 0);
        // Kept so the short hold can be shown to open no new dialog.
        Dialog loaded = ShadowDialog.getLatestDialog();
        // Let go before the overlay has filled: nothing is sent.
        DriverSession.hold(row, 300);
        // A further second passes, so a claim sent late would already have shown its dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(loaded, ShadowDialog.getLatestDialog());

        // The overlay fills in a second from the first frame; the claim goes out 800 ms after release.
        DriverSession.hold(row, 1500);
        // Runs the 800 ms wait after release, so the claim request goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        JsonObject t101 = mSession.mGateway.task("t101");
        TestSupport.waitFor(() -> row.getVisibility() == View.GONE);
        assertEquals(DRIVER, t101.get("driver").getAsString());
        // Status 1 marks a task as claimed, the same value
        // aTaskTakenMeanwhileShowsTheGatewaysReason sets for another driver.
        assertEquals(1, t101.get("status").getAsInt());
        // Once the claim succeeds, the first page keeps only the card of the other city.
        TestSupport.waitFor(() -> cards(0).equals(Arrays.asList("Shelbyville: Main Street Market 19 Main St 1:00 PM")));

        mTasks.findViewById(R.id.navigation_my_tasks).performClick();
        // My tasks then lists two cards, and the claimed task is the second, under the day(1)
        // label.
        TestSupport.waitFor(() -> MyTasksJobTest.cards(mTasks).size() == 2);
        assertEquals(DriverSession.day(1) + ": Elm Street Deli 9:30 AM, Drop-off pending...", MyTasksJobTest.cards(mTasks).get(1));
    }

    @Test
    public void aTaskTakenMeanwhileShowsTheGatewaysReason() {
        openAvailableTasks();
        // The first row of the second card on page 0, which is t102.
        View row = row(0, 1);
        // Another driver gets t102 while this one still sees it.
        mSession.mGateway.task("t102").addProperty("driver", "5550000006");
        mSession.mGateway.task("t102").addProperty("status", 1);
        DriverSession.hold(row, 1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Waits until the latest alert is no longer the progress dialog; that alert carries the
        // gateway's refusal text.
        TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("This task has already been taken.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused claim leaves the other driver on t102.
        assertEquals("5550000006", mSession.mGateway.task("t102").get("driver").getAsString());
    }

    @Test
    public void aTapShowsTheHintAndAClaimLostOnTheNetworkEndsTheWait() {
        openAvailableTasks();
        View row = row(0, 0);
        // A 30 ms hold counts as a tap: it shows the hint dialog and does not start a claim.
        DriverSession.hold(row, 30);
        assertEquals("Press and hold the Task image claim that task!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Has the gateway drop its next request on the accept path, so the claim fails.
        mSession.mGateway.dropNext("/tasks/accept");
        DriverSession.hold(row, 1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Accepting task failed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No progress dialog may still be showing; the failure must end the wait.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void noAvailableTasksShowsTheEmptyState() {
        // With every seeded task given to another driver at status 1, nothing is left available.
        for (String id : AVAILABLE) {
            mSession.mGateway.task(id).addProperty("driver", "5550000006");
            mSession.mGateway.task(id).addProperty("status", 1);
        }
        mTasks.findViewById(R.id.navigation_available_tasks).performClick();
        TestSupport.waitFor(() -> mTasks.findViewById(R.id.noTasksView) != null);
        assertEquals(View.VISIBLE, mTasks.findViewById(R.id.noTasksView).getVisibility());
        assertEquals(View.GONE, mTasks.findViewById(R.id.availableTaskRecyclerViewContainer).getVisibility());
    }

    @Test
    public void thePagesLeaveWithTheirListWhenTheScreenIsRebuilt() {
        openAvailableTasks();
        // recreate builds a new activity instance, and the helpers must read that one.
        mTasks = mController.recreate().get();
        openAvailableTasks();
        // Only the tab's own fragment is the activity's; no page of the list before is left over.
        assertEquals(1, mTasks.getSupportFragmentManager().getFragments().size());
    }

    /**
     * Clicks the tab, then waits until the pager exists and page 0 is attached with at least one
     * card; returns the pager.
     */
    private ViewPager openAvailableTasks() {
        mTasks.findViewById(R.id.navigation_available_tasks).performClick();
        TestSupport.waitFor(() -> mTasks.findViewById(R.id.taskViewPager) != null && page(0) != null && !cards(0).isEmpty());
        return mTasks.findViewById(R.id.taskViewPager);
    }

    /**
     * The page on screen, one of the available-tasks fragment's own fragments.
     */
    private View page(int number) {
        // The tab's fragment sits in content_frame; the pages are its child fragments, not the
        // activity's.
        Fragment tab = mTasks.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            // Matches on the pageNumber argument and needs an attached view, since the pager can
            // hold page fragments that are not on screen. Returns null while no page matches.
            if (f instanceof AvailableTasksPageFragment && f.getArguments().getInt("pageNumber") == number
                    && f.getView() != null && f.getView().isAttachedToWindow()) {
                return f.getView();
            }
        }
        return null;
    }

    /**
     * The cards of a page as "city: company street time, ...".
     */
    private List<String> cards(int page) {
        // Rows are read from the label, address and date text views, and only the views that are
        // shown count.
        return DriverSession.cards(page(page), R.id.availableTasksPageRecyclerView, R.id.cardTitle,
                R.id.availableTasksCardListView, R.id.taskLabel, R.id.taskAddress, R.id.taskDate);
    }

    /**
     * The first row of one card on one page; the page must be on screen, or page returns null and
     * this call throws.
     */
    private View row(int page, int card) {
        ViewGroup cards = page(page).findViewById(R.id.availableTasksPageRecyclerView);
        return ((ViewGroup) cards.getChildAt(card).findViewById(R.id.availableTasksCardListView)).getChildAt(0);
    }
}
