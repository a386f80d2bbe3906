/*
 * A WebView that takes part in nested scrolling as a child, so a parent such as a
 * CoordinatorLayout can share each vertical drag. Each move is offered to the parent first, the
 * page scrolls what is left, and any remainder the page could not use is reported back. The
 * NestedScrollingChild methods delegate to a NestedScrollingChildHelper, which keeps the parent
 * from start until stop.
 */
package com.obvadex.sixbrowser.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * 支持嵌套滑动的 WebView(可放在 CoordinatorLayout 中，滑动时联动标题栏)。开启 JavaScript 和 DOM 存储。
 */
public class NestedWebView extends WebView implements NestedScrollingChild {
    private final NestedScrollingChildHelper mChildHelper;
    /**
     * Filled by the dispatch calls with how far this view moved on screen; it is reused for every
     * event.
     */
    private final int[] mScrollOffset = new int[2];
    /**
     * Filled by the pre-scroll dispatch with how much the parent consumed.
     */
    private final int[] mScrollConsumed = new int[2];
    /**
     * Last touch y, kept in this view's current position on screen.
     */
    private int mLastY;

    public NestedWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A copy is used so offsetLocation does not change the caller's event; it is recycled once
        // the action has been handled.
        MotionEvent event = MotionEvent.obtain(ev);
        int eventY = (int) ev.getY();
        boolean result;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = eventY;
                // Nested scrolling is started on the vertical axis only.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives a positive delta: from 500 to 470 gives 30.
                int deltaY = mLastY - eventY;
                mLastY = eventY;
                // The parent (e.g. a collapsing app bar) takes its share of the scroll first and
                // may move this view. The event was measured before that move, so it is shifted
                // with the view and the page scrolls only what the parent left.
                if (dispatchNestedPreScroll(0, deltaY, mScrollConsumed, mScrollOffset)) {
                    // Worked example: the parent consumes 20 of 30, leaving 10; the view moved up
                    // 20, so the offset is -20 and both the event and mLastY move down by 20.
                    deltaY -= mScrollConsumed[1];
                    event.offsetLocation(0, -mScrollOffset[1]);
                    mLastY -= mScrollOffset[1];
                }
                // The page's own scroll is measured from getScrollY before and after the WebView
                // handles the event.
                int oldY = getScrollY();
                result = super.onTouchEvent(event);
                // Whatever the page could not scroll goes back to the parent.
                int scrolledY = getScrollY() - oldY;
                // If 10 was left and the page reached its end after 4, the remaining 6 go to the
                // parent.
                if (dispatchNestedScroll(0, scrolledY, 0, deltaY - scrolledY, mScrollOffset)) {
                    // A parent that moves the view again shifts the saved y, so the next delta is
                    // not distorted.
                    mLastY -= mScrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel end the nested scroll before the WebView handles the event.
                stopNestedScroll();
                result = super.onTouchEvent(event);
                break;
            // Other actions, such as a second pointer, go to the WebView unchanged.
            default:
                result = super.onTouchEvent(event);
                break;
        }
        event.recycle();
        return result;
    }

    /**
     * Each NestedScrollingChild method below forwards to the helper, so the helper alone tracks
     * whether nested scrolling is enabled and which parent is taking part.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        mChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        mChildHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
