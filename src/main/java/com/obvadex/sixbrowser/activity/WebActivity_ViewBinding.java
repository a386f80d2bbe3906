package com.obvadex.sixbrowser.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.flyco.tablayout.CommonTabLayout;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.base.BrowserViewPager;

public class WebActivity_ViewBinding<T extends WebActivity> implements Unbinder {
    protected T target;

    private View view2131755317;

    private View view2131755384;

    private View view2131755387;

    private View view2131755390;

    private View view2131755393;

    private View view2131755395;

    private View view2131755396;

    private View view2131755209;

    @UiThread
    public WebActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.tv_search, "field 'tvSearch' and method 'onViewClicked'");
        target.tvSearch = Utils.castView(view, R.id.tv_search, "field 'tvSearch'", TextView.class);
        view2131755317 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.checkbox = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'checkbox'", CheckBox.class);
        target.tab = Utils.findRequiredViewAsType(source, R.id.tab, "field 'tab'", CommonTabLayout.class);
        target.rlTab = Utils.findRequiredViewAsType(source, R.id.rl_tab, "field 'rlTab'", RelativeLayout.class);
        target.lyTop = Utils.findRequiredViewAsType(source, R.id.ly_top, "field 'lyTop'", LinearLayout.class);
        target.iv_back = Utils.findRequiredViewAsType(source, R.id.browser_iv_back, "field 'iv_back'", ImageView.class);
        target.browserTvBack = Utils.findRequiredViewAsType(source, R.id.browser_tv_back, "field 'browserTvBack'", TextView.class);
        view = Utils.findRequiredView(source, R.id.browser_back, "field 'browserBack' and method 'onViewClicked'");
        target.browserBack = Utils.castView(view, R.id.browser_back, "field 'browserBack'", LinearLayout.class);
        view2131755384 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.iv_forward = Utils.findRequiredViewAsType(source, R.id.browser_iv_forward, "field 'iv_forward'", ImageView.class);
        target.browserTvForward = Utils.findRequiredViewAsType(source, R.id.browser_tv_forward, "field 'browserTvForward'", TextView.class);
        view = Utils.findRequiredView(source, R.id.browser_forward, "field 'browserForward' and method 'onViewClicked'");
        target.browserForward = Utils.castView(view, R.id.browser_forward, "field 'browserForward'", LinearLayout.class);
        view2131755387 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.browserIvHome = Utils.findRequiredViewAsType(source, R.id.browser_iv_home, "field 'browserIvHome'", ImageView.class);
        target.browserTvHome = Utils.findRequiredViewAsType(source, R.id.browser_tv_home, "field 'browserTvHome'", TextView.class);
        view = Utils.findRequiredView(source, R.id.browser_home, "field 'browserHome' and method 'onViewClicked'");
        target.browserHome = Utils.castView(view, R.id.browser_home, "field 'browserHome'", LinearLayout.class);
        view2131755390 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.browser_window, "field 'browserWindow' and method 'onViewClicked'");
        target.browserWindow = Utils.castView(view, R.id.browser_window, "field 'browserWindow'", LinearLayout.class);
        view2131755393 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.browser_menu, "field 'browserMenu' and method 'onViewClicked'");
        target.browserMenu = Utils.castView(view, R.id.browser_menu, "field 'browserMenu'", LinearLayout.class);
        view2131755395 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.browser_more, "field 'browserMore' and method 'onViewClicked'");
        target.browserMore = Utils.castView(view, R.id.browser_more, "field 'browserMore'", LinearLayout.class);
        view2131755396 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.browserWebview = Utils.findRequiredViewAsType(source, R.id.browser_webview, "field 'browserWebview'", BrowserViewPager.class);
        target.fl_shadow = Utils.findRequiredViewAsType(source, R.id.browser_shadow, "field 'fl_shadow'", FrameLayout.class);
        target.browserProgress = Utils.findRequiredViewAsType(source, R.id.browser_progress, "field 'browserProgress'", ProgressBar.class);
        target.edtSearch = Utils.findRequiredViewAsType(source, R.id.edt_search, "field 'edtSearch'", EditText.class);
        target.tv_window = Utils.findRequiredViewAsType(source, R.id.browser_tv_window, "field 'tv_window'", TextView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.layBottom = Utils.findRequiredView(source, R.id.lay_bottom, "field 'layBottom'");
        view = Utils.findRequiredView(source, R.id.tv_refresh, "field 'tvRefresh' and method 'onViewClicked'");
        target.tvRefresh = Utils.castView(view, R.id.tv_refresh, "field 'tvRefresh'", TextView.class);
        view2131755209 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked();
            }
        });
        target.rlyError = Utils.findRequiredViewAsType(source, R.id.rly_error, "field 'rlyError'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.tvSearch = null;
        target.checkbox = null;
        target.tab = null;
        target.rlTab = null;
        target.lyTop = null;
        target.iv_back = null;
        target.browserTvBack = null;
        target.browserBack = null;
        target.iv_forward = null;
        target.browserTvForward = null;
        target.browserForward = null;
        target.browserIvHome = null;
        target.browserTvHome = null;
        target.browserHome = null;
        target.browserWindow = null;
        target.browserMenu = null;
        target.browserMore = null;
        target.browserWebview = null;
        target.fl_shadow = null;
        target.browserProgress = null;
        target.edtSearch = null;
        target.tv_window = null;
        target.tvTitle = null;
        target.layBottom = null;
        target.tvRefresh = null;
        target.rlyError = null;

        view2131755317.setOnClickListener(null);
        view2131755317 = null;
        view2131755384.setOnClickListener(null);
        view2131755384 = null;
        view2131755387.setOnClickListener(null);
        view2131755387 = null;
        view2131755390.setOnClickListener(null);
        view2131755390 = null;
        view2131755393.setOnClickListener(null);
        view2131755393 = null;
        view2131755395.setOnClickListener(null);
        view2131755395 = null;
        view2131755396.setOnClickListener(null);
        view2131755396 = null;
        view2131755209.setOnClickListener(null);
        view2131755209 = null;

        this.target = null;
    }
}
