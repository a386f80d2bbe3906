/*
 * A FloatingActionButton that follows the finger across its parent once a press moves farther than
 * the touch slop. Touches that stay within the slop reach the button unchanged, so taps still
 * click. When a drag ends, the button receives a cancel instead of the release, which clears its
 * pressed state without firing a click.
 */
package com.obvadex.sixbrowser.webview;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 可拖动的悬浮按钮：手指移动超过触摸阈值即为拖动，按钮跟随手指并限制在父布局内；
 * 拖动后抬起不算点击。
 */
public class DragFloatActionButton extends FloatingActionButton {

    private float downX, downY;
    private float lastX, lastY;
    private boolean isDrag;
    private int touchSlop;

    public DragFloatActionButton(Context context) {
        this(context, null);
    }

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The slop comes from ViewConfiguration and is scaled to the screen density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates stay steady while the button moves under the finger; coordinates
        // relative to the view would shift with each move.
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDrag = false;
                downX = lastX = rawX;
                downY = lastY = rawY;
                break;
            case MotionEvent.ACTION_MOVE:
                // The distance is measured from the down point, and once set the flag holds until
                // the next down; with a slop of 24, a move of (15, 20) gives 25 and starts a drag.
                if (!isDrag && Math.hypot(rawX - downX, rawY - downY) > touchSlop) isDrag = true;
                if (isDrag) {
                    View parent = (View) getParent();
                    // The new position is the current one plus the finger's step, clamped between
                    // 0 and the parent's size minus the button's; if the button is larger than its
                    // parent, max makes it 0.
                    float x = Math.max(0, Math.min(parent.getWidth() - getWidth(), getX() + rawX - lastX));
                    float y = Math.max(0, Math.min(parent.getHeight() - getHeight(), getY() + rawY - lastY));
                    setX(x);
                    setY(y);
                }
                // The last point advances even before a drag begins, so the first drag step moves
                // only by the latest movement, not the whole slop.
                lastX = rawX;
                lastY = rawY;
                break;
            case MotionEvent.ACTION_UP:
                if (isDrag) {
                    // 拖动结束：按取消处理，不触发点击
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        // Down, moves below the slop and a release without a drag reach the FloatingActionButton
        // for its pressed state and click.
        return super.onTouchEvent(event);
    }
}
