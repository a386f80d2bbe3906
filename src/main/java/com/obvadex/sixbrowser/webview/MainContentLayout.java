/*
 * A content pane that, while its bound drag layout is in any status other than Close, takes every
 * touch for itself and closes that layout when the finger lifts. When the status is Close, touches
 * go through normal RelativeLayout handling. setDragLayout must be called before any touch
 * arrives, since both touch methods read mDragLayout without a null check.
 */
package com.obvadex.sixbrowser.webview;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 设置当前的区域作为处理拖拽时间的主要区域
 */
public class MainContentLayout extends RelativeLayout {
    /**
     * 用于进行与当前区域的布局统一
     */
    private DragLayoutView mDragLayout;

    public MainContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainContentLayout(Context context) {
        super(context);
    }

    /**
     * 当前区域设置成主要处理菜单界面
     *
     * @param dragLayout 主要处理区域
     */
    public void setDragLayout(DragLayoutView dragLayout) {
        mDragLayout = dragLayout;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting while open keeps child views from receiving taps meant to dismiss the
        // panel.
        if(mDragLayout.getStatus() == DragLayoutView.Status.Close) {
        	return super.onInterceptTouchEvent(ev);
        }
        return true;
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// While open, down, pointer and move events are consumed with no action, so the gesture
    	// keeps arriving here until ACTION_UP calls close.
    	boolean consume = true;
    	if(mDragLayout.getStatus() == DragLayoutView.Status.Close) {
    		consume = super.onTouchEvent(event);
    	} else {
    		switch (MotionEventCompat.getActionMasked(event)) {
        	case MotionEvent.ACTION_DOWN:

        	case MotionEvent.ACTION_POINTER_DOWN:

        	case MotionEvent.ACTION_POINTER_UP:

        	case MotionEvent.ACTION_MOVE: {

        	}
        	break;

            case MotionEvent.ACTION_UP:
	                /*
	                 * 关键做法是：监听MainContentView弹出时，点击MainContentView界面的点击事件，
	                 * 最后可以直接调用close方法即可将View进行收起
	                 */
            	mDragLayout.close();
                break;
        }
    	}

        return consume;
    }    
}
