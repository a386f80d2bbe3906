/*
 * Reports whether a URL, once its scheme is removed, begins with any non-empty entry of
 * MyApplication.adUrls.
 */
package com.obvadex.sixbrowser.utils;

import android.text.TextUtils;

import com.obvadex.sixbrowser.MyApplication;

public class ADFilterUtil {
    public static boolean hasAd(String url) {
        boolean ad = false;
        String ads = url.replace("http://", "").replace("https://", "");
        for (String host : MyApplication.adUrls) {
            // Empty entries are skipped because every string starts with an empty string.
            if (!TextUtils.isEmpty(host) && ads.startsWith(host)) {
                LogUtils.d("ADFilter:拦截广告-" + host + " ; " + ads);
                ad = true;
                break;
            }
        }
        return ad;
    }
}
