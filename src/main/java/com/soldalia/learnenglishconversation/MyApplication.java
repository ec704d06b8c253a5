package com.soldalia.learnenglishconversation;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.parse.Parse;
import com.soldalia.learnenglishconversation.jcplayer.JcAudio;
import com.soldalia.learnenglishconversation.jcplayer.JcPlayerView;

import java.util.List;

/**
 * The application: sets up Parse (local datastore on, server from the settings) and Fresco, loads
 * the interstitial ad and owns the one audio player that every lesson screen shows.
 */
public class MyApplication extends Application {

    public JcPlayerView player;
    /**
     * The player's place on the last lesson screen.
     */
    public LinearLayout layoutDetail;
    /**
     * Whether leaving a lesson while its audio plays shows a notification.
     */
    public boolean bCreateNotification = true;

    // The lesson whose audio the player holds.
    private String objectId;
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();

        // Parse 1.17.3's initialize() takes the datastore switch from the Configuration, so the
        // builder enables it too.
        Parse.enableLocalDatastore(this);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());

        Fresco.initialize(this);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        player = new JcPlayerView(this);
    }

    /**
     * Moves the player into the lesson's layout. The same lesson keeps playing; another lesson
     * stops the old audio and gets its own playlist.
     */
    public void playPlayerView(List<JcAudio> audios, String objectId, LinearLayout layout) {
        if (player.getParent() != null) ((ViewGroup) player.getParent()).removeView(player);
        layout.addView(player);
        if (!objectId.equals(this.objectId)) {
            player.stop();
            player.resetPlayer();
            this.objectId = objectId;
        }
        player.initPlaylist(audios);
    }

    public void displayInterstitial() {
        if (interstitialAd.isLoaded()) interstitialAd.show();
    }
}
