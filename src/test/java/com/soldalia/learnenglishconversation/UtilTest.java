/*
 * Checks Util's helpers on the Robolectric app from AppTestBase: key sets kept per
 * SharedPreferences file, the audio file name taken from a URL and looked up in the external audio
 * folder, the splitting of a vocabulary string into words and meanings, and the online check
 * before and after goOffline.
 */
package com.soldalia.learnenglishconversation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.soldalia.learnenglishconversation.utilities.Util;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class UtilTest extends AppTestBase {

    // Key sets: the form Util keeps and the one DetailActivity writes are read alike.
    @Test
    public void keySetsPerPreferenceFile() {
        Util.addKey(app, "f_favorites", "A");
        Util.addKey(app, "f_favorites", "B");
        Util.removeKey(app, "f_favorites", "A");
        app.getSharedPreferences("f_downloads", 0).edit().putString("C", "C").apply();
        assertFalse(Util.checkKey(app, "f_favorites", "A"));
        assertTrue(Util.checkKey(app, "f_favorites", "B"));
        // B was added only to f_favorites, so each preference file holds its own set of keys.
        assertFalse(Util.checkKey(app, "f_downloads", "B"));
        // A was removed after B was added, so exactly one key is left.
        assertEquals(Arrays.asList("B"), Util.getListKey(app, "f_favorites"));
        assertTrue(Util.checkKey(app, "f_downloads", "C"));
    }

    // The audio's file name comes from its URL and is looked for in the audio folder.
    @Test
    public void audioFileNameAndFolder() throws Exception {
        // The query string after '?' is dropped from the name.
        assertEquals("lesson01.wav", Util.getFileNameFromUrl("http://127.0.0.1:1337/audio/lesson01.wav?x=1"));
        // The file does not exist yet, so the check is false until it is created in the folder
        // below.
        assertFalse(Util.checkFile("lesson01.wav"));
        File dir = new File(Environment.getExternalStorageDirectory(), Util.AUDIO_FOLDER);
        dir.mkdirs();
        assertTrue(new File(dir, "lesson01.wav").createNewFile());
        assertTrue(Util.checkFile("lesson01.wav"));
        // An empty name gives false even though the folder now exists.
        assertFalse(Util.checkFile(""));
    }

    // listWords: "word:meaning" entries joined by "|"; a meaning may hold ':'.
    @Test
    public void vocabulariesAsParallelArrays() {
        String listWords = "welcome:to greet someone|time: 10:30 |alone";
        assertArrayEquals(new String[]{"welcome", "time", "alone"}, Util.getVocabularies(listWords));
        // The meaning is trimmed but keeps its inner ':', and "alone", which has no ':', gets an
        // empty meaning, so both arrays keep three entries.
        assertArrayEquals(new String[]{"to greet someone", "10:30", ""}, Util.getMeaningVocabularies(listWords));
        // Null input gives an empty array rather than null.
        assertEquals(0, Util.getVocabularies(null).length);
    }

    @Test
    public void onlineFollowsTheActiveNetwork() {
        assertTrue(Util.isOnline(app));
        goOffline();
        assertFalse(Util.isOnline(app));
        // After goOffline, checkConnect reports false just as isOnline does.
        assertFalse(Util.checkConnect(app));
    }
}
