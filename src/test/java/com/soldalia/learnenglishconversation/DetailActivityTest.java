/*
 * Robolectric tests of the lesson detail screen, driven through the app-wide JcPlayerView that
 * MyApplication holds. Each test fetches a seeded lesson from the backend, and open() registers
 * fake media for it before starting the activity. Tests then click the player's buttons, menu
 * items or dialog rows and poll with waitFor. They check the shadow MediaPlayer's state and data
 * source, toasts, dialogs, notifications and the key sets Util keeps in SharedPreferences. The
 * sets used are "f_favorites", "f_playlist" and "f_downloads", and the lesson title is the key in
 * each.
 */
package com.soldalia.learnenglishconversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.parse.ParseObject;
import com.soldalia.learnenglishconversation.adapter.ListVocabularyAdapter;
import com.soldalia.learnenglishconversation.jcplayer.JcPlayerView;
import com.soldalia.learnenglishconversation.utilities.Util;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DetailActivityTest extends AppTestBase {

    private static final String NEIGHBOUR = "Meeting a New Neighbour";
    /**
     * Shadow of the most recently created MediaPlayer, replaced by the create listener each time
     * the app builds a new player; tests keep an older value to notice when a new one appears.
     */
    private ShadowMediaPlayer media;

    /**
     * Path a download is expected to land at: external storage, then AUDIO_FOLDER, then the last
     * URL segment; an "audio" URL ending in "/talk.wav?v=2" gives
     * ".../LearnEnglishConversation/talk.wav".
     */
    private static String localFile(ParseObject lesson) {
        return Environment.getExternalStorageDirectory() + "/" + Util.AUDIO_FOLDER + "/" + Util.getFileNameFromUrl(lesson.getString("audio"));
    }

    private ActivityController<DetailActivity> open(ParseObject lesson) {
        // 12000 ms of audio with no preparation delay; the same info is registered for the remote
        // URL and the local file, so playback works both before and after a download.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(12000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(lesson.getString("audio")), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(localFile(lesson)), info);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
        return openLesson(lesson);
    }

    private JcPlayerView player() {
        return ((MyApplication) app).player;
    }

    /**
     * True only once some player exists and is STARTED, so waitFor can poll it from the moment the
     * lesson opens.
     */
    private boolean playing() {
        return media != null && media.getState() == ShadowMediaPlayer.State.STARTED;
    }

    /**
     * Depth-first search of the view tree for the first RecyclerView; returns null when a branch
     * or the whole tree has none.
     */
    private static RecyclerView list(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Assumes the row's background is a plain ColorDrawable; any other drawable throws
     * ClassCastException.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test // title, level, transcript and vocabulary pages, the shared player's controls, favourite and playlist keys
    public void lessonShowsPagesPlayerAndKeepsFavouriteAndPlaylist() throws Exception {
        ParseObject lesson = lesson(NEIGHBOUR);
        DetailActivity activity = open(lesson).get();
        assertEquals(NEIGHBOUR, activity.getSupportActionBar().getTitle());
        assertEquals("Level 1", activity.getSupportActionBar().getSubtitle());
        ViewPager pager = activity.findViewById(R.id.container);
        // The pager fills its pages through the main looper, so the test waits for both the
        // transcript page (child 0) and the vocabulary page (child 1).
        waitFor(() -> pager.getChildCount() == 2);
        TextView transcript = pager.getChildAt(0).findViewById(R.id.section_label);
        assertTrue(transcript.getText().toString().startsWith("Hello, I have just moved in next door."));
        RecyclerView words = pager.getChildAt(1).findViewById(R.id.recyclerView);
        assertTrue(words.getAdapter() instanceof ListVocabularyAdapter);
        // The seeded lesson's vocabulary is expected to yield three rows in the adapter.
        assertEquals(3, words.getAdapter().getItemCount());

        JcPlayerView player = player();
        // The single shared player is moved into this activity's player container rather than
        // created per screen.
        assertSame(activity.findViewById(R.id.linearLayout_player_detail), player.getParent());
        player.btnPlay.performClick();
        waitFor(this::playing);
        // No file is downloaded yet, so playback uses the remote "audio" URL.
        assertEquals(DataSource.toDataSource(lesson.getString("audio")), media.getDataSource());
        player.btnPlay.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
        // Next and Prev each build a new MediaPlayer, so the wait requires a different shadow than
        // before the click, and one that is playing.
        for (ImageButton button : new ImageButton[]{player.btnNext, player.btnPrev}) {
            ShadowMediaPlayer before = media;
            button.performClick();
            waitFor(() -> media != before && playing());
        }

        // One tap each on favourite and playlist adds the title to its set; a second favourite tap
        // removes it again.
        player.btnFavorites.performClick();
        player.btnPlaylist.performClick();
        assertTrue(Util.checkKey(activity, "f_favorites", NEIGHBOUR) && Util.checkKey(activity, "f_playlist", NEIGHBOUR));
        player.btnFavorites.performClick();
        assertFalse(Util.checkKey(activity, "f_favorites", NEIGHBOUR));
    }

    @Test // download with its progress dialog keeps "f_downloads" and plays the file; delete after confirming; Stop
    public void downloadPlaysLocalFileThenDeleteAfterConfirming() throws Exception {
        ParseObject lesson = lesson(NEIGHBOUR);
        DetailActivity activity = open(lesson).get();
        JcPlayerView player = player();
        player.btnDownload.performClick();
        // The download shows a ProgressDialog at once, and the test waits for the dialog to close
        // before checking the results.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        assertEquals("Downloaded", ShadowToast.getTextOfLatestToast());
        assertTrue(Util.checkKey(activity, "f_downloads", NEIGHBOUR));
        // After a download, the download button turns into a delete button.
        assertEquals(R.drawable.ic_delete_black_24dp, shadowOf(player.btnDownload.getDrawable()).getCreatedFromResId());
        player.btnPlay.performClick();
        waitFor(this::playing);
        assertEquals(DataSource.toDataSource(localFile(lesson)), media.getDataSource());

        // A tap on the now-delete button asks for confirmation; yes() presses the positive button
        // and runs the looper.
        player.btnDownload.performClick();
        yes();
        waitFor(() -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
        // Both the file and the "f_downloads" key must be gone, and playback then falls back to
        // the remote URL.
        assertFalse(Util.checkFile(Util.getFileNameFromUrl(lesson.getString("audio"))) || Util.checkKey(activity, "f_downloads", NEIGHBOUR));
        player.btnPlay.performClick();
        waitFor(this::playing);
        assertEquals(DataSource.toDataSource(lesson.getString("audio")), media.getDataSource());

        player.btnDownload.performClick();
        // progress still refers to the first download's dialog, so this relies on the screen
        // reusing one ProgressDialog; its negative button stops the download before any key is
        // stored.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !progress.isShowing());
        assertFalse(Util.checkKey(activity, "f_downloads", NEIGHBOUR));
    }

    @Test // without "listWords" the vocabulary page shows the "words" HTML; a level stored with spaces is read; a missing audio file fails to download
    public void wordsHtmlWithoutListWordsAndFailedDownload() throws Exception {
        ParseObject lesson = lesson(NEIGHBOUR);
        // These edits only change the fetched object; open() copies them into the proxy, so the
        // server data stays as it was.
        lesson.remove("listWords");
        lesson.put("level", " 1 ");
        // Points at a path on the local server that has no such file, so the download must fail.
        lesson.put("audio", "http://127.0.0.1:1337/audio/missing.wav");
        DetailActivity activity = open(lesson).get();
        assertEquals("Level 1", activity.getSupportActionBar().getSubtitle());
        ViewPager pager = activity.findViewById(R.id.container);
        waitFor(() -> pager.getChildCount() == 2);
        TextView words = pager.getChildAt(1).findViewById(R.id.section_label);
        assertTrue(words.getText().toString().contains("welcome: to greet someone who has arrived"));
        player().btnDownload.performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertFalse(Util.checkFile("missing.wav") || Util.checkKey(activity, "f_downloads", NEIGHBOUR));
    }

    @Test // a download cut off part way says so and leaves no file behind
    public void downloadCutOffLeavesNoFile() throws Exception {
        // Port 0 takes any free loopback port, with a backlog of 5.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread answers = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket client = server.accept()) {
                            // The request is read once, at most 4096 bytes, and never parsed;
                            // every connection gets the same reply.
                            client.getInputStream().read(new byte[4096]);
                            OutputStream out = client.getOutputStream();
                            // The chunk header promises 0x1000 = 4096 bytes, but only 2048 are
                            // sent before the socket closes, so the body ends part way.
                            out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n".getBytes(StandardCharsets.US_ASCII));
                            out.write(new byte[2048]);
                            out.flush();
                        }
                    }
                } catch (IOException closed) {
                }
            });
            answers.start();
            ParseObject lesson = lesson(NEIGHBOUR);
            lesson.put("audio", "http://127.0.0.1:" + server.getLocalPort() + "/cut.wav");
            open(lesson);
            player().btnDownload.performClick();
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
            // No partial file may remain under the audio folder.
            assertFalse(Util.checkFile("cut.wav"));
        }
    }

    @Test // offline without the file: controls disabled and warnings; online again they are enabled
    public void offlineWithoutFileDisablesPlayerUntilOnline() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The connected state is saved so it can be restored after goOffline().
        NetworkInfo online = cm.getActiveNetworkInfo();
        ParseObject lesson = lesson(NEIGHBOUR);
        goOffline();
        open(lesson);
        JcPlayerView player = player();
        assertFalse(player.btnPlay.isEnabled() || player.btnPrev.isEnabled() || player.btnNext.isEnabled());
        player.btnDownload.performClick();
        // Toasts are counted from the start of the test: one appears while opening offline and one
        // on the download tap, and the last is the connection message.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.str_connection), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        // A new activity opened online checks the connection again and enables the same shared
        // player's controls.
        open(lesson);
        assertTrue(player.btnPlay.isEnabled() && player.btnPrev.isEnabled() && player.btnNext.isEnabled());
    }

    @Test // tapping a line seeks there and highlights it; as the audio plays on, the highlight follows on the main thread
    public void listenBySentenceSeeksToTappedLineAndFollowsTheAudio() throws Exception {
        DetailActivity activity = open(lesson(NEIGHBOUR)).get();
        shadowOf(activity).clickMenuItem(R.id.action_listen_sentence);
        RecyclerView lines = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Four transcript lines are expected; row 1 is the second sentence.
        waitFor(() -> lines.getChildCount() == 4);
        TextView line = lines.getChildAt(1).findViewById(R.id.title);
        assertEquals("Oh, welcome! My name is Anna.", line.getText().toString());
        line.performClick();
        waitFor(this::playing);
        // Tapping the second line seeks to a position between 3000 and 6000 ms.
        assertTrue(media.getCurrentPositionRaw() >= 3000 && media.getCurrentPositionRaw() < 6000);
        assertEquals(Color.GRAY, background(lines.getChildAt(1)));
        Set<Thread> notifiers = ConcurrentHashMap.newKeySet();
        // Records the thread of each item-range change the adapter announces while the highlight
        // moves.
        lines.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifiers.add(Thread.currentThread());
            }
        });
        waitFor(() -> background(lines.getChildAt(2)) == Color.GRAY);
        // The set must hold exactly the test's own thread, which proves at least one change was
        // announced and that each came on the main thread.
        assertEquals(Collections.singleton(Thread.currentThread()), notifiers);
        assertEquals(Color.TRANSPARENT, background(lines.getChildAt(1)));
    }

    @Test // leaving a playing lesson notifies with its title; reopening it keeps playing, another lesson stops it
    public void leavingPlayingLessonNotifiesAndOnlyAnotherLessonStopsIt() throws Exception {
        ActivityController<DetailActivity> first = open(lesson(NEIGHBOUR));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A pause and resume with nothing playing must post no notification.
        first.pause().resume();
        assertEquals(0, shadowOf(notifications).size());
        player().btnPlay.performClick();
        waitFor(this::playing);
        first.pause();
        assertEquals(NEIGHBOUR, shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());

        // The player is kept so its state can be checked after other activities open.
        ShadowMediaPlayer audio = media;
        open(lesson(NEIGHBOUR));
        waitFor(() -> true);
        // Reopening the same lesson leaves the earlier player running.
        assertEquals(ShadowMediaPlayer.State.STARTED, audio.getState());
        open(lesson("Ordering a Coffee"));
        // Opening a different lesson releases the old player (END), and the notification is
        // cleared.
        assertEquals(ShadowMediaPlayer.State.END, audio.getState());
        assertEquals(0, shadowOf(notifications).size());
    }
}
