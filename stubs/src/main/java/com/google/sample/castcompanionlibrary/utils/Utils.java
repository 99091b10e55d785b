// Stand-in for the cast companion library's Utils: string values in the app's default
// SharedPreferences (null removes the key); written from the project's callers.
package com.google.sample.castcompanionlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Utils {
    private Utils() {
    }

    public static void saveStringToPreference(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value == null)
            editor.remove(key);
        else
            editor.putString(key, value);
        editor.commit();
    }

    public static String getStringFromPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
}
