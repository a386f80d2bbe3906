package com.obvadex.sixbrowser.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏颜色与字体颜色。Dark status bar text uses the light-status-bar flag of Android 6.0 (API 23),
 * so the "type" these methods pass around is 1 where that flag exists and 0 where it does not.
 */
public class StatusBarUtil {

    /**
     * 设置状态栏颜色（Android 5.0 起），color 为 ARGB 颜色值。
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * 设置状态栏黑色字体图标，返回类型：1 已设置（Android 6.0 及以上），0 系统不支持。
     */
    public static int StatusBarLightMode(Activity activity) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 1 : 0;
        StatusBarLightMode(activity, type);
        return type;
    }

    /**
     * 按已知类型设置状态栏黑色字体图标。
     */
    public static void StatusBarLightMode(Activity activity, int type) {
        if (type == 1) {
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * 按已知类型清除黑色字体，恢复白色字体图标。
     */
    public static void StatusBarDarkMode(Activity activity, int type) {
        if (type == 1) {
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
