package com.obvadex.sixbrowser.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvadex.sixbrowser.MyApplication;

/**
 * One shared wrapper of the app's default shared preferences (the same file SPHelper uses).
 * Every put is applied asynchronously.
 */
public class SharedPreferencesUtil {
    private static SharedPreferencesUtil instance;

    private SharedPreferencesUtil() {
    }

    public static SharedPreferencesUtil getInstance() {
        if (instance == null) {
            instance = new SharedPreferencesUtil();
        }
        return instance;
    }

    /**
     * Looked up on each call, so it always belongs to the current application context.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
    }

    /**
     * Returns null for a missing key.
     */
    public String getString(String key) {
        return prefs().getString(key, null);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
