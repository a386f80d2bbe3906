package com.obvadex.sixbrowser.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.gyf.barlibrary.ImmersionBar;
import com.obvadex.sixbrowser.R;

/**
 * 书籍浏览页面的基类。onCreate 设置 getLayoutId 的布局，状态栏透明，布局中的 status_bar_view
 * 占住状态栏的高度。子类在 super.onCreate 之后绑定控件。
 */
public abstract class BaseBookActivity extends AppCompatActivity {
    /**
     * 状态栏占位控件，高度等于状态栏
     */
    protected View status_bar_view;
    private ImmersionBar mImmersionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // The content is drawn under the transparent status bar, so the spacer keeps it clear.
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.init();
        status_bar_view = findViewById(R.id.status_bar_view);
        ImmersionBar.setStatusBarView(this, status_bar_view);
    }

    /**
     * @return 页面的布局id
     */
    protected abstract int getLayoutId();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImmersionBar.destroy();
    }
}
