/*
 * Tests for MainActivity: the launcher start on page 0 of six tabs, the fragment each tab shows,
 * the Features list with its rating prompt, and the toolbar search. The rating prompt is driven by
 * the "launch_count" value in the "rate_app" preferences, which the test writes before start.
 * Search results appear in a separate search_results list that the back press hides.
 */
package com.soldalia.learnenglishconversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTestBase {

    /**
     * Uses the package's launch intent so the activity starts as it would from the launcher.
     */
    MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void launcherShowsHomeFirstAndReachesEveryScreen() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.pager);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(6, tabs.getTabCount());
        assertEquals(0, pager.getCurrentItem());

        List<Class<?>> shown = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            waitFor(() -> true);
            // Every fragment in the manager is recorded after each selection, including neighbours
            // the pager keeps, so each contains check only needs the class to have appeared once.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) shown.add(f.getClass());
        }
        assertTrue(shown.contains(Example3Fragment.class));
        assertTrue(shown.contains(HomeFragment.class));
        assertTrue(shown.contains(WordsFragment.class));
        assertTrue(shown.contains(Dow_Fav_Fragment.class));
        assertTrue(shown.contains(FeaturesFragment.class));
    }

    // Features lists the feature titles; every fifth opening asks to rate, "Rate now" opens the store once.
    @Test
    public void featuresListAndRatingPrompt() {
        // Starting at 3, the Features screen's first creation shows no prompt and the explicit
        // second onCreateView below does, as the asserts check.
        app.getSharedPreferences("rate_app", 0).edit().putInt("launch_count", 3).apply();
        MainActivity activity = start();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(5).select();
        waitFor(() -> fragment(activity, FeaturesFragment.class) != null);
        FeaturesFragment features = fragment(activity, FeaturesFragment.class);
        RecyclerView list = features.getView().findViewById(R.id.recyclerview);
        String[] titles = app.getResources().getStringArray(R.array.features);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // The first child's text1 must equal the first entry of R.array.features.
        assertEquals(titles[0], ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // Calling onCreateView directly counts as another opening without reselecting the tab.
        features.onCreateView(activity.getLayoutInflater(), null, null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        ShadowDialog.reset();
        // Five more openings after "Rate now" show no dialog, so an accepted prompt is not asked
        // again.
        for (int i = 0; i < 5; i++) features.onCreateView(activity.getLayoutInflater(), null, null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    // Searching shows the lessons whose title holds the text, in any case; a result opens the lesson.
    @Test
    public void searchListsMatchingLessonsAndOpensOne() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar menu is filled after setup, so the search item may not exist right away.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        RecyclerView results = activity.findViewById(R.id.search_results);
        // The view is expanded first so setQuery with submit true runs a search.
        search.setIconified(false);
        search.setQuery("COFFEE", true);
        // The upper-case query still finds exactly one row, "Ordering a Coffee", so the match
        // ignores case.
        waitFor(() -> results.getVisibility() == View.VISIBLE && results.getChildCount() == 1);
        View row = results.getChildAt(0);
        assertEquals("Ordering a Coffee", ((TextView) row.findViewById(R.id.textview_title)).getText().toString());
        assertEquals("Level 1", ((TextView) row.findViewById(R.id.textview_description)).getText().toString());

        row.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        // assertSame requires the intent extra to be the very object held by SingletonItem, not a
        // copy.
        assertSame(open.getSerializableExtra("testObject"), SingletonItem.Instance().getObjectItem());
        assertEquals("Ordering a Coffee", SingletonItem.Instance().getObjectItem().getString("title"));

        search.setQuery("no such lesson", true);
        // A query with no match empties the adapter.
        waitFor(() -> results.getAdapter().getItemCount() == 0);
        activity.onBackPressed();
        // After the back press the results list is hidden (GONE).
        assertEquals(View.GONE, results.getVisibility());
    }
}
