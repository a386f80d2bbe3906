/*
 * Wraps the app's default SharedPreferences with typed put and get calls. Each put opens a fresh
 * editor and commits with apply, which updates memory at once and writes to disk in the
 * background.
 */
package com.obvadex.sixbrowser.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SPHelper {
    Context context;

    SharedPreferences sp;
    SharedPreferences.Editor editor;

    public SPHelper(Context c) {
        this.context = c;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sp.edit();
    }

    public void putString(String key, String value) {
        editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getString(String key) {

        return sp.getString(key, null);
    }

    public void putInt(String key, int value) {
        editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public float getFloat(String key) {

        return sp.getFloat(key, 0);
    }

    public void putFloat(String key, float value) {
        editor = sp.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Returns -65535 for a missing key, as getLong does, so a stored -65535 cannot be told apart
     * from an absent key. Reading a key stored under another type throws ClassCastException.
     */
    public int getInt(String key) {

        return sp.getInt(key, -65535);
    }

    public void putLong(String key, long value) {
        editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public long getLong(String key) {

        return sp.getLong(key, -65535);
    }

    public void putBoolean(String key, boolean value) {
        editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key) {

        return sp.getBoolean(key, false);
    }

    /**
     * Removes every key in the default preferences file, not only the keys this class wrote.
     */
    public void clear() {
        editor = sp.edit();
        editor.clear();
        editor.apply();
    }

}
