/*
 * Robolectric tests of the dictionary lookup reached from the lesson screen, both from a tapped
 * transcript word and from the Translate menu item; results are read from the latest dialog's
 * meaning view and from the shadow TextToSpeech.
 */
package com.soldalia.learnenglishconversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldalia.learnenglishconversation.dictionary.DictionaryDialogGlobe;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class DictionaryTest extends AppTestBase {

    /**
     * Finds the first occurrence of the word and fires the ClickableSpan that covers its first
     * character, as a real tap there would.
     */
    static void tap(TextView view, String word) {
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(word);
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(view);
    }

    static String meaning() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" while no dialog exists yet, so waitFor can poll before the dialog shows.
        return d == null ? "" : ((TextView) d.findViewById(R.id.dictionary_meaning)).getText().toString();
    }

    /**
     * Reads by reflection the owner's "dicDialog" field and that dialog's "mTts", then returns the
     * last text the shadow TextToSpeech spoke.
     */
    static String spoken(Object owner) throws Exception {
        Field dialog = owner.getClass().getDeclaredField("dicDialog");
        Field tts = DictionaryDialogGlobe.class.getDeclaredField("mTts");
        dialog.setAccessible(true);
        tts.setAccessible(true);
        return shadowOf((TextToSpeech) tts.get(dialog.get(owner))).getLastSpokenText();
    }

    // A word tapped in the transcript shows its WordNet meaning and is spoken.
    @Test
    public void tappedTranscriptWordShowsMeaningAndIsSpoken() throws Exception {
        DetailActivity activity = openLesson(lesson("Meeting a New Neighbour")).get();
        TextView transcript = activity.findViewById(R.id.section_label);
        tap(transcript, "welcome");
        // The meaning is fetched in the background, so the test waits until it arrives.
        waitFor(() -> meaning().contains("bid welcome to; greet upon arrival"));
        // Finds the fragment whose view holds this transcript; the loop assumes each fragment has
        // a view.
        Fragment page = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getView().findViewById(R.id.section_label) == transcript) page = f;
        assertEquals("welcome", spoken(page));
        // A lookup sets "remind_lookup" in the default preferences file, the same file AppHelper
        // writes.
        assertTrue(app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getBoolean("remind_lookup", false));
    }

    // The Translate item opens an empty dialog; an unknown word, then an offline lookup, say so.
    @Test
    public void translateMenuUnknownWordAndOffline() throws Exception {
        DetailActivity activity = openLesson(lesson("Meeting a New Neighbour")).get();
        shadowOf(activity).clickMenuItem(R.id.action_translate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Opened from the menu, the dialog starts with no word and shows this hint.
        assertEquals("Type a word and tap Look up.", meaning());
        ((EditText) dialog.findViewById(R.id.dictionary_word)).setText("qzxvw");
        dialog.findViewById(R.id.dictionary_lookup).performClick();
        waitFor(() -> meaning().equals("No definition found for \"qzxvw\"."));
        goOffline();
        // Offline, the message is already there right after the click, with no wait needed.
        dialog.findViewById(R.id.dictionary_lookup).performClick();
        assertEquals("No internet connection. Connect to look up words.", meaning());
    }
}
