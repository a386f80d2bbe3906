package com.obvadex.sixbrowser.utils;

import android.widget.Toast;

import com.obvadex.sixbrowser.MyApplication;

/**
 * 工具类，用来提示在界面需要弹框提示的通知信息
 */

public class ToastUtils {
    /**
     * 短时间提示
     *
     * @param str 提示的提示内容
     */
    public static void shortToast(String str) {
        showToast(Toast.LENGTH_SHORT, str);
    }

    /**
     * 长时间提示
     *
     * @param str 提示的提示内容
     */
    public static void longToast(String str) {
        showToast(Toast.LENGTH_LONG, str);
    }

    /**
     * 自定义的显示消息提示方法
     *
     * @param length 显示的持续时间
     * @param str    需要显示的消息
     */
    private static void showToast(int length, String str) {
        // Uses the application context, so a toast outlives any activity. Toast needs a thread
        // with a Looper, normally the main thread.
        Toast.makeText(MyApplication.getContext(), str, length).show();
    }
}
