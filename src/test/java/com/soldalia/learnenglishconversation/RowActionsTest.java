/*
 * Tests for the buttons on each lesson row of the All lessons and Home lists: the favourite toggle
 * and its red tint, the download through DownloadManager into Util.AUDIO_FOLDER, the confirmed
 * delete, opening DetailActivity, and the storage permission dialog. row finds a laid-out child by
 * its sectionTextView text. allLessonsRow scrolls HomeFragment to the title and returns the bound
 * view. downloads returns the Robolectric shadow of the system DownloadManager, so the tests can
 * read requests and set their status. tint reads the colour of an icon's PorterDuffColorFilter.
 */
package com.soldalia.learnenglishconversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.soldalia.learnenglishconversation.utilities.ParseProxyObject;
import com.soldalia.learnenglishconversation.utilities.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class RowActionsTest extends AppTestBase {

    static final String FIRST = "Meeting a New Neighbour";

    /**
     * Only laid-out children are searched, so a title scrolled off screen gives null.
     */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.sectionTextView);
            if (t != null && title.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Waits for more than eight items so the list of ten has arrived. It scrolls to every index
     * whose title matches, so the last match wins, then waits until that row is bound.
     */
    View allLessonsRow(MainActivity a, String title) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> fragment(a, HomeFragment.class) != null && fragment(a, HomeFragment.class).items.size() > 8);
        HomeFragment home = fragment(a, HomeFragment.class);
        for (int i = 0; i < home.items.size(); i++)
            if (home.items.get(i) != null && title.equals(home.items.get(i).getString("title"))) home.mRecyclerView.scrollToPosition(i);
        waitFor(() -> row(home.mRecyclerView, title) != null);
        return row(home.mRecyclerView, title);
    }

    static ShadowDownloadManager downloads() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
    }

    static File audioFile(String name) {
        return new File(Environment.getExternalStorageDirectory() + "/" + Util.AUDIO_FOLDER, name);
    }

    static int tint(View v) {
        // Assumes an ImageView whose filter is a PorterDuffColorFilter; any other view or filter
        // throws.
        return ((PorterDuffColorFilter) ((ImageView) v).getColorFilter()).getColor();
    }

    // Favourite toggle, download to the audio folder, delete after YES, and opening the lesson.
    @Test
    public void rowActionsOnAllLessons() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View r = allLessonsRow(a, FIRST);
        r.findViewById(R.id.likeImageView).performClick();
        assertTrue(Util.checkKey(app, "f_favorites", FIRST));
        // The first click adds the key and tints the icon #ff0000; the second click removes the
        // key.
        assertEquals(Color.parseColor("#ff0000"), tint(r.findViewById(R.id.likeImageView)));
        r.findViewById(R.id.likeImageView).performClick();
        assertFalse(Util.checkKey(app, "f_favorites", FIRST));

        // Without change animations the row is rebound in place once the download ends; ids start at 1, as on a phone.
        fragment(a, HomeFragment.class).mRecyclerView.setItemAnimator(null);
        // The throwaway enqueue uses up the shadow's first id, so the row's own download is the
        // request read with getRequest(1).
        app.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/x")));
        r.findViewById(R.id.downloadImageView).performClick();
        DownloadManager.Request req = downloads().getRequest(1);
        // The destination is lesson01.wav in the audio folder, and the row shows its progress view
        // while the download runs.
        assertEquals(Uri.fromFile(audioFile("lesson01.wav")), shadowOf(req).getDestination());
        assertEquals(View.VISIBLE, r.findViewById(R.id.downloadProgressView).getVisibility());
        // Setting the status to successful ends the download as far as the app can see. It must
        // then toast "Downloaded" and store the key.
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitFor(() -> "Downloaded".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Util.checkKey(app, "f_downloads", FIRST));

        // The file is created by hand so the delete has a real file to remove.
        assertTrue(audioFile("lesson01.wav").createNewFile());
        r.findViewById(R.id.downloadImageView).performClick();
        yes();
        assertFalse(audioFile("lesson01.wav").exists());
        assertFalse(Util.checkKey(app, "f_downloads", FIRST));

        // The row is looked up again because rebinding may have put FIRST in a different child
        // view.
        row(fragment(a, HomeFragment.class).mRecyclerView, FIRST).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        // The extra is a ParseProxyObject that carries the lesson's title.
        assertEquals(FIRST, ((ParseProxyObject) next.getSerializableExtra("testObject")).getString("title"));
    }

    // The Home screen's rows download to the same folder and keep the title once done; the file can then be deleted.
    @Test
    public void homeRowDownloads() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first recyclerview inside the pager's view tree is taken as Home's list.
        RecyclerView home = a.findViewById(R.id.pager).findViewById(R.id.recyclerview);
        waitFor(() -> row(home, FIRST) != null);
        View r = row(home, FIRST);
        // Same throwaway request, for the same reason as in the test above.
        app.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/x")));
        r.findViewById(R.id.downloadImageView).performClick();
        DownloadManager.Request req = downloads().getRequest(1);
        assertEquals(Uri.fromFile(audioFile("lesson01.wav")), shadowOf(req).getDestination());
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitFor(() -> "Downloaded".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Util.checkKey(app, "f_downloads", FIRST));

        // The same row, whichever lesson it shows once rebound, deletes that lesson's file.
        String shown = ((TextView) r.findViewById(R.id.sectionTextView)).getText().toString();
        File file = audioFile(Util.getFileNameFromUrl(lesson(shown).getString("audio")));
        assertTrue(file.createNewFile());
        r.findViewById(R.id.downloadImageView).performClick();
        yes();
        // Confirming the delete toasts "Deleted" and removes the file.
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
    }

    // Section "4" has no download button; delete is refused while a download runs; offline without the file nothing is enqueued.
    @Test
    public void downloadRules() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, allLessonsRow(a, "Planning a Holiday").findViewById(R.id.downloadImageView).getVisibility());

        // The throwaway request comes first so the row's download gets the id the app expects.
        app.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/x")));
        View r = allLessonsRow(a, FIRST);
        r.findViewById(R.id.downloadImageView).performClick();
        assertTrue(audioFile("lesson01.wav").createNewFile());
        // A second click while the download is still running asks to delete. After yes() the app
        // toasts "Downloading..." and keeps the file.
        r.findViewById(R.id.downloadImageView).performClick();
        yes();
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
        assertTrue(audioFile("lesson01.wav").exists());

        goOffline();
        allLessonsRow(a, "Ordering a Coffee").findViewById(R.id.downloadImageView).performClick();
        assertEquals(app.getString(R.string.str_connection), ShadowToast.getTextOfLatestToast());
        // Two requests, the throwaway and FIRST's download, so the offline click enqueued nothing.
        assertEquals(2, downloads().getRequestCount());
    }

    // Without the storage permission, opening or downloading a lesson shows PermissionsHelper's dialog instead.
    @Test
    public void withoutPermissionTheHelperAsks() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View r = allLessonsRow(a, FIRST);
        // The permission is denied only after the row is shown, so the list itself loaded
        // normally.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        r.performClick();
        // No activity starts, and the dialog is showing instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        r.findViewById(R.id.downloadImageView).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // This test made no throwaway request, so a count of 0 means the download click enqueued
        // nothing.
        assertEquals(0, downloads().getRequestCount());
    }
}
