/*
 * Tests for SectionActivity, the list of one level opened from Home's More button. With limit set
 * to 4, level 1's six lessons span two pages, which shows the paging and the null loading row.
 * titles and rowTitle are also used by HomeFragmentTest. Offline runs check that the activity
 * reads back the rows it pinned.
 */
package com.soldalia.learnenglishconversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SectionActivityTest extends AppTestBase {

    static final List<String> LEVEL1 = Arrays.asList("Meeting a New Neighbour", "Ordering a Coffee",
            "Asking for Directions", "At the Doctor", "Talking About the Weather", "Buying a Train Ticket");

    /**
     * A null item stays null in the result, so tests can check where the loading row is.
     */
    static List<String> titles(List<ParseObject> items) {
        List<String> out = new ArrayList<>();
        for (ParseObject o : items) out.add(o == null ? null : o.getString("title"));
        return out;
    }

    /**
     * findViewHolderForAdapterPosition gives null until the row is bound, hence the wait after
     * scrolling.
     */
    static String rowTitle(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.sectionTextView)).getText().toString();
    }

    // Level 1 from Home's More: 4 newest, loading row, next page, empty page, refresh; offline the rows it pinned (Home's pins dropped).
    @Test
    public void levelListPagesOnScrollRefreshesAndReadsPinnedRowsOffline() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView home = HomeByLevelTest.homeList(main);
        waitFor(() -> HomeByLevelTest.texts(home).contains("Meeting a New Neighbour"));
        // Child 0 is the Level 1 section's first row, which holds btnMore; the intent it starts is
        // reused for both activities below.
        home.getChildAt(0).findViewById(R.id.btnMore).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();

        ActivityController<SectionActivity> c = Robolectric.buildActivity(SectionActivity.class, intent);
        // limit is set on the not yet created activity so the very first query already uses pages
        // of 4.
        c.get().limit = 4;
        SectionActivity a = c.setup().get();
        // First page trace: four titles plus a null loading row make five entries; the second page
        // then brings the last two, giving LEVEL1's six.
        List<String> loading = new ArrayList<>(LEVEL1.subList(0, 4));
        loading.add(null);
        waitFor(() -> titles(a.items).equals(loading));
        waitFor(() -> titles(a.items).equals(LEVEL1));
        // Binding position 5, the last row, asks for a third page. That page is empty, so the
        // loading row must go away.
        assertEquals("Buying a Train Ticket", rowTitle(a.mRecyclerView, 5));
        waitFor(() -> !a.items.contains(null));

        pullToRefresh(a.swipeRefreshLayout);
        waitFor(() -> !a.swipeRefreshLayout.isRefreshing());
        List<String> refreshed = titles(a.items);
        refreshed.remove(null);
        // A refresh reloads only the first page of 4 and drops the later ones.
        assertEquals(LEVEL1.subList(0, 4), refreshed);

        ParseObject.unpinAll("BBCLessons");
        goOffline();
        // With Home's pins gone, the six offline titles can only come from the pins this activity
        // wrote while paging.
        SectionActivity offline = Robolectric.buildActivity(SectionActivity.class, intent).setup().get();
        waitFor(() -> titles(offline.items).equals(LEVEL1));
    }

    // Offline with nothing pinned: str_connection and no spinner; refresh offline warns and stops the spinner.
    @Test
    public void offlineWithNothingPinnedWarnsAndRefreshStopsSpinner() {
        goOffline();
        // Level 2 was never loaded in this test, so nothing is pinned for it.
        Intent intent = new Intent(app, SectionActivity.class).putExtra("level", 2);
        SectionActivity a = Robolectric.buildActivity(SectionActivity.class, intent).setup().get();
        String warning = app.getString(R.string.str_connection);
        // Checked straight after setup with no wait, so the warning and the hidden progress view
        // come on the first load.
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.progressView.getVisibility());
        assertEquals(0, a.items.size());

        ShadowToast.reset();
        pullToRefresh(a.swipeRefreshLayout);
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        // The refresh offline gives the same warning and leaves no spinner running.
        assertFalse(a.swipeRefreshLayout.isRefreshing());
    }

    // A page the server fails to send drops its loading row with an error, and the next scroll asks for it again.
    @Test
    public void failedPageDropsLoadingRowAndIsAskedAgain() {
        ActivityController<SectionActivity> c = Robolectric.buildActivity(SectionActivity.class, new Intent(app, SectionActivity.class).putExtra("level", 1));
        c.get().limit = 4;
        SectionActivity a = c.setup().get();
        waitFor(() -> a.items.size() >= 4);
        // The failure starts after the first page, so the request for the second page is the one
        // that fails, leaving the first four titles and no loading row.
        serverFails();
        waitFor(() -> ShadowToast.showedToast(HomeFragmentTest.ERROR) && titles(a.items).equals(LEVEL1.subList(0, 4)));
        // Scrolling to the top and back to position 3, the last row, must bring the loading row
        // back, which shows the page is asked for again.
        a.mRecyclerView.scrollToPosition(0);
        waitFor(() -> true);
        a.mRecyclerView.scrollToPosition(3);
        waitFor(() -> a.items.contains(null));
    }
}
