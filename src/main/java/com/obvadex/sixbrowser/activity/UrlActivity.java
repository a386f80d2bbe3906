/*
 * Shows one web address, passed as the string extra "KEY", in a NestedWebView using the app's user
 * agent. UrlWebViewClient blocks navigation to URLs that don't start with http, file or
 * javascript, and answers requests that ADFilterUtil flags as ads with an empty response. It also
 * puts the loaded URL in the toolbar title each time a page finishes. The toolbar's copy item puts
 * the WebView's current address on the clipboard.
 */
package com.obvadex.sixbrowser.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.utils.ADFilterUtil;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.webview.NestedWebView;

/**
 * http网址
 */
public class UrlActivity extends BaseViewActivity {
    private Toolbar toolbar;
    private NestedWebView wv_content;

    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.url_copy) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                ClipData mClipData = ClipData.newPlainText("Label", wv_content.getUrl());
                cm.setPrimaryClip(mClipData);
                Toast.makeText(UrlActivity.this, "已复制当前网址", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url);
        toolbar = (Toolbar) findViewById(R.id.url_toolbar);
        wv_content = (NestedWebView) findViewById(R.id.url_content);

        wv_content.getSettings().setUserAgentString(ParamsUtils.getUserAgent());
        wv_content.setWebViewClient(new UrlWebViewClient());

        initNightMode(toolbar, "");
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        String url = getIntent().getStringExtra("KEY");
        toolbar.setTitle(url);
        wv_content.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_url, menu);
        return true;
    }

    public class UrlWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //根据协议的参数，判断是否是所需要的url
            if (!url.startsWith("http") && !url.startsWith("file") && !url.startsWith("javascript")) {
                return true;
            }
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (ADFilterUtil.hasAd(url.toLowerCase())) {
                // A response with null MIME type, encoding and data takes the place of the
                // request, so the WebView does not load the ad content.
                return new WebResourceResponse(null, null, null);
            }
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * On Lollipop and later the WebView calls this request-based overload, so the same ad
         * filter is applied here to the request's URL.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (ADFilterUtil.hasAd(url.toLowerCase())) {
                return new WebResourceResponse(null, null, null);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Sets the title to the URL that actually finished loading, which can differ from the
            // KEY extra after redirects.
            toolbar.setTitle(url);
        }
    }
}
