package com.soldalia.learnenglishconversation;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps one Activity reference for the whole process, until setPlayer replaces it. The reference
 * is weak, so a destroyed Activity is not kept in memory.
 */
public class SingletonPlayer {
    private static SingletonPlayer instance;
    private WeakReference<Activity> player = new WeakReference<>(null);
    private SingletonPlayer() {
    }
    public static SingletonPlayer Instance() {
        if(instance == null) {
            instance = new SingletonPlayer();
        }
        return instance;
    }
    public Activity getPlayer() {
        return player.get();
    }
    public void setPlayer(Activity p) {
       player = new WeakReference<>(p);
    }
}
