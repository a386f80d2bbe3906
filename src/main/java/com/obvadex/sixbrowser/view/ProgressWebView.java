/*
 * A WebView that places a thin horizontal ProgressBar at its top-left corner and drives it from
 * WebChromeClient progress reports. The bar and the two clients are set up in the constructor, so
 * each instance loads pages itself and shows their progress without further calls.
 */
package com.obvadex.sixbrowser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * 顶部带加载进度条的 WebView。开启 JavaScript，页面中的链接在本控件内打开。
 */
public class ProgressWebView extends WebView {
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The 3dp height is converted with the screen density, so at density 2 the bar is 6px
        // tall.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        // WebView extends AbsoluteLayout, so the bar takes AbsoluteLayout parameters, with x and y
        // both 0.
        addView(progressBar, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 0, 0));
        getSettings().setJavaScriptEnabled(true);
        // Returning false lets the WebView load every link itself instead of handing it out.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        // The reported progress runs from 0 to 100, which fits the ProgressBar's default maximum
        // of 100.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides once the page has fully loaded and shows again for the next one.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }

}
