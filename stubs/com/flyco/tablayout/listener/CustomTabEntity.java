// Stand-in for the FlycoTabLayout library's CustomTabEntity (com.flyco.tablayout.listener).
package com.flyco.tablayout.listener;

/**
 * One tab of a {@link com.flyco.tablayout.CommonTabLayout}: its title and the icons for the
 * selected and unselected state (0 for none).
 */
public interface CustomTabEntity {
    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
