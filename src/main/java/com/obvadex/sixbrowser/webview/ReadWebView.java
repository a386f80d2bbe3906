/*
 * Builds a WebView that is fully set up in its constructor, so callers need nothing more.
 */
package com.obvadex.sixbrowser.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * 阅读模式用的后台 WebView，不放进布局。开启 JavaScript 并使用 ReadWebViewClient：页面加载完成后
 * 注入规则脚本，把网页源码交给调用者注册的 local_obj.showSource(html, url)。
 */
public class ReadWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public ReadWebView(Context context) {
        super(context);
        // JavaScript is on before any load, so the client's injected script can run on the first
        // page.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new ReadWebViewClient());
    }
}
