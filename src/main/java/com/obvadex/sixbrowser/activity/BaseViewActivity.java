/*
 * Base class for toolbar screens: initNightMode makes the given Toolbar the action bar, sends its
 * back arrow to finish and colors the bar, title, arrow and status bar. Colors come from
 * ParamsUtils.isIsNight at the moment of the call, so an open screen keeps them if the mode
 * changes later.
 */
package com.obvadex.sixbrowser.activity;

import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.utils.StatusBarUtil;

/**
 * 带标题栏页面的基类。子类自己 setContentView，再用 initNightMode 设置标题栏。
 */
public class BaseViewActivity extends AppCompatActivity {

    /**
     * 设置标题栏：作为 ActionBar(菜单显示在上面)、标题、返回箭头(关闭页面)，颜色按日间/夜间模式。
     * Callers set their own menu item listener on the toolbar afterwards, replacing the one
     * setSupportActionBar installs.
     *
     * @param toolbar 标题栏
     * @param title   标题
     */
    protected void initNightMode(Toolbar toolbar, String title) {
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so this order is
        // required; showing the up arrow is what gives getNavigationIcon a drawable to tint at the
        // end.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set after setSupportActionBar, which installs its own navigation listener.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        int barColor, textColor;
        if (ParamsUtils.isIsNight()) {
            barColor = ContextCompat.getColor(this, R.color.colorPrimaryNight);
            textColor = ContextCompat.getColor(this, R.color.white);
            StatusBarUtil.StatusBarDarkMode(this, StatusBarUtil.StatusBarLightMode(this));
        } else {
            barColor = ContextCompat.getColor(this, R.color.colorPrimary);
            textColor = ContextCompat.getColor(this, R.color.black);
            StatusBarUtil.StatusBarLightMode(this, StatusBarUtil.StatusBarLightMode(this));
        }
        StatusBarUtil.setStatusBarColor(this, barColor);
        toolbar.setBackgroundColor(barColor);
        toolbar.setTitleTextColor(textColor);
        // mutate() gives this toolbar its own drawable state, so the filter does not tint other
        // users of the same icon resource.
        toolbar.getNavigationIcon().mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
    }
}
