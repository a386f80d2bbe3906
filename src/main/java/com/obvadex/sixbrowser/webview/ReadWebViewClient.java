/*
 * A WebViewClient for reading-mode pages. It answers ad-filtered requests with empty responses and
 * stops the WebView from loading other schemes. After a page finishes, it injects that page's rule
 * script, with the callback renamed to showSource, and records the page in history. oldTime is
 * kept between calls, so finish events within one second of the last handled one are ignored.
 */
package com.obvadex.sixbrowser.webview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.utils.ADFilterUtil;
import com.obvadex.sixbrowser.utils.LogUtils;
import com.obvadex.sixbrowser.utils.StaticUtils;

/**
 * 当前类主要处理网页的阅读模式页面加载情况
 */
public class ReadWebViewClient extends WebViewClient {
    private final String TAG = ReadWebViewClient.class.getSimpleName();
    private long oldTime=0,currentTime=0;
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true for any URL that does not start with http, file or javascript stops the
        // WebView from loading it, and nothing else here handles it. https passes because it
        // starts with http.
        return !url.startsWith("http") && !url.startsWith("file") &&
                !url.startsWith("javascript");
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (ADFilterUtil.hasAd(url.toLowerCase())) {
            // A response with null MIME type, encoding and stream gives the page an empty resource
            // in place of the flagged one.
            return new WebResourceResponse(null, null, null);
        }
        return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      WebResourceRequest request) {
        // This overload receives a WebResourceRequest instead of a URL string and applies the same
        // ad check.
        String url = request.getUrl().toString();
        if (ADFilterUtil.hasAd(url.toLowerCase())) {
            return new WebResourceResponse(null, null, null);
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogUtils.v(TAG, "当前url:"+view.getUrl()+";新加载url:"+url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        currentTime= System.currentTimeMillis();
        LogUtils.v(TAG, "当前url:"+view.getUrl()+";加载完成url:"+url);
        // Finishes for flagged URLs, or within 1000 ms of the last handled one, do nothing, and
        // they also skip super.onPageFinished.
        if (!ADFilterUtil.hasAd(url.toLowerCase())&&currentTime-oldTime>1000) {
            oldTime=currentTime;
            // Renaming replaceScript to showSource routes the HTML to the bridge's showSource
            // method. The Handler posts to the looper of the thread calling onPageFinished, and
            // the script runs 500 ms later.
            final String scriptStr = StaticUtils.getScriptWithUrl(url).replace("replaceScript", "showSource");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl(scriptStr);
                }
            }, 500);
            String title = view.getTitle();
            DataManager.getInstance().saveHistory(url, title);

            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any certificate error cancels the load instead of proceeding.
        handler.cancel();
    }
}
