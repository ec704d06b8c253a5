/*
 * Drives the vocabulary bookmark on a lesson screen and the My words tab through Robolectric, and
 * checks the words saved in Parse's local datastore (class Vocabularies_Local) and on the server
 * (class Vocabularies). The static helpers count query results, pin sample words, open the tab and
 * read the titles of the rows that are laid out. The tests use waitFor from AppTestBase to poll
 * until the background Parse work shows up, both on screen and in the stores.
 */
package com.soldalia.learnenglishconversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WordsTest extends AppTestBase {

    /**
     * Turns a failed count into an unchecked exception, so that callers such as the waitFor
     * conditions do not have to handle ParseException.
     */
    static int count(ParseQuery<ParseObject> query) {
        try {
            return query.count();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    static ParseQuery<ParseObject> local(String title) {
        return ParseQuery.getQuery("Vocabularies_Local").whereEqualTo("title", title).fromLocalDatastore();
    }

    /**
     * Each title becomes its own pinned Vocabularies_Local object whose des is "meaning of " plus
     * the title, in the order given.
     */
    static void pin(String... titles) throws ParseException {
        for (String title : titles) {
            ParseObject word = new ParseObject("Vocabularies_Local");
            word.put("title", title);
            word.put("des", "meaning of " + title);
            word.pin();
        }
    }

    static WordsFragment openMyWords() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        waitFor(() -> fragment(activity, WordsFragment.class) != null);
        return fragment(activity, WordsFragment.class);
    }

    /**
     * Reads only the rows that are laid out as children, not every item the adapter holds.
     */
    static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return out;
    }

    // Bookmarking a vocabulary word pins it once and saves one copy on the server.
    @Test
    public void bookmarkSavesWordOnceLocallyAndOnServer() throws Exception {
        ParseQuery<ParseObject> server = ParseQuery.getQuery("Vocabularies").whereEqualTo("title", "welcome");
        // Removes any server copies of "welcome" so that the server count below starts from zero.
        ParseObject.deleteAll(server.find());
        DetailActivity activity = openLesson(lesson("Meeting a New Neighbour")).get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        View row = list.getChildAt(0);
        assertEquals("welcome", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.findViewById(R.id.imageViewBookmark).performClick();
        assertEquals("Added successfully.", ShadowToast.getTextOfLatestToast());
        // Both saves finish in the background, so the test polls until the word appears once in
        // the local store and once on the server.
        waitFor(() -> count(local("welcome")) == 1 && count(server) == 1);
        // A second tap on the same row must not add a copy; both counts stay at 1.
        row.findViewById(R.id.imageViewBookmark).performClick();
        assertEquals("Already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(local("welcome")));
        assertEquals(1, count(server));
    }

    // My words lists saved words by title, shows new ones on refresh and deletes the tapped one.
    @Test
    public void myWordsListRefreshAndDelete() throws Exception {
        // The words are pinned out of alphabetical order, so the expected list "apple", "cherry"
        // shows that rows are sorted by title.
        pin("cherry", "apple");
        WordsFragment words = openMyWords();
        RecyclerView list = words.mRecyclerView;
        waitFor(() -> titles(list).equals(Arrays.asList("apple", "cherry")));
        pin("banana");
        pullToRefresh(words.swipeRefreshLayout);
        waitFor(() -> titles(list).equals(Arrays.asList("apple", "banana", "cherry")));
        // In the sorted list, row 1 is "banana"; yes() confirms the delete dialog.
        list.getChildAt(1).findViewById(R.id.imageViewDelete).performClick();
        yes();
        // Deleting removes the word from the screen and from the local datastore, so the test
        // waits for both.
        waitFor(() -> titles(list).equals(Arrays.asList("apple", "cherry")) && count(local("banana")) == 0);
        assertEquals(2, count(ParseQuery.getQuery("Vocabularies_Local").fromLocalDatastore()));
    }

    // With no saved words the tab says "No Words".
    @Test
    public void emptyWordListSaysNoWords() {
        // No words are pinned in this test, so the adapter is empty.
        assertEquals(0, openMyWords().mAdapter.getItemCount());
        assertTrue(ShadowToast.showedToast("No Words"));
    }
}
