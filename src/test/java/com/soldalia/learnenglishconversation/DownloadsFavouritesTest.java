/*
 * Robolectric tests for the Downloads and Favourites tabs, pager pages 3 and 4, which list the
 * lesson titles stored through Util under "f_downloads" and "f_favorites". Each test writes those
 * keys, and sometimes an audio file or a pinned ParseObject, before it builds MainActivity, so the
 * tab's first load already sees them. The helpers list and tab find the Dow_Fav_Fragment whose
 * first mType entry equals the key. The helper shown switches the pager and waits until a row with
 * the given title is bound, so later clicks act on a real row view.
 */
package com.soldalia.learnenglishconversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.soldalia.learnenglishconversation.utilities.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class DownloadsFavouritesTest extends AppTestBase {

    /**
     * Returns the list of the tab whose first mType entry equals key, or null. A fragment with no
     * view is skipped, so a page the pager has not built yet counts as not found instead of
     * throwing.
     */
    static RecyclerView list(MainActivity a, String key) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof Dow_Fav_Fragment && f.getView() != null && ((Dow_Fav_Fragment) f).mType.get(0).equals(key))
                return f.getView().findViewById(R.id.recyclerview);
        return null;
    }

    /**
     * Both lookups run again inside the wait because the fragment and its rows may only appear
     * after setCurrentItem returns; the result is read once more after the wait.
     */
    static RecyclerView shown(MainActivity a, int tab, String key, String title) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(tab);
        waitFor(() -> list(a, key) != null && RowActionsTest.row(list(a, key), title) != null);
        return list(a, key);
    }

    // The kept downloads and favourites are listed; removing one after YES drops it (a download also loses its file).
    @Test
    public void listsAndRemovesDownloadsAndFavourites() throws Exception {
        // Keys are stored before the activity is built so the tabs find them on their first load.
        Util.addKey(app, "f_downloads", "Meeting a New Neighbour");
        Util.addKey(app, "f_favorites", "A Job Interview");
        // The file sits in Util.AUDIO_FOLDER under external storage, the same place RowActionsTest
        // expects the download of this lesson to go.
        File audio = new File(Environment.getExternalStorageDirectory() + "/" + Util.AUDIO_FOLDER, "lesson01.wav");
        // The folder is created first, or createNewFile would fail on a missing parent.
        audio.getParentFile().mkdirs();
        // assertTrue also fails if a file was left over, so the later exists() check can only pass
        // because the removal deleted it.
        assertTrue(audio.createNewFile());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView downloads = shown(a, 3, "f_downloads", "Meeting a New Neighbour");
        // On these tabs likeImageView starts the removal, and the removal only happens after yes()
        // confirms it.
        RowActionsTest.row(downloads, "Meeting a New Neighbour").findViewById(R.id.likeImageView).performClick();
        yes();
        assertFalse(audio.exists());
        assertFalse(Util.checkKey(app, "f_downloads", "Meeting a New Neighbour"));
        // One title was stored, so an item count of 0 shows that the row left the adapter and not
        // only the key store.
        assertEquals(0, downloads.getAdapter().getItemCount());

        RecyclerView favourites = shown(a, 4, "f_favorites", "A Job Interview");
        RowActionsTest.row(favourites, "A Job Interview").findViewById(R.id.likeImageView).performClick();
        yes();
        assertFalse(Util.checkKey(app, "f_favorites", "A Job Interview"));
        assertEquals(0, favourites.getAdapter().getItemCount());
    }

    // A title with nothing local comes from the server and is pinned; a lesson kept only in the local datastore is read from it.
    @Test
    public void localDatastoreFirstThenServer() throws Exception {
        // The lesson is pinned with the default pin and has only local fields, so the favourites
        // tab can show it only by reading the local datastore.
        ParseObject local = ParseObject.create("Test");
        local.put("title", "Kept Offline");
        local.put("level", "1");
        local.put("post", "1");
        local.put("section", "1");
        local.pin();
        Util.addKey(app, "f_favorites", "Kept Offline");
        Util.addKey(app, "f_downloads", "Buying a Train Ticket");
        // The network is switched off before the activity starts.
        goOffline();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shown(a, 3, "f_downloads", "Buying a Train Ticket");
        waitFor(() -> {
            try {
                // The server-only title must end up pinned under "BBCLessons_Downloads". The
                // offline lesson was pinned without that label, so exactly one object is expected.
                return ParseQuery.getQuery("Test").fromPin("BBCLessons_Downloads").count() == 1;
            } catch (Exception e) {
                // A failing query counts as not yet, so the wait keeps trying instead of stopping
                // the test.
                return false;
            }
        });
        shown(a, 4, "f_favorites", "Kept Offline");
    }

    // With no kept titles the tab says "No Downloads", also when its screen was left before the server answered.
    @Test
    public void emptyListSaysNoDownloads() {
        // No keys are stored, so the downloads tab has nothing to list and must say so with a
        // toast.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(3);
        waitFor(() -> "No Downloads".equals(ShadowToast.getTextOfLatestToast()));

        // Clears the first toast so the second check cannot pass on the first activity's message.
        ShadowToast.reset();
        MainActivity left = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) left.findViewById(R.id.pager)).setCurrentItem(3, false);
        leave(left);
        waitFor(() -> ShadowToast.showedToast("No Downloads"));
    }

    /**
     * Same lookup as list, but it returns the fragment itself so its swipeRefreshLayout and
     * progressView fields can be read.
     */
    static BaseDownloadFragment tab(MainActivity a, String key) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof Dow_Fav_Fragment && f.getView() != null && ((Dow_Fav_Fragment) f).mType.get(0).equals(key))
                return (BaseDownloadFragment) f;
        return null;
    }

    // A refresh asks the server; when the server fails, the error shows and the refresh spinner, or the first load's progress, stops.
    @Test
    public void serverFailureShowsErrorAndStopsSpinnerAndProgress() {
        // A stored favourite gives the tab a row, so it loads once before the server is made to
        // fail.
        Util.addKey(app, "f_favorites", "A Job Interview");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shown(a, 4, "f_favorites", "A Job Interview");
        // The failure starts only after the first load has shown the row, so only the refresh
        // meets it.
        serverFails();
        SwipeRefreshLayout swipe = tab(a, "f_favorites").swipeRefreshLayout;
        pullToRefresh(swipe);
        // One wait checks both results: the spinner has stopped and the latest toast is the shared
        // ERROR text.
        waitFor(() -> !swipe.isRefreshing() && HomeFragmentTest.ERROR.equals(ShadowToast.getTextOfLatestToast()));

        // A second activity built while the server still fails tests the first load: its progress
        // view must end GONE.
        Util.addKey(app, "f_downloads", "Not On The Server");
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) b.findViewById(R.id.pager)).setCurrentItem(3);
        waitFor(() -> tab(b, "f_downloads").progressView.getVisibility() == View.GONE);
    }
}
