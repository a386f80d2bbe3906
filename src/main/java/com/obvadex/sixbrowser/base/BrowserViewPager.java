package com.obvadex.sixbrowser.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 承载网页窗口的 ViewPager，只能由代码切换窗口(与 TabBean 的当前位置保持一致)，不能滑动切换。
 */
public class BrowserViewPager extends ViewPager {

    public BrowserViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touches always go to the pages themselves.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
