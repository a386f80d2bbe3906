/*
 * Same touch-ignoring pager as MainViewPager under its own type; it adds only the layout
 * constructor.
 */
package com.obvadex.sixbrowser.base;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 承载网页窗口的 ViewPager，只能由代码切换窗口(与 TabBean 的当前位置保持一致)，不能滑动切换。
 */
public class BrowserViewPager extends MainViewPager {

    public BrowserViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
