package com.soldalia.learnenglishconversation.jcplayer;

/**
 * What the player reports to its listeners: the audio, its duration and the current position
 * (both in milliseconds), and the state of the player.
 */
public class JcStatus {
    public enum PlayState {PREPARING, PLAYING, PAUSED, STOPPED}

    private JcAudio jcAudio;
    private long duration;
    private long currentPosition;
    private PlayState playState;

    public JcStatus(JcAudio jcAudio, long duration, long currentPosition, PlayState playState) {
        this.jcAudio = jcAudio;
        this.duration = duration;
        this.currentPosition = currentPosition;
        this.playState = playState;
    }

    public JcAudio getJcAudio() {
        return jcAudio;
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public PlayState getPlayState() {
        return playState;
    }
}
