/*
 * ViewPager that ignores all touches, so pages change only through setCurrentItem in code, and the
 * child pages receive every touch.
 */
package com.obvadex.sixbrowser.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 主页面的 ViewPager，只能由代码切换页面，不能滑动切换。
 */
public class MainViewPager extends ViewPager {

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touches always go to the pages themselves.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An unconsumed touch on the pager itself goes back up to its parent.
        return false;
    }
}
