/*
 * Tests for the Home page (Example3Fragment), which groups lessons by level into three sections: a
 * header, up to four newest titles and a "See all lessons" footer. The More button and the footer
 * must start SectionActivity with the matching "level" extra. texts flattens the list's laid-out
 * children into strings, so HOME is compared with what is on screen. The h2000dp qualifier gives a
 * tall screen so all fourteen rows are children at once.
 */
package com.soldalia.learnenglishconversation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Config(qualifiers = "h2000dp")
public class HomeByLevelTest extends AppTestBase {

    /**
     * Fourteen rows. Level 1 has six lessons but shows only its four newest, while levels 2 and 3
     * have two each.
     */
    static final List<String> HOME = Arrays.asList(
            "Level 1", "Meeting a New Neighbour", "Ordering a Coffee", "Asking for Directions", "At the Doctor", "See all lessons",
            "Level 2", "A Job Interview", "Planning a Holiday", "See all lessons",
            "Level 3", "Discussing the News", "Negotiating a Contract", "See all lessons");

    /**
     * Throws instead of returning null, so a missing home screen fails here and not later in a
     * null dereference.
     */
    static RecyclerView homeList(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof Example3Fragment) return f.getView().findViewById(R.id.recyclerview);
        }
        throw new AssertionError("no home screen");
    }

    /**
     * Looks for tvTitle, then sectionTextView, then takes the row itself if it is a TextView. A
     * child with none of these adds nothing.
     */
    static List<String> texts(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.tvTitle);
            if (t == null) t = row.findViewById(R.id.sectionTextView);
            if (t == null && row instanceof TextView) t = (TextView) row;
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    /**
     * Returns the int "level" extra of the started SectionActivity intent, or 0 when the extra is
     * absent.
     */
    static int levelOpened(MainActivity activity, View clicked) {
        clicked.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), started.getComponent().getClassName());
        return started.getIntExtra("level", 0);
    }

    // Home fills three sections with the 4 newest of each level (server, then offline from the pins); More and footer open that level.
    @Test
    public void sectionsShowFourNewestPerLevelAndOpenTheLevelList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = homeList(activity);
        waitFor(() -> texts(list).equals(HOME));

        List<String> rows = texts(list);
        // The index in rows is used as a child index, which holds because each child gave exactly
        // one text in the fourteen-entry match above.
        assertEquals(2, levelOpened(activity, list.getChildAt(rows.indexOf("Level 2")).findViewById(R.id.btnMore)));
        // The last child is Level 3's "See all lessons" footer, so it must open level 3.
        assertEquals(3, levelOpened(activity, list.getChildAt(rows.size() - 1)));

        // A second activity started offline must rebuild the same fourteen rows from what the
        // online load pinned.
        goOffline();
        RecyclerView offline = homeList(Robolectric.buildActivity(MainActivity.class).setup().get());
        waitFor(() -> texts(offline).equals(HOME));
    }

    // Home left before the server answers: each level's failure still shows.
    @Test
    public void failureAfterHomeWasLeftStillShows() {
        // The server fails from the start, so every level's first query fails.
        serverFails();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(3, false);
        // Toasts are cleared after the move to page 3, so only the failures reported after
        // returning to Home and leaving count.
        ShadowToast.reset();
        pager.setCurrentItem(0, false);
        leave(activity);
        // At least three toasts are expected, one for each level section.
        waitFor(() -> ShadowToast.shownToastCount() >= 3);
    }
}
