package com.soldalia.learnenglishconversation.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences, kept in the default preferences file (<package>_preferences), e.g.
 * "remind_lookup" once a word has been looked up.
 */
public class AppHelper {

    private final SharedPreferences mPrefs;

    public AppHelper(Context context) {
        mPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public void setBoolPref(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
