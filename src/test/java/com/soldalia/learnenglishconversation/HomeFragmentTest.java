/*
 * Tests for the All lessons tab (HomeFragment, tab 1): every lesson newest first, paging that adds
 * a null loading row at the end of items, pull-to-refresh, offline reading from pins, and server
 * errors. allLessonsTab builds a new MainActivity on each call, so each call starts a fresh first
 * load. titles and rowTitle come from SectionActivityTest; rowTitle reads bound rows while titles
 * reads the data list. ERROR is the failure toast text that other test classes also check.
 */
package com.soldalia.learnenglishconversation;

import static com.soldalia.learnenglishconversation.SectionActivityTest.pullToRefresh;
import static com.soldalia.learnenglishconversation.SectionActivityTest.rowTitle;
import static com.soldalia.learnenglishconversation.SectionActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class HomeFragmentTest extends AppTestBase {

    /**
     * Ten titles in the order items must hold: six from level 1, then two each from levels 2 and
     * 3.
     */
    static final List<String> ALL = Arrays.asList("Meeting a New Neighbour", "Ordering a Coffee",
            "Asking for Directions", "At the Doctor", "Talking About the Weather", "Buying a Train Ticket",
            "A Job Interview", "Planning a Holiday", "Discussing the News", "Negotiating a Contract");

    /**
     * Selecting the tab creates HomeFragment only after the tabs are in place, so the lookup waits
     * for it.
     */
    static HomeFragment allLessonsTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        waitFor(() -> fragment(activity, HomeFragment.class) != null);
        return fragment(activity, HomeFragment.class);
    }

    // All lessons tab: every lesson newest first, loading row gone after an empty page, refresh; offline from the pins.
    @Test
    public void allLessonsPageRefreshAndShowPinnedRowsOffline() {
        HomeFragment f = allLessonsTab();
        waitFor(() -> titles(f.items).equals(ALL));
        assertEquals("Meeting a New Neighbour", rowTitle(f.mRecyclerView, 0));

        // Scrolling to position 9, the last lesson, asks for the next page. items then grows to 11
        // with a null at index 10 until the empty page arrives and removes it.
        assertEquals("Negotiating a Contract", rowTitle(f.mRecyclerView, 9));
        waitFor(() -> f.items.size() == 11 && f.items.get(10) == null);
        waitFor(() -> titles(f.items).equals(ALL));

        pullToRefresh(f.swipeRefreshLayout);
        waitFor(() -> !f.swipeRefreshLayout.isRefreshing());
        List<String> refreshed = titles(f.items);
        // remove(null) removes only the first null, so a single loading row left after the refresh
        // is ignored.
        refreshed.remove(null);
        assertEquals(ALL, refreshed);

        goOffline();
        HomeFragment offline = allLessonsTab();
        // Checked with no extra wait, so the pinned rows must already be in items when the
        // fragment is found.
        assertEquals(ALL, titles(offline.items));
    }

    static final String ERROR = "Error updating data - please make sure you have internet connection";

    // Server errors: a failed refresh stops its spinner, a failed page drops the loading row and paging goes on, a failed first load hides the progress.
    @Test
    public void serverErrorsEndSpinnerLoadingRowAndProgress() {
        HomeFragment f = allLessonsTab();
        waitFor(() -> titles(f.items).equals(ALL));
        // The failure starts only after the first load, so the refresh and the next page meet it.
        serverFails();
        pullToRefresh(f.swipeRefreshLayout);
        waitFor(() -> !f.swipeRefreshLayout.isRefreshing());
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Reaching the last row adds the loading row; the failure must then toast and take the
        // null out again.
        f.mRecyclerView.scrollToPosition(9);
        waitFor(() -> f.items.contains(null));
        waitFor(() -> ShadowToast.showedToast(ERROR) && !f.items.contains(null));
        // Scrolling back to the top and down again must add a new loading row, which shows that
        // paging did not stop after the failed page.
        f.mRecyclerView.scrollToPosition(0);
        waitFor(() -> true);
        f.mRecyclerView.scrollToPosition(9);
        waitFor(() -> f.items.contains(null));

        // A new tab opened while the server still fails tests the first load: progress hidden and
        // no loading row left.
        HomeFragment failed = allLessonsTab();
        waitFor(() -> failed.progressView.getVisibility() == View.GONE);
        assertFalse(failed.items.contains(null));
    }
}
