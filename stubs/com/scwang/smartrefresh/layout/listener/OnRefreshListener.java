// Stand-in for the SmartRefreshLayout library's OnRefreshListener (com.scwang.smartrefresh.layout.listener).
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * Told when the user pulls the list down to refresh it.
 */
public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
