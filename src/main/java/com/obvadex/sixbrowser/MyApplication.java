package com.obvadex.sixbrowser;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.obvadex.sixbrowser.utils.ParamsUtils;

/**
 * Holds the application context for the helpers that have none, loads the settings once per
 * process and starts Fresco before any SimpleDraweeView is inflated.
 */
public class MyApplication extends Application {
    private static Context context;

    /**
     * Set for this process after a successful share (ReadActivity).
     */
    public static boolean isVip;

    /**
     * Ad hosts, matched by ADFilterUtil.hasAd against the start of a URL without its scheme.
     */
    public static String[] adUrls = {
            "pos.baidu.com",
            "cpro.baidu.com",
            "cpro.baidustatic.com",
            "dup.baidustatic.com",
            "pagead2.googlesyndication.com",
            "googleads.g.doubleclick.net"
    };

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ScreenUtils, used by ParamsUtils.init, reads its metrics through getContext.
        context = getApplicationContext();
        ParamsUtils.init(this);
        Fresco.initialize(this);
    }
}
