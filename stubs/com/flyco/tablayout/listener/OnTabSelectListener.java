// Stand-in for the FlycoTabLayout library's OnTabSelectListener (com.flyco.tablayout.listener).
package com.flyco.tablayout.listener;

/**
 * Told when the user taps a tab: another tab, or the one already selected.
 */
public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
