/*
 * Shows one web page inside a ProgressWebView, with its title and address passed in as Intent
 * extras by jumpTo. onCreate binds the views, reads both extras, sets the header text and loads
 * the address. The back key steps back through the page history before it closes the activity, and
 * the two header buttons either finish the activity or reload the page.
 */
package com.obvadex.sixbrowser.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.view.ProgressWebView;

public class HomeWebActivity extends BaseBookActivity {

    @BindView(R.id.status_bar_view)
    View statusBarView;
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_tit)
    TextView tvTit;
    @BindView(R.id.img_refresh)
    ImageView imgRefresh;
    @BindView(R.id.webiew)
    ProgressWebView webiew;
    String url;
    String title;

    /**
     * Puts the values under the "title" and "url" keys, which onCreate reads back, so both sides
     * must use the same keys.
     */
    public static void jumpTo(Context context, String title, String url) {
        Intent intent = new Intent(context, HomeWebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home_web;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding has to happen before tvTit or webiew is touched, because the fields stay null
        // until then.
        ButterKnife.bind(this);

        // If the extra is missing, url is null and is passed to loadUrl as it is.
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        tvTit.setText(title);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        webiew.loadUrl(url);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed only while the web view has history. Otherwise the default handling
        // runs and closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webiew.canGoBack()) {
            webiew.goBack();// 返回上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @OnClick(R.id.img_back)
    public void onViewClicked() {
        finish();
    }

    @OnClick(R.id.img_refresh)
    public void onRefreshClicked() {
        webiew.reload();
    }
}
