/*
 * Book home screen with two pages under a bottom tab bar, plus a drag-out side menu. Each menu
 * entry closes the menu and starts another activity. Both fragments live in one container and are
 * switched by show/hide, so each keeps its views and state while hidden. The activity stays
 * registered on EventBus from onCreate to onDestroy, which lets a "hismark" post from another
 * screen move it to the shelf's history tab.
 */
package com.obvadex.sixbrowser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.bean.TabEntity;
import com.obvadex.sixbrowser.fragment.HomeFragment;
import com.obvadex.sixbrowser.fragment.MarkFragment;
import com.obvadex.sixbrowser.webview.DragLayoutView;
import com.obvadex.sixbrowser.webview.MainContentLayout;

import java.util.ArrayList;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * 书城主页：底部标签切换首页和书架，侧滑菜单打开其他页面
 */
public class BookMainActivity extends AppCompatActivity {
    /**
     * HomeFragment's menu button opens the side menu through this.
     */
    public static BookMainActivity mainActivity;

    private DragLayoutView dragLayout;
    private CommonTabLayout tabLayout;
    private HomeFragment homeFragment;
    private MarkFragment markFragment;
    /**
     * Tab order matches showFragment: 0 home, 1 book shelf.
     */
    private String[] mTitles = {"首页", "书架"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_main);
        // This is reassigned in each onCreate, so calls through it reach the most recently created
        // instance.
        mainActivity = this;
        dragLayout = (DragLayoutView) findViewById(R.id.book_main_drag);
        ((MainContentLayout) findViewById(R.id.book_main_content)).setDragLayout(dragLayout);
        tabLayout = (CommonTabLayout) findViewById(R.id.book_main_tab);
        ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
        for (String title : mTitles) {
            tabEntities.add(new TabEntity(title, 0, 0));
        }
        tabLayout.setTabData(tabEntities);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                showFragment(position);
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
        // Both pages are added at once, so the shelf has its views before "hismark" selects a tab
        // on it. After a restart the fragment manager has already put them back.
        FragmentManager fm = getSupportFragmentManager();
        homeFragment = (HomeFragment) fm.findFragmentByTag("home");
        markFragment = (MarkFragment) fm.findFragmentByTag("mark");
        // Only the home fragment is checked, because both fragments are added in one transaction
        // and are restored together.
        if (homeFragment == null) {
            homeFragment = HomeFragment.getInstance("首页");
            markFragment = MarkFragment.getInstance("书架");
            fm.beginTransaction()
                    .add(R.id.book_main_frame, homeFragment, "home")
                    .add(R.id.book_main_frame, markFragment, "mark")
                    .commit();
        }
        // The commit above is queued, and this transaction is queued after it; transactions run in
        // order, so show/hide acts on fragments that are already added. A restored activity also
        // starts on the home page.
        showFragment(0);
        // 侧滑菜单
        setMenuItem(R.id.side_browser, MainActivity.class);
        setMenuItem(R.id.side_site, SiteActivity.class);
        setMenuItem(R.id.side_scan, ScanActivity.class);
        setMenuItem(R.id.side_user, UserActivity.class);
        setMenuItem(R.id.side_vip, VipActivity.class);
        setMenuItem(R.id.side_setting, SettingActivity.class);
        // Registration happens last because showHistory uses the tab layout and markFragment,
        // which are both set by now.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this the bus no longer holds this activity, so "hismark" posts stop reaching it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 打开侧滑菜单
     */
    public void toOpenMenu() {
        dragLayout.open();
    }

    private void setMenuItem(int id, final Class<?> cls) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is closed before the new screen starts, so it is already shut when the
                // user comes back.
                dragLayout.close();
                startActivity(new Intent(BookMainActivity.this, cls));
            }
        });
    }

    /**
     * State loss is allowed because "hismark" arrives while another screen covers this one.
     */
    private void showFragment(int position) {
        // Position 0 shows home and hides the shelf; any other value shows the shelf. For example,
        // 1 shows markFragment and hides homeFragment.
        getSupportFragmentManager().beginTransaction()
                .show(position == 0 ? homeFragment : markFragment)
                .hide(position == 0 ? markFragment : homeFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Posted by WebActivity's 历史 item: shows the shelf on its history tab.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "hismark")
    public void showHistory(String str) {
        // The tab bar, the visible page and the shelf's inner tab are each set directly; index 1
        // is the shelf in mTitles and the history tab inside MarkFragment.
        tabLayout.setCurrentTab(1);
        showFragment(1);
        markFragment.select(1);
    }
}
