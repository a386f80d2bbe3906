/*
 * Hosts the browser's main screen. It shows a three-page pager (browser, downloads, local records)
 * under a toolbar that switches between a tab strip, a page title and a search field, plus a
 * navigation drawer and one of three bottom menus. setupData builds the drawer first, then the
 * views and tabs. Public setters such as setTitle, setGoStatus and setTranscodeIcon record state
 * in isHome, transcodeType and currentColor. The click handlers and setCurrentPage read that state
 * to choose which views to show and what the forward button does. A static field exposes the
 * latest instance through getActivity.
 */
package com.obvadex.sixbrowser.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.adapter.SearchAdapter;
import com.obvadex.sixbrowser.base.ClearEditText;
import com.obvadex.sixbrowser.base.Constants;
import com.obvadex.sixbrowser.base.MainViewPager;
import com.obvadex.sixbrowser.fragment.BrowserFragment;
import com.obvadex.sixbrowser.fragment.DownloadFragment;
import com.obvadex.sixbrowser.fragment.MarkFragment;
import com.obvadex.sixbrowser.manager.ConnManager;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.manager.UpdateManager;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.utils.StaticUtils;
import com.obvadex.sixbrowser.utils.StatusBarUtil;
import com.obvadex.sixbrowser.utils.ToastUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 浏览器主页面
 *
 */
public class MainActivity extends BaseActivity {
    /**
     * Holds the most recently set-up instance; it is assigned in setupData and stays null until
     * then, so callers of getActivity must run after setup.
     */
    private static MainActivity mainActivity;
    private TextView tv_title;
    private View divider_bottom, divider_top;
    private RadioGroup rg_record;
    private RadioButton rb_file, rb_mark, rb_history;
    private LinearLayout ll_record, ll_download, ll_home, ll_window, ll_menu, ll_back, ll_forward, ll_bottom;
    public RelativeLayout toolbar;
    private MainViewPager mViewPager;
    private TabLayout mTabLayout;
    private ViewPagerAdapter mAdapter;
    public BrowserFragment browserFragment;
    public DownloadFragment downloadFragment;
    public MarkFragment localsFragment;
    private ClearEditText edt_search;
    private Cursor cursor;
    private ImageView iv_more, iv_search, iv_back, iv_forward;
    private TextView tv_new, tv_stop, tv_window, tv_head;
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * Page indexes; they match the order in which initTab adds the fragments to mFragments and the
     * order of mTabTitles.
     */
    private static final int VIEW_SEARCH = 0, VIEW_CACHE = 1, VIEW_LOCAL = 2;
    private static String[] mTabTitles = new String[]{"搜索", "缓存", "本地"};
    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always count as a fresh press.
     */
    private long exitTime = 0;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Selects what clickForward does; setGoStatus resets it to TYPE_NORMAL (or TYPE_SAVE in
     * chapter mode) and setTranscodeIcon overwrites it.
     */
    private int transcodeType;
    /**
     * currentColor keeps the last tint passed to setBackground so setCurrentPage can reapply it
     * when returning to the browser page.
     */
    private int currentPage, currentColor;
    /**
     * True when the last URL given to setTitle was a home or search page; closeSearch and
     * setCurrentPage use it to choose between the tab strip and the title.
     */
    private boolean isHome = true;
    private FrameLayout fl_shadow, fl_menu;
    private long splashTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupData() {
        // Dims the window to 0.7 alpha at night and to full opacity otherwise.
        setContentView(R.layout.activity_main);
        StatusBarUtil.StatusBarLightMode(this, StatusBarUtil.StatusBarLightMode(this));
        mainActivity = this;
        // 设置背景透明度(0.0-1.0)
        if (ParamsUtils.isIsNight()) {
            StaticUtils.setBackgroundAlpha(this, 0.7f);
        } else {
            StaticUtils.setBackgroundAlpha(this, 1.0f);
        }
        // The drawer is set up before the views because it assigns navigationView, drawerLayout
        // and tv_head, which the toolbar click handlers and the colour methods use.
        initDrawerLayout();
        initViews();
        // 检查更新
        UpdateManager updateManager = new UpdateManager(this);
        updateManager.checkUpdate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent carrying action "force_kill" makes the activity finish; other intents are
        // ignored here.
        String action = intent.getStringExtra("action");
        if ("force_kill".equals(action)) {
            protectApp();
        }
    }

    @Override
    protected void protectApp() {
        finish();
    }

    /**
     * getViews must run before initTab, because initTab needs mTabLayout and mViewPager, and the
     * radio listener relies on localsFragment, which initTab creates.
     */
    private void initViews() {
        getViews();
        initTab();
    }

    /**
     * 返回当前页面
     *
     * @return
     */
    public static MainActivity getActivity() {
        return mainActivity;
    }

    /**
     * 展示选择控件
     *
     * @param id
     */
    public void setLocalSelected(int id) {
        if (id == 0) {
            rb_file.setChecked(true);
        } else if (id == 1) {
            rb_history.setChecked(true);
        } else if (id == 2) {
            rb_mark.setChecked(true);
        }
    }

    /**
     * 设置控件
     */
    private void getViews() {
        toolbar = (RelativeLayout) findViewById(R.id.main_toolbar);
        iv_more = (ImageView) findViewById(R.id.main_more);
        iv_search = (ImageView) findViewById(R.id.main_search);
        mTabLayout = (TabLayout) findViewById(R.id.main_tablayout);
        tv_title = (TextView) findViewById(R.id.main_title);
        edt_search = (ClearEditText) findViewById(R.id.main_input);
        fl_shadow = (FrameLayout) findViewById(R.id.main_shadow);
        if (fl_shadow != null) {
            // mutate() gives this view its own drawable, so the alpha of 127 (about half of 255)
            // does not spread to other views sharing the same background.
            fl_shadow.getBackground().mutate().setAlpha(127);
        }
        mViewPager = (MainViewPager) findViewById(R.id.main_viewpager);
        fl_menu = (FrameLayout) findViewById(R.id.main_menu);
        // 浏览器底部菜单
        ll_bottom = (LinearLayout) findViewById(R.id.browser_bottom);
        ll_back = (LinearLayout) findViewById(R.id.browser_back);
        ll_forward = (LinearLayout) findViewById(R.id.browser_forward);
        ll_home = (LinearLayout) findViewById(R.id.browser_home);
        ll_window = (LinearLayout) findViewById(R.id.browser_window);
        ll_menu = (LinearLayout) findViewById(R.id.browser_menu);
        iv_back = (ImageView) findViewById(R.id.browser_iv_back);
        iv_forward = (ImageView) findViewById(R.id.browser_iv_forward);
        tv_window = (TextView) findViewById(R.id.browser_tv_window);
        // 本地记录
        ll_record = (LinearLayout) findViewById(R.id.record_menu);
        rg_record = (RadioGroup) findViewById(R.id.record_type);
        rb_file = (RadioButton) findViewById(R.id.record_file);
        rb_mark = (RadioButton) findViewById(R.id.record_mark);
        rb_history = (RadioButton) findViewById(R.id.record_history);
        // Checked before rg_record gets its listener below. localsFragment is still null until
        // initTab runs, so attaching the listener first would make this call crash.
        rb_file.setChecked(true);
        // 下载菜单
        ll_download = (LinearLayout) findViewById(R.id.download_menu);
        tv_new = (TextView) findViewById(R.id.download_new);
        tv_stop = (TextView) findViewById(R.id.download_stop);
        divider_top = findViewById(R.id.main_topdivider);
        divider_bottom = findViewById(R.id.main_bottomdivider);
        // The more icon toggles the drawer: it closes it when open and opens it otherwise.
        iv_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                } else {
                    drawerLayout.openDrawer(navigationView);
                }
            }
        });
        // Maps each record radio button to the MarkFragment section index that setLocalSelected
        // also uses.
        rg_record.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.record_file:
                        localsFragment.select(0);
                        break;
                    case R.id.record_history:
                        localsFragment.select(1);
                        break;
                    case R.id.record_mark:
                        localsFragment.select(2);
                        break;
                }
            }
        });
        // The same icon opens the search field when it is hidden and submits the search when it is
        // already showing.
        iv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edt_search.getVisibility() == View.VISIBLE) {
                    startSearch();
                } else {
                    openSearch();
                }
            }
        });
        tv_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadFragment.newDownload();
            }
        });
        tv_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadFragment.stopDownload();
            }
        });
        // 后退
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (browserFragment != null) {
                    browserFragment.goBack();
                }
            }
        });
        // The forward button's action depends on transcodeType; see clickForward.
        ll_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickForward();
            }
        });
        // 首页
        ll_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (browserFragment != null) {
                    browserFragment.goHome();
                }
            }
        });
        // 窗口
        ll_window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (browserFragment != null) {
                    browserFragment.openWindow();
                }
            }
        });
        // 菜单
        ll_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (browserFragment != null) {
                    browserFragment.openMenu();
                }
            }
        });
        // 进入搜索栏
        tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSearch();
            }
        });
        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // On every edit, the suggestions are re-queried with the current text, and a fresh
                // SearchAdapter on the new cursor replaces the field's adapter.
                cursor = DataManager.getInstance().querySearch(editable);
                SearchAdapter searchAdapter = new SearchAdapter(MainActivity.this, cursor, true);
                edt_search.setAdapter(searchAdapter);
            }
        });
        // Tapping the dim overlay behind the search field cancels the search without running it.
        fl_shadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSearch();
            }
        });
        edt_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean flag;
                // Only Enter is consumed, its down and up alike; the search runs on the down.
                // Every other key passes on to the text field.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        startSearch();
                    }
                    flag = true;
                } else {
                    flag = false;
                }
                return flag;
            }
        });
    }

    /**
     * 设置关闭按键
     */
    public void setCloseIcon() {
        iv_forward.setImageResource(R.mipmap.ic_close);
    }

    /**
     * 设置完成按键
     */
    public void setFinishIcon() {
        if (ParamsUtils.isIsNight()) {
            iv_forward.setImageResource(R.mipmap.ic_forward);
        } else {
            iv_forward.setImageResource(R.mipmap.ic_forward_enabled);
        }
    }

    /**
     * 功能按键点击
     */
    public void clickForward() {
        if (browserFragment != null) {
            if (transcodeType == Constants.TYPE_NORMAL) {
                browserFragment.goForward();
            } else if (transcodeType == Constants.TYPE_READ) {
                browserFragment.readMode();
            } else if (transcodeType == Constants.TYPE_SAVE) {
                browserFragment.saveTxt();
            } else if (transcodeType == Constants.TYPE_CATALOG) {
                browserFragment.openCatalog();
            }
        }
    }

    /**
     * 窗口数量
     *
     * @param size
     */
    public void setWindowStatus(int size) {
        tv_window.setText(String.valueOf(size));
    }

    /**
     * 设置前进按键状态
     *
     * @param current
     * @param size
     */
    public void setGoStatus(int current, int size, int canBackForward) {
        transcodeType = Constants.TYPE_NORMAL;
        currentPage = current;
        // A title starting with "[阅读]" puts the forward button into save mode in both colour
        // branches, overriding the forward-history check.
        boolean isChapterMode = tv_title.getText().toString().startsWith("[阅读]");
        if (ParamsUtils.isIsNight()) {
            if (current <= 0 && canBackForward != 2 && canBackForward != -1) {
                iv_back.setImageResource(R.mipmap.ic_back);
            } else {
                iv_back.setImageResource(R.mipmap.ic_back_enabled);
            }
            if (isChapterMode) {
                iv_forward.setImageResource(R.mipmap.ic_save);
                transcodeType = Constants.TYPE_SAVE;
            } else if (current >= (size - 1) && canBackForward != 2 && canBackForward != 1) {
                iv_forward.setImageResource(R.mipmap.ic_forward);
            } else {
                iv_forward.setImageResource(R.mipmap.ic_forward_enabled);
            }
        } else {
            if (current <= 0 && canBackForward != 2 && canBackForward != -1) {
                iv_back.setImageResource(R.mipmap.ic_back_enabled);
            } else {
                iv_back.setImageResource(R.mipmap.ic_back);
            }
            if (isChapterMode) {
                iv_forward.setImageResource(R.mipmap.ic_save);
                transcodeType = Constants.TYPE_SAVE;
            } else if (current >= (size - 1) && canBackForward != 2 && canBackForward != 1) {
                iv_forward.setImageResource(R.mipmap.ic_forward_enabled);
            } else {
                iv_forward.setImageResource(R.mipmap.ic_forward);
            }
        }
    }

    /**
     * 设置转码图标
     *
     * @param type
     */
    public void setTranscodeIcon(int type) {
        transcodeType = type;
        if (type == Constants.TYPE_READ) {
            iv_forward.setImageResource(R.mipmap.ic_read);
        } else if (type == Constants.TYPE_CATALOG) {
            iv_forward.setImageResource(R.mipmap.ic_catalog);
        }
    }

    /**
     * Selects the history section (index 1) directly and then animates to the local page.
     */
    public void openHistory() {
        localsFragment.select(1);
        mViewPager.setCurrentItem(VIEW_LOCAL, true);
    }

    /**
     * 进入搜索栏
     */
    public void openSearch() {
        tv_title.setVisibility(View.GONE);
        mTabLayout.setVisibility(View.GONE);
        edt_search.setVisibility(View.VISIBLE);
        fl_shadow.setVisibility(View.VISIBLE);
        edt_search.setFocusable(true);
        edt_search.requestFocus();
        if (!TextUtils.isEmpty(edt_search.getText().toString())) {
            edt_search.selectAll();
        } else {
            edt_search.showDropDown();
            cursor = DataManager.getInstance().initSearch();
            SearchAdapter searchAdapter = new SearchAdapter(getActivity(), cursor, true);
            edt_search.setAdapter(searchAdapter);
        }
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(edt_search, 0);
    }

    /**
     * 关闭搜索栏
     */
    private void closeSearch() {
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        edt_search.setVisibility(View.GONE);
        fl_shadow.setVisibility(View.GONE);
        if (isHome) {
            tv_title.setVisibility(View.GONE);
            mTabLayout.setVisibility(View.VISIBLE);
        } else {
            mTabLayout.setVisibility(View.GONE);
            tv_title.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置标题
     *
     * @param title
     * @param url
     */
    public void setTitle(String title, String url) {
        if (url != null) {
            isHome = (url.startsWith("http://home.example/") || url.startsWith(Constants.SEARCH_URL));
            tv_title.setVisibility(View.GONE);
            edt_search.setVisibility(View.GONE);
            mTabLayout.setVisibility(View.VISIBLE);
            if (isHome) {
                edt_search.setText("");
            } else {
                edt_search.setText(url);
            }
            tv_title.setText(title);
        }
    }

    /**
     * 设置色调
     *
     * @param intColor
     */
    public void setBackground(int intColor) {
        currentColor = intColor;
        StatusBarUtil.setStatusBarColor(MainActivity.this, intColor);
        fl_menu.setBackgroundColor(intColor);
        toolbar.setBackgroundColor(intColor);
        tv_title.setBackgroundColor(intColor);
        edt_search.setBackgroundColor(intColor);
        tv_head.setBackgroundColor(intColor);
        mTabLayout.setBackgroundColor(intColor);
        divider_top.setBackgroundColor(intColor);
        divider_bottom.setBackgroundColor(intColor);
    }

    /**
     * 设置夜间模式
     */
    public void setNightMode() {
        if (ParamsUtils.isIsNight()) {
            StatusBarUtil.setStatusBarColor(MainActivity.this, ContextCompat.getColor(getActivity(), R.color.colorPrimaryNight));
            StatusBarUtil.StatusBarDarkMode(this, StatusBarUtil.StatusBarLightMode(this));
            fl_menu.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryNight));
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryNight));
            tv_title.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryNight));
            edt_search.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryNight));
            tv_head.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryNight));
            mTabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryNight));
            navigationView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryNight));
            divider_top.setBackgroundColor(ContextCompat.getColor(this, R.color.gray));
            divider_bottom.setBackgroundColor(ContextCompat.getColor(this, R.color.gray));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimaryNight));
            }
        } else {
            StatusBarUtil.StatusBarLightMode(this, StatusBarUtil.StatusBarLightMode(this));
            StatusBarUtil.setStatusBarColor(MainActivity.this, ContextCompat.getColor(this, R.color.colorPrimary));
            fl_menu.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tv_title.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            edt_search.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tv_head.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            mTabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            navigationView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            divider_top.setBackgroundColor(ContextCompat.getColor(this, R.color.Gainsboro));
            divider_bottom.setBackgroundColor(ContextCompat.getColor(this, R.color.Gainsboro));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            }
        }
    }

    /**
     * 初始化tab
     */
    private void initTab() {
        // The fragments are created once and kept in mFragments; ViewPagerAdapter hands out these
        // same instances, so the public fields always refer to the pages being shown.
        browserFragment = new BrowserFragment();
        downloadFragment = new DownloadFragment();
        localsFragment = new MarkFragment();
        mFragments.add(browserFragment);
        mFragments.add(downloadFragment);
        mFragments.add(localsFragment);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        mTabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.gray), ContextCompat.getColor(this, R.color.gray));
        mTabLayout.addTab(mTabLayout.newTab().setText(mTabTitles[0]));
        mTabLayout.addTab(mTabLayout.newTab().setText(mTabTitles[1]));
        mTabLayout.addTab(mTabLayout.newTab().setText(mTabTitles[2]));
        mAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // 设置预加载,防止viewpager页面重新加载
        mViewPager.setOffscreenPageLimit(2);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(mAdapter);
        // 设置第一个页面
        mViewPager.setCurrentItem(ParamsUtils.getFirstPage());
        setCurrentPage(ParamsUtils.getFirstPage());
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition(), true);
                setCurrentPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Shows exactly one bottom menu per page: the browser bar for page 0, download controls for
     * page 1 and record controls for page 2. Page 0 reapplies currentColor in reading mode and
     * shows the title instead of tabs when not home. Pages 1 and 2 restore theme colours in
     * reading mode and always show the tab strip. Page 2 also refreshes the local list.
     */
    private void setCurrentPage(int id) {
        if (id == VIEW_SEARCH) {
            if (StaticUtils.isReadMode(tv_title.getText().toString())) {
                setBackground(currentColor);
            }
            if (!isHome) {
                if (mTabLayout.getVisibility() == View.VISIBLE) {
                    mTabLayout.setVisibility(View.GONE);
                }
                if (edt_search.getVisibility() == View.VISIBLE) {
                    edt_search.setVisibility(View.GONE);
                }
                if (tv_title.getVisibility() == View.GONE) {
                    tv_title.setVisibility(View.VISIBLE);
                }
            }
            ll_download.setVisibility(View.GONE);
            ll_record.setVisibility(View.GONE);
            ll_bottom.setVisibility(View.VISIBLE);
        } else if (id == VIEW_CACHE) {
            if (StaticUtils.isReadMode(tv_title.getText().toString())) {
                setNightMode();
            }
            if (tv_title.getVisibility() == View.VISIBLE) {
                tv_title.setVisibility(View.GONE);
            }
            if (edt_search.getVisibility() == View.VISIBLE) {
                edt_search.setVisibility(View.GONE);
            }
            if (mTabLayout.getVisibility() == View.GONE) {
                mTabLayout.setVisibility(View.VISIBLE);
            }
            ll_bottom.setVisibility(View.GONE);
            ll_record.setVisibility(View.GONE);
            ll_download.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 200);
        } else if (id == VIEW_LOCAL) {
            if (StaticUtils.isReadMode(tv_title.getText().toString())) {
                setNightMode();
            }
            if (tv_title.getVisibility() == View.VISIBLE) {
                tv_title.setVisibility(View.GONE);
            }
            if (edt_search.getVisibility() == View.VISIBLE) {
                edt_search.setVisibility(View.GONE);
            }
            if (mTabLayout.getVisibility() == View.GONE) {
                mTabLayout.setVisibility(View.VISIBLE);
            }
            localsFragment.refreshView();
            ll_bottom.setVisibility(View.GONE);
            ll_download.setVisibility(View.GONE);
            ll_record.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Switches to the browser page without animation and opens the URL in a new tab there.
     */
    public void openUrl(String url) {
        mViewPager.setCurrentItem(VIEW_SEARCH);
        browserFragment.addTab(url);
    }

    /**
     * Always turns the banner flag on; the toast appears only when requested, and the drawer's
     * offers item passes false.
     */
    public void showOffers(boolean showToast) {
        ParamsUtils.setShowBanner(true);
        if (showToast) {
            ToastUtils.longToast("积分不足！完成任务可获取积分哦");
        }
    }

    /**
     * 设置抽屉层
     */
    private void initDrawerLayout() {
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        if (navigationView != null) {
            navigationView.setItemIconTintList(null);
            navigationView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            navigationView.setItemBackground(ContextCompat.getDrawable(this, R.drawable.bg_bottom));
            // 设置宽度为手机的一半
            ViewGroup.LayoutParams params = navigationView.getLayoutParams();
            params.width = getResources().getDisplayMetrics().widthPixels / 2;
            navigationView.setLayoutParams(params);
            // 添加HeaderView
            View view = LayoutInflater.from(this).inflate(R.layout.main_head, null);
            navigationView.addHeaderView(view);
            tv_head = (TextView) view.findViewById(R.id.head_tv);
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.more_site:
                            startActivity(new Intent(MainActivity.this, SiteActivity.class));
                            break;
                        case R.id.more_user:
                            startActivity(new Intent(MainActivity.this, UserActivity.class));
                            break;
                        case R.id.more_scan:
                            startActivity(new Intent(MainActivity.this, ScanActivity.class));
                            break;
                        case R.id.more_share:
                            // The invite code is the absolute value of the hash of
                            // ParamsUtils.getImei(), taken modulo 1000000. The same device
                            // therefore always gets the same code.
                            String invite_code = String.valueOf(Math.abs(ParamsUtils.getImei().hashCode()) % 1000000);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, "我正在使用【69书吧器】，可转码阅读全网任意小说。链接http://share-link.example/app 邀请码" + invite_code);
                            intent.setType("text/plain");
                            startActivity(Intent.createChooser(intent, "分享软件"));
                            break;
                        case R.id.more_night:
                            // Flips the stored night flag and tells the browser page to restyle,
                            // then closes the drawer.
                            ParamsUtils.setIsNight(!ParamsUtils.isIsNight());
                            browserFragment.setNightMode();
                            drawerLayout.closeDrawer(navigationView);
                            break;
                        case R.id.more_offers:
                            showOffers(false);
                            break;
                        case R.id.more_vip:
                            startActivity(new Intent(MainActivity.this, VipActivity.class));
                            break;
                        case R.id.more_help:
                            drawerLayout.closeDrawer(navigationView);
                            // The help page is opened in the browser page, so the pager is moved
                            // there first.
                            mViewPager.setCurrentItem(VIEW_SEARCH, true);
                            browserFragment.addView("http://novel-site.example/help.html");
                            break;
                        case R.id.more_setting:
                            startActivity(new Intent(MainActivity.this, SettingActivity.class));
                            break;
                    }
                    // Returning true marks the item as handled for every case, including ids not
                    // matched above.
                    return true;
                }
            });
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer);
        // Zero is passed for both description resources. Each open or close rebuilds the options
        // menu.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();// 创建菜单选项
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu(); // 创建菜单选项
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);
        // Aligns the toggle's indicator with the drawer's current open state.
        drawerToggle.syncState();
    }

    private void startSearch() {
        closeSearch();
        String key = edt_search.getText().toString();
        if (browserFragment != null && !TextUtils.isEmpty(key)) {
            DataManager.getInstance().searchHistory(key);
            if (key.startsWith("http") || key.startsWith("file") || key.startsWith("javascript")) {
                browserFragment.addView(key);
            } else {
                if (key.contains(".")) {
                    browserFragment.addView("http://" + key);
                } else {
                    // Engine 0 delegates to the browser page's own search. Engines 1 to 4 prepend
                    // their prefix constant to the UTF-8 URL-encoded key, for example "a b"
                    // becomes the prefix plus "a+b". Any other value opens the raw key.
                    if (ParamsUtils.getSearchEngine() == 0) {
                        browserFragment.startSearch(key);
                    } else {
                        if (ParamsUtils.getSearchEngine() == 1) {
                            try {
                                key = Constants.BAIDU_HEAD + URLEncoder.encode(key, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else if (ParamsUtils.getSearchEngine() == 2) {
                            try {
                                key = Constants.SOGOU_HEAD + URLEncoder.encode(key, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else if (ParamsUtils.getSearchEngine() == 3) {
                            try {
                                key = Constants.SO_HEAD + URLEncoder.encode(key, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else if (ParamsUtils.getSearchEngine() == 4) {
                            try {
                                key = Constants.SM_HEAD + URLEncoder.encode(key, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        browserFragment.addView(key);
                    }
                }
            }
            // Runs after every non-empty key, so the browser page becomes visible with the result.
            mViewPager.setCurrentItem(VIEW_SEARCH, true);
        }
    }

    /**
     * Uses a two-second double press. The first press shows a toast, stamps the time and, if
     * remembering is enabled, saves the current page as the start page. A second press within 2000
     * ms finishes the activity and ends the process. For example, presses at t=10000 and t=11500
     * differ by 1500, so the app exits.
     */
    public void exit() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
            if (ParamsUtils.isRemember_page()) {
                ParamsUtils.setFirstPage(mViewPager.getCurrentItem());
            }
        } else {
            finish();
            System.exit(0);
        }
    }

    /**
     * 权限授权回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 123 with exactly two permissions and results, on Marshmallow or later,
        // is handled. goToAppSetting reuses the same code.
        if (requestCode == 123 && permissions.length == 2 && grantResults.length == 2 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // 第一次直接同意授权
                File file = new File(ParamsUtils.getFilePath());
                if (!file.exists()) {
                    file.mkdirs();
                }
                ParamsUtils.getDeviceInfo(this);
                ConnManager.getInstance().verify();
                Toast.makeText(this, "权限获取成功", Toast.LENGTH_SHORT).show();
            } else {
                // shouldShowRequestPermissionRationale returns false once the user has chosen not
                // to be asked again, or for a permission that was granted. So only when both
                // return true does a simple toast suffice; otherwise the user is sent to the
                // settings dialog.
                boolean firstDeny = shouldShowRequestPermissionRationale(permissions[0]);
                boolean secondDeny = shouldShowRequestPermissionRationale(permissions[1]);
                // 两项权限都被拒绝，但都没勾选“不再提醒”
                if (firstDeny && secondDeny) {
                    Toast.makeText(this, "权限获取失败，69书吧可能无法存储文件！", Toast.LENGTH_LONG).show();
                } else {
                    // 有权限勾选了“不再提醒”，引导用户到设置中开启
                    showDialogTipUserGoToAppSetting();
                }
            }
        }
    }

    /**
     * 引导用户到应用设置自己开启权限
     */
    private void showDialogTipUserGoToAppSetting() {
        // The dialog cannot be dismissed by tapping outside or pressing back. The user must either
        // open settings or cancel, and cancelling shows the failure toast.
        dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("部分或全部权限不可用")
                .setMessage("请在-应用设置-权限-中，允许69书吧使用获取手机信息和读写手机存储权限")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToAppSetting();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(MainActivity.this, "权限获取失败，69书吧可能无法存储文件！", Toast.LENGTH_LONG).show();
                    }
                }).setCancelable(false).show();
    }

    /**
     * 跳转到应用权限设置
     */
    private void goToAppSetting() {
        // Opens this app's system details screen, found by its package name, where permissions can
        // be changed.
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 123);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * viewpager适配器
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }
    }
}
