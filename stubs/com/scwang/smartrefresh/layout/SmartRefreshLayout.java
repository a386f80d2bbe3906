// Stand-in for the SmartRefreshLayout library's SmartRefreshLayout (com.scwang.smartrefresh.layout),
// built on the support library's SwipeRefreshLayout, with only the members this app calls.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * Pull-to-refresh around a single scrolling child (the list).
 */
public class SmartRefreshLayout extends SwipeRefreshLayout implements RefreshLayout {

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Named in full: inside this class the plain name means SwipeRefreshLayout's own listener.
     */
    public void setOnRefreshListener(final com.scwang.smartrefresh.layout.listener.OnRefreshListener listener) {
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh(SmartRefreshLayout.this);
            }
        });
    }

    @Override
    public RefreshLayout finishRefresh() {
        setRefreshing(false);
        return this;
    }

    /**
     * This layout has no load-more footer, so loading more is always off.
     */
    public void setEnableLoadMore(boolean enabled) {
    }
}
