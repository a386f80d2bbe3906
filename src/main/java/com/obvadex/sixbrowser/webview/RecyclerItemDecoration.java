package com.obvadex.sixbrowser.webview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 网格间距：同一行的格子之间、行与行之间留出 space 像素，两侧边缘不留。
 */
public class RecyclerItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final int spanCount;

    /**
     * @param space     间距(px)
     * @param spanCount 列数，须与 GridLayoutManager 的列数一致
     */
    public RecyclerItemDecoration(int space, int spanCount) {
        this.space = space;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // Each column gives away the same total width, so all cells stay equally wide.
        outRect.left = column * space / spanCount;
        outRect.right = space - (column + 1) * space / spanCount;
        if (position >= spanCount) {
            outRect.top = space;
        }
    }
}
