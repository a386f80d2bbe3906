/*
 * Debug-only logging wrappers. isDebug starts false, so nothing is written until setDebug(true).
 * d, b and v differ only in the tag, and v adds the prefix Browser- to the caller's tag.
 */
package com.obvadex.sixbrowser.utils;

import android.util.Log;

public class LogUtils {

    private static final String KERNEL = "内核";
    private static final String BROWSER = "视图";
    private static boolean isDebug;

    public static void setDebug(boolean debug) {
        isDebug = debug;
    }


    public static void d(String log) {
        if (isDebug) {
            Log.d(KERNEL, log);
        }
    }

    public static void b(String log) {
        if (isDebug) {
            Log.d(BROWSER, log);
        }
    }

    public static void v(String tag, String log) {
        if (isDebug) {
            Log.d("Browser-" + tag, log);
        }
    }
}
