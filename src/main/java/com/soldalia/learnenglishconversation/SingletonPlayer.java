package com.soldalia.learnenglishconversation;

import android.app.Activity;

/**
 * Keeps one Activity reference for the whole process. It stays referenced until setPlayer replaces
 * it.
 */
public class SingletonPlayer {
    private static SingletonPlayer instance;
    private Activity player;
    private SingletonPlayer() {
    }
    public static SingletonPlayer Instance() {
        if(instance == null) {
            instance = new SingletonPlayer();
        }
        return instance;
    }
    public Activity getPlayer() {
        return player;
    }
    public void setPlayer(Activity p) {
       player = p;
    }
}
