// Stand-in for the FlycoTabLayout library's CommonTabLayout (com.flyco.tablayout), built on the
// support library's TabLayout, with only the members this app calls.
package com.flyco.tablayout;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;

/**
 * A row of tabs made from {@link CustomTabEntity} items. As in the library, only a tap on a tab
 * reaches the {@link OnTabSelectListener}; {@link #setTabData} and {@link #setCurrentTab} change the
 * selection without telling it.
 */
public class CommonTabLayout extends TabLayout {
    private ArrayList<CustomTabEntity> mTabEntitys = new ArrayList<>();
    private OnTabSelectListener mListener;
    /**
     * True while the tabs change from code.
     */
    private boolean mFromCode;

    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                updateIcons();
                if (!mFromCode && mListener != null) {
                    mListener.onTabSelect(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
                if (!mFromCode && mListener != null) {
                    mListener.onTabReselect(tab.getPosition());
                }
            }
        });
    }

    /**
     * Replaces all tabs with one per entity; the first one is selected.
     */
    public void setTabData(ArrayList<CustomTabEntity> tabEntitys) {
        mFromCode = true;
        mTabEntitys = tabEntitys;
        removeAllTabs();
        for (CustomTabEntity entity : tabEntitys) {
            addTab(newTab().setText(entity.getTabTitle()));
        }
        updateIcons();
        mFromCode = false;
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mListener = listener;
    }

    public void setCurrentTab(int currentTab) {
        mFromCode = true;
        getTabAt(currentTab).select();
        mFromCode = false;
    }

    public int getCurrentTab() {
        return getSelectedTabPosition();
    }

    /**
     * Gives each tab its selected or unselected icon; an icon id of 0 means the tab has none.
     */
    private void updateIcons() {
        for (int i = 0; i < getTabCount(); i++) {
            CustomTabEntity entity = mTabEntitys.get(i);
            int icon = i == getSelectedTabPosition() ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon();
            if (icon != 0) {
                getTabAt(i).setIcon(icon);
            }
        }
    }
}
