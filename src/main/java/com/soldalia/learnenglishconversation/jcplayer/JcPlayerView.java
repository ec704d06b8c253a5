/*
 * Plays a list of JcAudio entries through one MediaPlayer, which is created per track by play()
 * and freed by release(). The shared state made of mediaPlayer, prepared, index and pendingSeek
 * decides what each control does: the buttons map to continueAudio, pause and move, and the seek
 * bar maps to setSeekto. Once prepareAsync completes, onPrepared applies any pending seek, starts
 * playback and starts the ticker on the main-thread handler. Every state change is reported
 * through fire(), which builds a JcStatus snapshot before calling each registered listener. stop()
 * also cancels the notification that createNotification() posts.
 */
package com.soldalia.learnenglishconversation.jcplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.soldalia.learnenglishconversation.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's audio player on MediaPlayer: play/pause, previous, next and a seek bar with the time,
 * plus the download, favourite and playlist buttons that the lesson screen sets up. btnPlay's tag
 * is the drawable it shows (R.drawable.ic_play_black while paused). The data source is only set
 * when playback starts, and preparing never blocks (prepareAsync). While playing, the position goes
 * out to the listeners every second.
 */
public class JcPlayerView extends LinearLayout {
    private static final String TAG = "JcPlayerView";
    private static final String CHANNEL_ID = "jcplayer";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * These are internal event codes for fire(); TIME_CHANGED falls to the default branch, so it
     * reaches onTimeChangedStatus.
     */
    private static final int PREPARED = 0, PLAYING = 1, PAUSED = 2, STOPPED = 3, CONTINUE = 4, COMPLETED = 5, TIME_CHANGED = 6;

    public ImageButton btnPlay, btnPrev, btnNext, btnDownload, btnFavorites, btnPlaylist;
    private SeekBar seekBar;
    private TextView txtCurrentDuration;

    private List<JcAudio> playlist = new ArrayList<>();
    private int index;
    private MediaPlayer mediaPlayer;
    /**
     * prepared is true only between onPrepared and release or an error; the MediaPlayer calls that
     * need a prepared player are guarded by it.
     */
    private boolean prepared;
    // A seek asked for before the audio is prepared; -1 means none.
    private int pendingSeek = -1;
    /**
     * Listeners are kept in the order they register, and registerStatusListener skips duplicates.
     */
    private final List<JcPlayerViewStatusListener> listeners = new ArrayList<>();
    /**
     * The main looper lets the ticker update the seek bar and text directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // The ticker only reschedules itself while the audio is playing, so pausing,
            // completion or release stops it without any extra flag.
            if (prepared && mediaPlayer.isPlaying()) {
                updateTime(mediaPlayer.getCurrentPosition());
                fire(TIME_CHANGED);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public interface JcPlayerViewStatusListener {
        void onPreparedAudioStatus(JcStatus jcStatus);

        void onCompletedAudioStatus(JcStatus jcStatus);

        void onPlayingStatus(JcStatus jcStatus);

        void onPausedStatus(JcStatus jcStatus);

        void onStopedStatus(JcStatus jcStatus);

        void onContinueAudioStatus(JcStatus jcStatus);

        void onTimeChangedStatus(JcStatus jcStatus);
    }

    public JcPlayerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_jcplayer, this, true);
        btnPlay = findViewById(R.id.btnPlay);
        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);
        btnDownload = findViewById(R.id.btnDownload);
        btnFavorites = findViewById(R.id.btnFavorites);
        btnPlaylist = findViewById(R.id.btnPlaylist);
        seekBar = findViewById(R.id.seekBar);
        txtCurrentDuration = findViewById(R.id.txtCurrentDuration);
        // resetPlayer runs after every view is found because it writes to the seek bar and the
        // time text; with nothing prepared it shows "0:00 / 0:00".
        resetPlayer();

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the icon being shown, so a play icon means the audio is paused or
                // stopped, and a pause icon means it is playing or preparing.
                if (btnPlay.getTag().equals(R.drawable.ic_play_black)) continueAudio();
                else pause();
            }
        });
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move(-1);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move(1);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek, so the setProgress calls from updateTime do not feed back
                // into setSeekto.
                if (fromUser) setSeekto(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    /**
     * Sets the audios that play, prev and next use. What is playing keeps playing; stop() first to
     * switch to another source.
     */
    public void initPlaylist(List<JcAudio> audios) {
        // The list is copied, so later changes to the caller's list do not affect the playlist; an
        // index past the end goes back to 0, for example index 4 with 3 audios.
        playlist = new ArrayList<>(audios);
        if (index >= playlist.size()) index = 0;
    }

    public void registerStatusListener(JcPlayerViewStatusListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * True while the audio plays or is being prepared to play.
     */
    public boolean isPlaying() {
        // A player that exists but is not yet prepared counts as playing, because onPrepared will
        // start it.
        return mediaPlayer != null && (!prepared || mediaPlayer.isPlaying());
    }

    /**
     * Resumes the audio, or starts the current one when nothing is prepared yet.
     */
    public void continueAudio() {
        if (playlist.isEmpty()) return;
        if (mediaPlayer == null) {
            // With no player yet, play() creates one for the current index; while the audio is
            // still preparing, this method does nothing because onPrepared will start it.
            play(index);
        } else if (prepared) {
            showPlayIcon(false);
            mediaPlayer.start();
            fire(CONTINUE);
            fire(PLAYING);
            startTicker();
        }
    }

    /**
     * Seeks to ms; before the audio is prepared the seek is kept and done once it is.
     */
    public void setSeekto(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
            updateTime(ms);
        } else {
            // The kept value is applied in onPrepared; move() discards it so a new track starts
            // from 0.
            pendingSeek = ms;
        }
    }

    /**
     * Stops and releases the audio; the next play prepares it again.
     */
    public void stop() {
        showPlayIcon(true);
        // The icon is reset even when there is no player, so the button always ends up showing
        // play.
        if (mediaPlayer == null) return;
        // STOPPED is fired before release so the status still carries the duration and position of
        // the audio being stopped.
        fire(STOPPED);
        release();
        ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * Resets what the view shows: the play icon and the seek bar at 0.
     */
    public void resetPlayer() {
        showPlayIcon(true);
        seekBar.setProgress(0);
        txtCurrentDuration.setText(format(0) + " / " + format(duration()));
    }

    /**
     * Posts a notification with the playing audio's title; tapping it brings the app back.
     */
    public void createNotification() {
        // The title comes from playlist.get(index), so an empty playlist posts nothing.
        if (playlist.isEmpty()) return;
        Context context = getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification needs a channel; creating the same channel again is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Audio player", NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_black)
                .setContentTitle(playlist.get(index).getTitle())
                .setContentText("Playing")
                .setAutoCancel(true);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage can return null, in which case the notification has no tap
        // action.
        if (intent != null)
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private void play(int i) {
        // The previous player is released and its ticker removed before a new one is made, so only
        // one MediaPlayer is alive at a time.
        release();
        index = i;
        final JcAudio audio = playlist.get(i);
        // The pause icon shows at once, so tapping during preparation goes to pause(), which
        // cancels the start.
        showPlayIcon(false);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                seekBar.setMax(mp.getDuration());
                if (pendingSeek >= 0) mp.seekTo(pendingSeek);
                // The pending seek is used at most once, so a later replay starts from 0.
                pendingSeek = -1;
                mp.start();
                fire(PREPARED);
                fire(PLAYING);
                startTicker();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(ticker);
                showPlayIcon(true);
                // The bar and time are set to the full length so they read as finished, for
                // example "2:05 / 2:05".
                updateTime(mp.getDuration());
                fire(COMPLETED);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "Cannot play " + audio.getPath() + " (" + what + ", " + extra + ")");
                // prepared is cleared before stop(), so the STOPPED status reports 0 for duration
                // and position and does not query the failed player.
                prepared = false;
                stop();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(audio.getPath());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + audio.getPath(), e);
            // A bad path or a setDataSource failure ends in the same stopped state as a playback
            // error.
            stop();
        }
    }

    private void pause() {
        if (!prepared) {
            // Still preparing (or idle): pausing gives up this start.
            stop();
            return;
        }
        handler.removeCallbacks(ticker);
        // pause() is only called on a player that is actually playing, so it is skipped after the
        // audio has completed.
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        showPlayIcon(true);
        fire(PAUSED);
    }

    // With one audio, previous and next both restart it.
    private void move(int step) {
        if (playlist.isEmpty()) return;
        pendingSeek = -1;
        // Adding the size before the modulo keeps the index positive: with 3 audios at index 0,
        // step -1 gives (0-1+3)%3 = 2, and with one audio it gives 0 in both directions.
        play((index + step + playlist.size()) % playlist.size());
    }

    private void release() {
        handler.removeCallbacks(ticker);
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        // Resetting prepared here makes duration() and fire() stop querying a released player.
        prepared = false;
    }

    private void startTicker() {
        // Removing first keeps only one ticker chain running when playback resumes several times.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    private void showPlayIcon(boolean play) {
        int res = play ? R.drawable.ic_play_black : R.drawable.ic_pause_black;
        btnPlay.setImageResource(res);
        // The tag mirrors the icon because the click handler reads it to choose between continue
        // and pause.
        btnPlay.setTag(res);
    }

    private void updateTime(int position) {
        seekBar.setProgress(position);
        txtCurrentDuration.setText(format(position) + " / " + format(duration()));
    }

    private int duration() {
        // getDuration is only asked of a prepared player; otherwise the length reads as 0.
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    private static String format(int ms) {
        // Milliseconds become m:ss; for example 125000 gives 125000/60000 = 2 minutes and
        // 125000/1000 % 60 = 5 seconds, so "2:05".
        return String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60);
    }

    private void fire(int event) {
        // STOPPED is forced for a stop event or when there is no player; otherwise the state is
        // PREPARING before onPrepared, and after it PLAYING or PAUSED according to the player.
        JcStatus.PlayState state = event == STOPPED || mediaPlayer == null ? JcStatus.PlayState.STOPPED
                : !prepared ? JcStatus.PlayState.PREPARING
                : mediaPlayer.isPlaying() ? JcStatus.PlayState.PLAYING : JcStatus.PlayState.PAUSED;
        // An empty playlist reports a null audio, and position is 0 until the audio is prepared.
        JcStatus status = new JcStatus(playlist.isEmpty() ? null : playlist.get(index), duration(),
                prepared ? mediaPlayer.getCurrentPosition() : 0, state);
        // Looping over a copy lets a listener register another listener during its callback
        // without breaking the loop.
        for (JcPlayerViewStatusListener listener : new ArrayList<>(listeners)) {
            switch (event) {
                case PREPARED: listener.onPreparedAudioStatus(status); break;
                case PLAYING: listener.onPlayingStatus(status); break;
                case PAUSED: listener.onPausedStatus(status); break;
                case STOPPED: listener.onStopedStatus(status); break;
                case CONTINUE: listener.onContinueAudioStatus(status); break;
                case COMPLETED: listener.onCompletedAudioStatus(status); break;
                default: listener.onTimeChangedStatus(status);
            }
        }
    }
}
