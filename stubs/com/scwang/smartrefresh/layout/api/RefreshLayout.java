// Stand-in for the SmartRefreshLayout library's RefreshLayout (com.scwang.smartrefresh.layout.api).
package com.scwang.smartrefresh.layout.api;

/**
 * The pull-to-refresh layout as its refresh listener sees it.
 */
public interface RefreshLayout {
    /**
     * Ends the refresh animation.
     */
    RefreshLayout finishRefresh();
}
