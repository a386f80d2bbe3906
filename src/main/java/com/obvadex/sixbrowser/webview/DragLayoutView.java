package com.obvadex.sixbrowser.webview;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 侧滑菜单布局：第一个子控件是菜单，第二个是主内容(MainContentLayout)。主内容向右滑开后露出左侧菜单，
 * 可以拖动，也可以用 open/close 打开或收起。
 */
public class DragLayoutView extends FrameLayout {
    /**
     * 菜单状态：拖动中、打开、关闭
     */
    public enum Status {
        Drag, Open, Close
    }

    /**
     * Share of the width the content slides right when the menu is open; the menu's items belong
     * in that left part.
     */
    private static final float RANGE_RATE = 0.7f;
    private ViewDragHelper mDragHelper;
    /**
     * 主内容，第二个子控件
     */
    private View mContentView;
    /**
     * 主内容打开时的左边距
     */
    private int mRange;
    /**
     * 主内容当前的左边距：0 关闭，mRange 打开
     */
    private int mMainLeft;
    /**
     * Moves the content one animation frame towards where it is settling.
     */
    private final Runnable mSettleRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(DragLayoutView.this, this);
            }
        }
    };

    public DragLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == mContentView;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(0, Math.min(left, mRange));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return mRange;
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                mMainLeft = left;
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // A fling decides the direction; a slow release goes to the nearer end.
                boolean open = xvel > 0 || (xvel == 0 && mMainLeft > mRange / 2);
                mDragHelper.settleCapturedViewAt(open ? mRange : 0, releasedChild.getTop());
                startSettle();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContentView = getChildAt(1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRange = (int) (w * RANGE_RATE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A new layout must not snap an open or dragged content back to the left.
        mContentView.layout(mMainLeft, mContentView.getTop(), mMainLeft + mContentView.getWidth(),
                mContentView.getBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        return true;
    }

    /**
     * 打开菜单
     */
    public void open() {
        slideTo(mRange);
    }

    /**
     * 收起菜单
     */
    public void close() {
        slideTo(0);
    }

    private void slideTo(int left) {
        if (mDragHelper.smoothSlideViewTo(mContentView, left, mContentView.getTop())) {
            startSettle();
        }
    }

    private void startSettle() {
        // Only one settle loop runs at a time.
        removeCallbacks(mSettleRunnable);
        ViewCompat.postOnAnimation(this, mSettleRunnable);
    }

    /**
     * @return 菜单当前状态
     */
    public Status getStatus() {
        if (mMainLeft == 0) {
            return Status.Close;
        }
        return mMainLeft == mRange ? Status.Open : Status.Drag;
    }
}
