/*
 * Reserves one pixel below every RecyclerView item and paints a line into that gap in a fixed
 * color.
 */
package com.obvadex.sixbrowser.webview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obvadex.sixbrowser.R;

/**
 * 列表分割线：每一项下方一条 1px 的线。
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();

    public DividerDecoration(Context context) {
        mPaint.setColor(ContextCompat.getColor(context, R.color.Gainsboro));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The one-pixel bottom offset makes room for the line, so it does not cover the item's
        // content.
        outRect.set(0, 0, 0, 1);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The line spans the padded width of the list, not the full width.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // Only children currently attached to the list are visited, so lines are drawn for those
        // items alone.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Starting below the bottom margin puts the line inside the pixel reserved by
            // getItemOffsets.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(left, top, right, top + 1, mPaint);
        }
    }
}
