/*
 * Reads display metrics from the application context on every call and converts between dp and px
 * with its density. For example, at density 2.75, dpToPxInt(10) gives 27.5 + 0.5 = 28, and at
 * density 3, pxToDpInt(100) gives 33.33 + 0.5, truncated to 33.
 */
package com.obvadex.sixbrowser.utils;

import android.util.DisplayMetrics;

import com.obvadex.sixbrowser.MyApplication;

/**
 * 屏幕尺寸与 dp/px 换算，取自应用 Context 的显示参数。
 */
public class ScreenUtils {

    private static DisplayMetrics getMetrics() {
        return MyApplication.getContext().getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return getMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getMetrics().heightPixels;
    }

    public static float dpToPx(float dp) {
        return dp * getMetrics().density;
    }

    /**
     * Rounded to the nearest pixel.
     */
    public static int dpToPxInt(float dp) {
        return (int) (dpToPx(dp) + 0.5f);
    }

    /**
     * Rounded to the nearest dp.
     */
    public static int pxToDpInt(float px) {
        return (int) (px / getMetrics().density + 0.5f);
    }
}
