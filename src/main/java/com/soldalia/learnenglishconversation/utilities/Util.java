package com.soldalia.learnenglishconversation.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.soldalia.learnenglishconversation.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared helpers: network state, the values lessons are filtered by, key sets kept in
 * SharedPreferences, the audio folder, the storage permission, vocabulary parsing, the banner ad
 * and the rating prompt.
 */
public class Util {

    /** Folder under external storage that downloads write to and deletes remove from. */
    public static final String AUDIO_FOLDER = "LearnEnglishConversation";

    private static final String PREF_RATE = "rate_app";
    private static final int OPENS_UNTIL_PROMPT = 5;

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean checkConnect(Context context) {
        return isOnline(context);
    }

    /** Levels the app shows, as stored in the "level" field. */
    public static List<String> getLevel() {
        return new ArrayList<>(Arrays.asList("1", "2", "3"));
    }

    /** "post" values of lessons that are shown. */
    public static List<String> getPost() {
        return new ArrayList<>(Arrays.asList("1"));
    }

    //          K E Y   S E T S   (one SharedPreferences file per set, each key stored as its own value)

    public static void addKey(Context context, String name, String key) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, key).apply();
    }

    public static void removeKey(Context context, String name, String key) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    public static boolean checkKey(Context context, String name, String key) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).contains(key);
    }

    public static List<String> getListKey(Context context, String name) {
        return new ArrayList<>(context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().keySet());
    }

    //          A U D I O   F I L E S

    /** The last path segment of the URL, without query or fragment; "" for null. */
    public static String getFileNameFromUrl(String url) {
        if (url == null) return "";
        String path = url.split("[?#]", 2)[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Whether the file is in the audio folder under external storage. */
    public static boolean checkFile(String fileName) {
        if (fileName == null || fileName.isEmpty()) return false;
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + AUDIO_FOLDER);
        return new File(dir, fileName).isFile();
    }

    public static boolean checkPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    //          V O C A B U L A R Y   ("word:meaning" entries joined by "|")

    public static String[] getVocabularies(String listWords) {
        return splitWords(listWords, 0);
    }

    public static String[] getMeaningVocabularies(String listWords) {
        return splitWords(listWords, 1);
    }

    /** Column 0 is the text before the first ':', column 1 the text after it ("" if none). */
    private static String[] splitWords(String listWords, int column) {
        if (listWords == null || listWords.trim().isEmpty()) return new String[0];
        String[] entries = listWords.split("\\|");
        String[] result = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String[] parts = entries[i].split(":", 2);
            result[i] = column < parts.length ? parts[column].trim() : "";
        }
        return result;
    }

    //          A D S

    /**
     * Loads the banner R.id.adView found in root: shown online, hidden offline, and asked for an ad
     * either way. The callers' adView fields are never set, so the view is taken from root.
     */
    public static void loadAdGoogle(View root, AdView adView) {
        AdView banner = root.findViewById(R.id.adView);
        banner.setVisibility(isOnline(banner.getContext()) ? View.VISIBLE : View.GONE);
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("Ad load", "Successful");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("Ad load", "Failed");
            }
        });
        banner.loadAd(new AdRequest.Builder().build());
    }

    //          R A T I N G

    /**
     * Counts the calls (screen opens) in the "rate_app" preferences. Every OPENS_UNTIL_PROMPT-th
     * open asks to rate the app, unless "Rate now" or "No, thanks" was chosen before.
     */
    public static void ratingApp(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        final SharedPreferences prefs = activity.getSharedPreferences(PREF_RATE, Context.MODE_PRIVATE);
        if (prefs.getBoolean("dont_show_again", false)) return;
        int count = prefs.getInt("launch_count", 0) + 1;
        if (count < OPENS_UNTIL_PROMPT) {
            prefs.edit().putInt("launch_count", count).apply();
            return;
        }
        prefs.edit().putInt("launch_count", 0).apply();
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dont_show_again", true).apply();
                        String id = activity.getPackageName();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                        }
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dont_show_again", true).apply();
                    }
                })
                .show();
    }
}
