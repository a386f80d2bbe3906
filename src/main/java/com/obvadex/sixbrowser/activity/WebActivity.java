/*
 * Runs an in-app browser in which every page lives in its own WebView inside a view pager, and
 * tabs group those WebViews into chains. Each TabBean keeps the webviewList indices of the views
 * opened in that tab, plus the position currently shown, so back and forward first use a WebView's
 * own history and then step along the chain. The first tab shows a search-engine bar that builds
 * query URLs, and links leaving the results open in a second tab. After each page finishes, an
 * injected script reports the page source to BrowserJavaScriptInterface, which decides whether
 * reader or catalog mode applies and retargets the forward button. Reader mode loads pages into a
 * separate hidden ReadWebView, extracts the text in TextAsyncTask, and adds the result as a new
 * view. Bridge callbacks arrive off the main thread, so small AsyncTasks carry their results back
 * before any view or shared field is touched.
 */
package com.obvadex.sixbrowser.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.adapter.TabAdapter;
import com.obvadex.sixbrowser.base.BrowserViewPager;
import com.obvadex.sixbrowser.base.Constants;
import com.obvadex.sixbrowser.base.ItemClickWindow;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.bean.SearchBean;
import com.obvadex.sixbrowser.bean.TabBean;
import com.obvadex.sixbrowser.bean.TabEntity;
import com.obvadex.sixbrowser.manager.ConnManager;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.model.GetCatalog;
import com.obvadex.sixbrowser.model.GetSearch;
import com.obvadex.sixbrowser.model.GetText;
import com.obvadex.sixbrowser.utils.ADFilterUtil;
import com.obvadex.sixbrowser.utils.FileUtils;
import com.obvadex.sixbrowser.utils.JSUtils;
import com.obvadex.sixbrowser.utils.LogUtils;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.utils.ScreenUtils;
import com.obvadex.sixbrowser.utils.StaticUtils;
import com.obvadex.sixbrowser.utils.StatusBarUtil;
import com.obvadex.sixbrowser.utils.ToastUtils;
import com.obvadex.sixbrowser.webview.NestedWebView;
import com.obvadex.sixbrowser.webview.ReadWebView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.simple.eventbus.EventBus;

/**
 * Implements TabAdapter.Callback so rows of the tab list report taps through click(View); the
 * ListView item listener registered in initWebView has an empty body.
 */
public class WebActivity extends BaseBookActivity implements AdapterView.OnItemClickListener, TabAdapter.Callback {
    /**
     * Most recently created page view; addView overwrites it every time, so after back or forward
     * moves it need not be the visible page, which getCurrentWebView returns instead.
     */
    private NestedWebView wv_webview;
    /**
     * Reader WebView that convertText creates on first use and then reuses; it is never added to
     * the pager, and addMark and SaveTxtTask read its URL as the source page of the reader text.
     */
    private WebView wv_text;
    @BindView(R.id.browser_webview)
    BrowserViewPager browserWebview;
    private WebviewAdapter webviewAdapter;
    /**
     * Every page WebView ever created, in creation order; pager positions and the integers stored
     * in TabBean lists are indices into it, and entries are never removed, even after destroy(),
     * so indices stay stable.
     */
    private List<View> webviewList;
    private PopupWindow popup_toast;
    private LinearLayout ll_popup, ll_tab, ll_font, ll_more_menu;
    private FrameLayout fl_top;
    private ImageView iv_add;
    private RelativeLayout rel_seach;
    private ListView lv_tab;
    /**
     * One entry per tab, each holding a list of webviewList indices and a current position in that
     * list; addTab keeps at most two entries, the search tab at index 0 and the newest other tab.
     */
    private List<TabBean> tabList = new ArrayList<>();
    private TabAdapter tabAdapter;
    /**
     * Index into tabList of the visible tab; 0 is the search tab, where the engine bar and the
     * saved query text homeEdtStr apply.
     */
    private int currentTab = 0;
    private TextView tv_hint_content, tv_hint_tit;
    private String searchKey;
    private String secondEdtStr;
    /**
     * Set when StartSearchBookTask starts a book search and cleared in
     * SearchBookTask.onPostExecute, so a second searchBook call from a page is refused until the
     * first finishes.
     */
    private boolean isSearch = false;
    /**
     * Cleared at every page start and set when a page finishes, or when shouldOverrideUrlLoading
     * sees more than 400 ms since the last finish; the link-handling branches only run while it is
     * set.
     */
    private boolean isPageOK = false;
    private String transcodeTitle;
    private int selectTab = 0;
    /**
     * Timestamp and coordinates of the last ACTION_DOWN on a page view; downX and downY also place
     * the long-press popups.
     */
    private long currentMS;
    private int downX, downY;
    private int moveX, moveY;
    private boolean checked = false;
    /**
     * Search prefix that the trimmed query is appended to; onCreate replaces it with the "url"
     * extra, and a non-null value at initWebView time switches the activity to direct-address
     * mode.
     */
    private String homeUrl = "http://cn.bing.com/search?q=";
    private String homeEdtStr;
    /**
     * Host fragment of the chosen search engine; on the search tab a link whose URL lacks it opens
     * in a new tab, and null marks direct-address mode, where the search button treats input as an
     * address.
     */
    private String urlKey = "bing.com";
    /**
     * One flag per engine recording that the filter hint was already shown for the current
     * results; goFinished sets them and a new search from the search button clears them all.
     */
    private boolean isCheckedTab1, isCheckedTab2, isCheckedTab3, isCheckedTab4, isCheckedTab5;
    private int tabPos = 0;
    /**
     * Written on the JavaScript bridge thread by getChapterList and read on the main thread by
     * convertText, hence volatile; setGoStatus clears it on every navigation so stale source is
     * never reused for another page.
     */
    private volatile String currentHtml;
    private boolean isShowCheck = false;
    private int currentColor;
    /**
     * Labels of the five engine tabs; position i matches case i of the engine switch in tabChange
     * and initWebView.
     */
    private String[] mTitles = {"神马", "搜狗", "百度", "360", "必应"};
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    /**
     * Set by onReceivedError for a failed main-frame load and cleared at the next page start;
     * while set, onPageFinished leaves the error panel up.
     */
    private boolean loadError = false;
    /**
     * Set when shouldInterceptRequest blocks a request during the current load, which stops
     * onReceivedError from showing the error panel for that load.
     */
    private boolean isAd = false;
    /**
     * True until a results page finishes; while it is true, shouldOverrideUrlLoading keeps links
     * on the search tab in place instead of moving them to a new tab, and choosing another engine
     * sets it again.
     */
    private boolean isfirst;
    private int currentPage;
    /**
     * Action of the forward button: navigation, reader, save or catalog; toGoStatus resets it on
     * every status refresh and setTranscodeIcon sets reader or catalog once the page analysis
     * reports back.
     */
    private int transcodeType;
    @BindView(R.id.edt_search)
    EditText edtSearch;
    @BindView(R.id.tv_search)
    TextView tvSearch;
    @BindView(R.id.tab)
    CommonTabLayout tab;
    @BindView(R.id.rl_tab)
    RelativeLayout rlTab;
    @BindView(R.id.browser_iv_back)
    ImageView iv_back;
    @BindView(R.id.browser_iv_forward)
    ImageView iv_forward;
    @BindView(R.id.browser_tv_window)
    TextView tv_window;
    @BindView(R.id.browser_progress)
    ProgressBar browserProgress;
    @BindView(R.id.browser_back)
    LinearLayout browserBack;
    @BindView(R.id.browser_forward)
    LinearLayout browserForward;
    @BindView(R.id.browser_window)
    LinearLayout browserWindow;
    @BindView(R.id.browser_menu)
    LinearLayout browserMenu;
    @BindView(R.id.browser_home)
    LinearLayout browserHome;
    @BindView(R.id.browser_more)
    LinearLayout browserMore;
    @BindView(R.id.browser_tv_home)
    TextView browserTvHome;
    @BindView(R.id.browser_tv_back)
    TextView browserTvBack;
    @BindView(R.id.browser_tv_forward)
    TextView browserTvForward;
    @BindView(R.id.browser_iv_home)
    ImageView browserIvHome;
    @BindView(R.id.ly_top)
    LinearLayout lyTop;
    @BindView(R.id.browser_shadow)
    FrameLayout fl_shadow;
    @BindView(R.id.lay_bottom)
    View layBottom;
    @BindView(R.id.checkbox)
    CheckBox checkbox;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_refresh)
    TextView tvRefresh;
    @BindView(R.id.rly_error)
    RelativeLayout rlyError;
    private ImageView img_close, img_tosearch;
    /**
     * Maps reader-page navigation links to their labels ("目录" or "原网页") so a later click can be
     * routed; removeEldestEntry drops the oldest insertion once size passes 3000, and the
     * synchronized wrapper covers writes from the bridge thread and reads on the main thread.
     */
    private Map<String, String> urlMap = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 3000; //设置最大的容量为3000
        }
    });
    private LinearLayout ll_copy, ll_refresh, ll_ua, ll_mark, ll_shortcut, ll_read, ll_catalog, ll_exit;
    private ImageView iv_ua;
    private TextView tv_ua;

    /**
     * 以搜索关键词打开WebActivity
     *
     * @param from     起始Activity
     */
    public static void jumpTo(Context from, String content, boolean checked, int tabPos, boolean isShowCheck) {
        // Opens the activity in search mode: without a "url" extra, homeUrl becomes null in
        // onCreate, so initWebView builds engine tabs and searches for content using engine
        // tabPos.
        Intent intent = new Intent(from, WebActivity.class);
        intent.putExtra("key", content);
        intent.putExtra("checked", checked);
        intent.putExtra("tabPos", tabPos);
        intent.putExtra("isShowCheck", isShowCheck);
        from.startActivity(intent);
    }

    /**
     * 打开指定网址跳转到WebActivity
     *
     * @param from     起始Activity
     */
    public static void jumpTo(Context from, String url) {
        // Only the address is passed, so "checked" and "isShowCheck" default to false and tabPos
        // to 0, and initWebView opens the address directly in a tab with the engine bar hidden.
        Intent intent = new Intent(from, WebActivity.class);
        intent.putExtra("url", url);
        from.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister call in onDestroy.
        EventBus.getDefault().register(this);

        ButterKnife.bind(this);

        checked = getIntent().getBooleanExtra("checked", false);
        searchKey = getIntent().getStringExtra("key");
        // May be null; this value, not the "key" extra, decides the mode that initWebView sets up.
        homeUrl = getIntent().getStringExtra("url");
        tabPos = getIntent().getIntExtra("tabPos", 0);
        isShowCheck = getIntent().getBooleanExtra("isShowCheck", false);
        // The edit box shows the search text when given, otherwise the address.
        edtSearch.setText(searchKey == null ? homeUrl : searchKey);

        webviewList = new ArrayList<>();
        webviewAdapter = new WebviewAdapter();
        browserWebview.setAdapter(webviewAdapter);

        isfirst = true;
        initWebView();
        tab.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // A new engine's results page starts its own redirect sequence, so links are kept
                // in place again until that page finishes.
                isfirst = true;
                tabChange(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        if (isShowCheck) {
            checkbox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restarts the current tab's chain on the chosen engine: the list is emptied with position -1,
     * so addView skips trimming and the new results view becomes position 0; the old views are not
     * destroyed and stay in webviewList.
     */
    private void tabChange(int position) {
        TabBean tabBean = tabList.get(currentTab);
        tabBean.setCurrent(-1);
        tabBean.setList(new ArrayList<Integer>());
        selectTab = position;
        switch (position) {
            case 0:
                urlKey = "so.m.sm.cn";
                homeUrl = "https://so.m.sm.cn/s?q=";
                break;
            case 1:
                urlKey = "sogou.com";
                homeUrl = "https://m.sogou.com/web/searchList.jsp?keyword=";
                break;
            case 2:
                urlKey = "baidu.com";
                homeUrl = "https://m.baidu.com/s?wd=";
                break;
            case 3:
                urlKey = "so.com";
                homeUrl = "https://m.so.com/s?q=";
                break;
            case 4:
                urlKey = "bing.com";
                homeUrl = "http://cn.bing.com/search?q=";
                break;
            default:
                break;
        }
        // The trimmed query is appended as typed; when the novel checkbox is ticked, two spaces
        // and the novel keyword are added to narrow the results.
        String homeUrlStr = homeUrl + edtSearch.getText().toString().trim();
        if (checkbox.isChecked()) {
            homeUrlStr += "  小说";
        }
        addView(homeUrlStr);
    }

    /**
     * Builds the single full-screen popup that holds the tab list, menu, font and hint panels (the
     * openers toggle which panel is visible), wires its buttons, then opens either the given
     * address or the engine search.
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        // 修改阴影透明度
        if (fl_shadow != null) {
            // mutate() gives this view its own drawable state, so the alpha of 127 (about half of
            // 255) does not spread to other users of the same background resource.
            fl_shadow.getBackground().mutate().setAlpha(127);
        }
        View popupView = getLayoutInflater().inflate(R.layout.popup_toast, null);
        // A background drawable is set so the focusable, outside-touchable popup closes on touches
        // outside its content.
        popup_toast = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup_toast.setOutsideTouchable(true);
        popup_toast.setFocusable(true);
        popup_toast.setBackgroundDrawable(new BitmapDrawable());
        popup_toast.setAnimationStyle(R.style.PopupWindowAnimStyle);
        // Every opener shows the dim shadow before showing the popup, so this one listener hides
        // it however the popup closes.
        popup_toast.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                fl_shadow.setVisibility(View.GONE);
            }
        });
        ll_popup = (LinearLayout) popupView.findViewById(R.id.browser_popup);
        fl_top = (FrameLayout) popupView.findViewById(R.id.browser_top);
        ll_tab = (LinearLayout) popupView.findViewById(R.id.browser_tab);
        ll_font = (LinearLayout) popupView.findViewById(R.id.browser_font);
        ll_more_menu = (LinearLayout) popupView.findViewById(R.id.browser_more_menu);
        lv_tab = (ListView) popupView.findViewById(R.id.tab_list);
        iv_add = (ImageView) popupView.findViewById(R.id.tab_add);
        rel_seach = (RelativeLayout) popupView.findViewById(R.id.rel_seach);
        tv_hint_content = (TextView) popupView.findViewById(R.id.tv_hint_content);
        tv_hint_tit = (TextView) popupView.findViewById(R.id.tv_hint_tit);
        ll_exit = (LinearLayout) popupView.findViewById(R.id.browser_exit);
        ll_refresh = (LinearLayout) popupView.findViewById(R.id.browser_refresh);
        ll_ua = (LinearLayout) popupView.findViewById(R.id.browser_ua);
        ll_copy = (LinearLayout) popupView.findViewById(R.id.browser_copy);
        iv_ua = (ImageView) popupView.findViewById(R.id.browser_iv_ua);
        tv_ua = (TextView) popupView.findViewById(R.id.browser_tv_ua);
        ll_mark = (LinearLayout) popupView.findViewById(R.id.browser_mark);
        ll_shortcut = (LinearLayout) popupView.findViewById(R.id.browser_shortcut);
        ll_read = (LinearLayout) popupView.findViewById(R.id.browser_read);
        ll_catalog = (LinearLayout) popupView.findViewById(R.id.browser_catalog);
        img_close = (ImageView) popupView.findViewById(R.id.img_close);
        img_tosearch = (ImageView) popupView.findViewById(R.id.img_tosearch);

        webviewList = new ArrayList<>();
        webviewAdapter = new WebviewAdapter();
        browserWebview.setAdapter(webviewAdapter);

        // Every launch starts with the empty (mobile) user agent; setViews compares it with the
        // desktop string to label the toggle.
        ParamsUtils.setUserAgent("");

        tabAdapter = new TabAdapter(this, tabList, this);
        lv_tab.setAdapter(tabAdapter);
        lv_tab.setOnItemClickListener(this);

        setViews();

        // Direct-address mode: no engine tabs; the first tab loads the address itself.
        if (homeUrl != null) {
            // With urlKey null, shouldOverrideUrlLoading never splits links into new tabs, and the
            // search button treats input as an address or falls back to a search URL.
            urlKey = null;
            rlTab.setVisibility(View.GONE);
            addTab(homeUrl);
        } else {
            rlTab.setVisibility(View.VISIBLE);
            checkbox.setChecked(checked);
            for (int i = 0; i < mTitles.length; i++) {
                mTabEntities.add(new TabEntity(mTitles[i], 0, 0));
            }
            tab.setTabData(mTabEntities);
            // Same engine table as tabChange; any other tabPos leaves homeUrl as it came from
            // onCreate.
            switch (tabPos) {
                case 0:
                    urlKey = "so.m.sm.cn";
                    homeUrl = "https://so.m.sm.cn/s?q=";
                    break;
                case 1:
                    urlKey = "sogou.com";
                    homeUrl = "https://m.sogou.com/web/searchList.jsp?keyword=";
                    break;
                case 2:
                    urlKey = "baidu.com";
                    homeUrl = "https://m.baidu.com/s?wd=";
                    break;
                case 3:
                    urlKey = "so.com";
                    homeUrl = "https://m.so.com/s?q=";
                    break;
                case 4:
                    urlKey = "bing.com";
                    homeUrl = "http://cn.bing.com/search?q=";
                    break;
                default:
                    break;
            }
            String homeUrlStr = homeUrl + edtSearch.getText().toString().trim();
            if (checked) {
                homeUrlStr += "  小说";
            }
            // Creates tab 0 with the results page; its query text is also saved as homeEdtStr
            // inside addTab because tabList is still empty.
            addTab(homeUrlStr);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(WebActivity.this, R.color.colorPrimary));
            }
            tab.setCurrentTab(tabPos);
        }
    }

    /**
     * Accepts only "#"-prefixed colours, as produced by the bridge's getBackground; anything else,
     * such as an unconverted "rgba(...)" string, falls back to white before the popup panels and
     * bars are tinted.
     */
    private void setBackground(String color) {
        int webBackground;
        if (color != null && color.startsWith("#")) {
            webBackground = Color.parseColor(color);
        } else {
            webBackground = Color.parseColor("#ffffff");
        }
        ll_more_menu.setBackgroundColor(webBackground);
        ll_tab.setBackgroundColor(webBackground);
        ll_font.setBackgroundColor(webBackground);
        setBackground(webBackground);
    }

    /**
     * Stores the colour in currentColor and applies it to the status bar and both toolbars; the
     * String overload also tints the popup panels first.
     */
    public void setBackground(int color) {
        currentColor = color;
        StatusBarUtil.setStatusBarColor(this, color);
        layBottom.setBackgroundColor(color);
        lyTop.setBackgroundColor(color);
    }

    /**
     * 添加一个标签
     *
     * @param url 网址
     */
    public void addTab(String url) {
        // Records the search tab's query text when the first tab is created, before the new tab
        // replaces the edit box content.
        if (tabList.size() == 0) {
            homeEdtStr = edtSearch.getText().toString().trim();
        }
        // The placeholder index is removed again by addView: with position -1 and size 1 the
        // trimming loop runs once for i = 0, skipping destroy, so the tab ends with exactly the
        // new view at position 0.
        List<Integer> list = new ArrayList<Integer>();
        list.add(webviewList.size());
        TabBean tabBean = new TabBean();
        tabBean.setCurrent(-1);
        tabBean.setTitle("新窗口");
        tabBean.setList(list);
        // Once two tabs exist, the last one is dropped before appending, so tabList holds at most
        // the search tab and the newest tab; the dropped tab's views stay in webviewList.
        if (tabList.size() > 1) {
            tabList.remove(tabList.size() - 1);
        }
        tabList.add(tabBean);
        currentTab = tabList.size() - 1; // 初始化选中新建的标签
        // Selection is held statically in TabAdapter and must be updated before the list is
        // redrawn.
        TabAdapter.setSelected(currentTab);
        addView(url);
        tabAdapter.notifyDataSetChanged();
        tv_window.setText(String.valueOf(tabList.size()));
    }

    /**
     * Encodes the current view's own history for toGoStatus: 2 when both directions are possible,
     * -1 back only, 1 forward only, 0 neither.
     */
    private int getBackForward() {
        WebView view = getCurrentWebView();
        if (view.canGoBack() && view.canGoForward()) {// 既能前进又能后退
            return 2;
        } else if (view.canGoBack()) {
            return -1;
        } else if (view.canGoForward()) {
            return 1;
        }
        return 0;
    }

    /**
     * 选中标签
     *
     * @param item
     */
    private void selectTab(int item) {
        // Shows the tab at index item and swaps the edit box between homeEdtStr (search tab) and
        // secondEdtStr (other tab), which assumes only these two tabs exist; the tab's position
        // must be at least 0 or the list lookup fails.
        currentTab = item;
        TabAdapter.setSelected(currentTab);
        if (currentTab == 0) {
            rlTab.setVisibility(View.VISIBLE);
            // Selecting tab 0 assumes the other tab was visible, so the box's current text is kept
            // as that tab's query before tab 0's text is restored.
            secondEdtStr = edtSearch.getText().toString().trim();
            edtSearch.setText(homeEdtStr);
        } else {
            rlTab.setVisibility(View.GONE);
            homeEdtStr = edtSearch.getText().toString().trim();
            edtSearch.setText(secondEdtStr);
        }
        TabBean tabBean = tabList.get(item);
        int current = tabBean.getCurrent();
        int viewId = tabBean.getList().get(current);
        browserWebview.setCurrentItem(viewId);
        tabAdapter.notifyDataSetChanged();
        setGoStatus(current, tabBean.getList().size());
        setTitleBar(getCurrentTitle(), getCurrentUrl());
    }

    /**
     * Central way to show a page: stops loading, drops the tab's forward chain, creates and
     * configures a new view, loads url or the given html, appends the view to webviewList and the
     * tab's list, and moves the pager to it.
     */
    @SuppressLint("AddJavascriptInterface")
    private void addView(String url, String html) {
        stopLoad();
        TabBean tabBean = tabList.get(currentTab);
        int current = tabBean.getCurrent();
        int currentSize = tabBean.getList().size();
        // Views after the current position become unreachable once a new page is opened; for
        // example list [2, 5, 7] at position 0 destroys views 7 and 5, leaving [2] before the new
        // index is appended.
        if (current != currentSize - 1) {
            if (currentSize != 0) {
                for (int i = currentSize - 1; i > current; i--) {
                    // i can only be 0 when the position is -1, which is the placeholder addTab
                    // leaves; that entry is removed without destroying anything.
                    if (i != 0) { // 删除中间的时候保留初始添加的View不删除
                        WebView webView = (WebView) webviewList.get(tabBean.getList().get(i));
                        webView.destroy();
                    }
                    tabBean.getList().remove(i);
                }
            }
        }
        wv_webview = new NestedWebView(this);
        // The user agent is read when the view is created, so the menu toggle only affects views
        // opened afterwards.
        wv_webview.getSettings().setUserAgentString(ParamsUtils.getUserAgent());
        ParamsUtils.refreshNetStatus(this);
        // Images are turned off only when the no-image setting is on and the refreshed network
        // status is neither 0 nor 1; the search page and the home page always load images.
        if (ParamsUtils.isAutoNopic() && ParamsUtils.getNetStatus() != 0 && ParamsUtils.getNetStatus() != 1
                && !url.equals(Constants.SEARCH_URL) && !url.contains("http://novelhome.example/")) {
            wv_webview.getSettings().setLoadsImagesAutomatically(false);
        } else {
            wv_webview.getSettings().setLoadsImagesAutomatically(true);
        }
        wv_webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Each view gets its own bridge, created with the address being loaded; onPageStarted
        // updates pageUrl for every later load, so isOwnPage judges the page currently in that
        // view.
        BrowserJavaScriptInterface bridge = new BrowserJavaScriptInterface(url);
        // Scripts injected elsewhere call back through this name, for example
        // "javascript:local_obj.saveAsTxt(...)".
        wv_webview.addJavascriptInterface(bridge, "local_obj");
        wv_webview.setWebViewClient(new BrowserWebViewClient(bridge));
        wv_webview.setWebChromeClient(new BrowserWebChromeClient());
        wv_webview.setDownloadListener(new BrowserDownloadListener());
        // On reader pages a quick tap (under 400 ms, under 10 px of movement on each axis) on a
        // non-link area scrolls by almost a screen: lower half gives 24 dp minus the view height,
        // upper half the height minus 64 dp; with a 1600 px view at 3x density that is -1528 or
        // 1408.
        wv_webview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getX();
                        downY = (int) event.getY();
                        currentMS = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        moveX = (int) event.getX() - downX;
                        moveY = (int) event.getY() - downY;
                        if ((System.currentTimeMillis() - currentMS) < 400 && Math.abs(moveX) < 10 && Math.abs(moveY) < 10
                                && StaticUtils.isReadMode(((WebView) v).getTitle())) {
                            WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult();
                            if (hitTestResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                                if (downY > ParamsUtils.getScreenHeight() / 2f) {
                                    new SlideScreenTask().execute(ScreenUtils.dpToPxInt(24) - v.getHeight());
                                } else {
                                    new SlideScreenTask().execute(v.getHeight() - ScreenUtils.dpToPxInt(64));
                                }
                            }
                        }
                        break;
                }
                // Returning false lets the WebView still receive every touch event.
                return false;
            }
        });
        // Long press offers options away from the home page: a plain image opens a local popup,
        // while a link or image link runs a script that sends the page HTML to the bridge, whose
        // task builds the matching popup.
        wv_webview.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult();
                if (!((WebView) v).getUrl().equals("http://novelhome.example/") && hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                    String optionUrl = hitTestResult.getExtra();
                    ItemClickWindow itemClickWindow = new ItemClickWindow(WebActivity.this, ItemClickWindow.IMAGE_VIEW_POPUPWINDOW,
                            ScreenUtils.dpToPxInt(150f), ScreenUtils.dpToPxInt(120f));
                    itemClickWindow.getView(R.id.imageoption_show).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addTab(optionUrl);
                            itemClickWindow.dismiss();
                        }
                    });
                    itemClickWindow.getView(R.id.imageoption_save).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FileUtils.saveImage(optionUrl);
                            itemClickWindow.dismiss();
                        }
                    });
                    itemClickWindow.getView(R.id.imageoption_copy).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setText(optionUrl);
                            ToastUtils.shortToast("复制成功！");
                            itemClickWindow.dismiss();
                        }
                    });
                    // In the lower half of the screen the popup is raised by 60 dp so it opens
                    // above the finger.
                    if (downY > ScreenUtils.getScreenHeight() / 2) {
                        itemClickWindow.showAtLocation(v, Gravity.TOP | Gravity.LEFT, downX, downY - ScreenUtils.dpToPxInt(60));
                    } else {
                        itemClickWindow.showAtLocation(v, Gravity.TOP | Gravity.LEFT, downX, downY);
                    }
                } else if (!((WebView) v).getUrl().equals("http://novelhome.example/") && hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) { // 长按链接
                    String optionUrl = hitTestResult.getExtra();
                    ((WebView) v).loadUrl("javascript:local_obj.getAnchorOption(document.body.innerHTML,window.location.href,'" + optionUrl + "');");
                } else if (!((WebView) v).getUrl().equals("http://novelhome.example/") && hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    String optionUrl = hitTestResult.getExtra();
                    // The search page gets the book menu with site shielding; any other page gets
                    // the mixed image-and-link menu.
                    if (((WebView) v).getUrl().equals(Constants.SEARCH_URL)) { // 龙空缩略图
                        ((WebView) v).loadUrl("javascript:local_obj.getBookOption(document.body.innerHTML,window.location.href,'" + optionUrl + "');");
                    } else { // 书籍
                        ((WebView) v).loadUrl("javascript:local_obj.getMixOption(document.body.innerHTML,window.location.href,'" + optionUrl + "');");
                    }
                }
                // Returning false keeps the WebView's default long-press handling.
                return false;
            }
        });
        // HTML content is loaded with url as both base and history address, so relative links
        // resolve against it and getUrl reports url.
        if (html == null) {
            wv_webview.loadUrl(url);
        } else {
            wv_webview.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
        }
        webviewList.add(wv_webview);
        // Together with getItemPosition returning POSITION_NONE, this makes the pager rebuild its
        // pages from webviewList, including the new view.
        browserWebview.removeAllViews();
        webviewAdapter.notifyDataSetChanged();
        browserWebview.setCurrentItem(webviewList.size() - 1);
        // Reader and catalog pages take the configured reading background before their content
        // paints.
        if (url.equals(Constants.TEXT_URL) || url.equals(Constants.CATALOG_URL)) {
            wv_webview.setBackgroundColor(Color.parseColor(ParamsUtils.getBackgroundColor()));
        }

        // After trimming the list holds current + 1 entries, so the new index lands at position
        // current + 1 and the position always ends on the last entry.
        tabBean.setCurrent(current + 1);
        tabBean.getList().add(webviewList.size() - 1);
    }

    /**
     * Handles the search bar and bottom bar buttons; the search button stores the query for the
     * visible tab and then opens an address, a fallback search, or the engine search.
     */
    @OnClick({R.id.tv_search, R.id.browser_back, R.id.browser_forward, R.id.browser_home, R.id.browser_more
            , R.id.browser_window, R.id.browser_menu})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_search:
                String searchkey = edtSearch.getText().toString().trim();
                if (currentTab == 0) {
                    homeEdtStr = searchkey;
                } else {
                    secondEdtStr = searchkey;
                }
                if (urlKey == null) {
                    if (Patterns.WEB_URL.matcher(searchkey).matches() || URLUtil.isValidUrl(searchkey)) {
                        if (!searchkey.contains("http")) {
                            searchkey = "http://" + searchkey;
                        }
                        addView(searchkey);
                    } else {
                        // The fallback also replaces homeUrl, so the popup's add-tab button opens
                        // this search prefix afterwards.
                        homeUrl = "http://cn.bing.com/search?q=";
                        String homeUrlStr = homeUrl + edtSearch.getText().toString().trim();
                        addView(homeUrlStr);
                    }
                } else {
                    String homeUrlStr = homeUrl + edtSearch.getText().toString().trim();
                    if (checkbox.isChecked()) {
                        homeUrlStr += "  小说";
                    }
                    // A fresh search clears all per-engine hint flags so goFinished can show the
                    // filter hint again.
                    isCheckedTab1 = false;
                    isCheckedTab2 = false;
                    isCheckedTab3 = false;
                    isCheckedTab4 = false;
                    isCheckedTab5 = false;
                    // Loads in the current view rather than adding one, so the tab's chain is
                    // unchanged and only the view's own history grows.
                    getCurrentWebView().loadUrl(homeUrlStr);
                }
                break;
            case R.id.browser_back:
                goBack();
                break;
            case R.id.browser_forward:
                // The forward button changes meaning with transcodeType, which toGoStatus and
                // setTranscodeIcon set.
                if (transcodeType == Constants.TYPE_NORMAL) {
                    goForward();
                } else if (transcodeType == Constants.TYPE_READ) {
                    // The top bar and status bar are hidden before reader mode starts.
                    lyTop.setVisibility(View.GONE);
                    status_bar_view.setVisibility(View.GONE);
                    readMode();
                } else if (transcodeType == Constants.TYPE_SAVE) {
                    saveTxt();
                } else if (transcodeType == Constants.TYPE_CATALOG) {
                    openCatalog();
                }
                break;
            case R.id.browser_home:
                finish();
                break;
            case R.id.browser_window:
                openWindow();
                break;
            case R.id.browser_menu:
                openMenu();
                break;
            // On the second tab this closes it and shows the engine bar of tab 0 again; on the
            // search tab it closes the activity.
            case R.id.browser_more:
                if (currentTab != 0) {
                    rlTab.setVisibility(View.VISIBLE);
                    closeCurrentTab();
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * The popup panels share one PopupWindow; each opener shows the shadow and the popup and then
     * leaves only its own panel visible.
     */
    public void openWindow() {
        tabAdapter.notifyDataSetChanged();
        fl_shadow.setVisibility(View.VISIBLE);
        popup_toast.showAtLocation(browserWebview, Gravity.BOTTOM, 0, 0);
        ll_tab.setVisibility(View.VISIBLE);
        ll_more_menu.setVisibility(View.GONE);
        ll_font.setVisibility(View.GONE);
        rel_seach.setVisibility(View.GONE);
    }

    public void openMenu() {
        fl_shadow.setVisibility(View.VISIBLE);
        popup_toast.showAtLocation(browserWebview, Gravity.BOTTOM, 0, 0);
        ll_tab.setVisibility(View.GONE);
        ll_more_menu.setVisibility(View.VISIBLE);
        ll_font.setVisibility(View.GONE);
        rel_seach.setVisibility(View.GONE);
    }

    /**
     * The hint texts follow the same order as img_tosearch: search tab first, then reader, then
     * catalog; when none applies, the previous text remains.
     */
    public void openSearchWindow() {
        if (currentTab == 0) {
            tv_hint_content.setText("使用筛选模式可以快速帮您筛选出精确的结果");
            tv_hint_tit.setText("筛选模式可用");
        } else if (transcodeType == Constants.TYPE_READ) {
            tv_hint_content.setText("使用阅读模式，浏览更舒适");
            tv_hint_tit.setText("阅读器模式可用");
        } else if (transcodeType == Constants.TYPE_CATALOG) {
            tv_hint_content.setText("使用目录模式，阅读更加清爽");
            tv_hint_tit.setText("可使用目录模式");
        }
        tabAdapter.notifyDataSetChanged();
        fl_shadow.setVisibility(View.VISIBLE);
        popup_toast.showAtLocation(browserWebview, Gravity.BOTTOM, 0, 0);
        ll_tab.setVisibility(View.GONE);
        ll_more_menu.setVisibility(View.GONE);
        ll_font.setVisibility(View.GONE);
        rel_seach.setVisibility(View.VISIBLE);
    }

    /**
     * Retry button of the error panel; onPageStarted hides the panel again when the reload starts.
     */
    @OnClick(R.id.tv_refresh)
    public void onViewClicked() {
        getCurrentWebView().reload();
    }

    /**
     * Injects a synthetic drag from the screen centre: a down, then 40 moves of |slide| / 40 px
     * each, then a final move to y + slide; for slide = -1528 each step is 38 px upward.
     * Instrumentation's sync injection cannot run on the main thread, which is why SlideScreenTask
     * calls this.
     */
    private void slideScreen(int slide) {
        try {
            Instrumentation inst = new Instrumentation();
            int distance = Math.abs(slide) / 40;
            float x = ParamsUtils.getScreenWidth() / 2f;
            float y = ParamsUtils.getScreenHeight() / 2f;
            final long downTime = SystemClock.uptimeMillis();
            inst.sendPointerSync(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
            inst.sendPointerSync(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_MOVE, x, y, 0));
            for (int i = 0; i < 40; i++) {
                if (slide > 0) {
                    inst.sendPointerSync(MotionEvent.obtain(downTime, downTime + i, MotionEvent.ACTION_MOVE, x, y + (distance * i), 0));
                } else {
                    inst.sendPointerSync(MotionEvent.obtain(downTime, downTime + i, MotionEvent.ACTION_MOVE, x, y - (distance * i), 0));
                }
            }
            inst.sendPointerSync(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_MOVE, x, y + slide, 0));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加一个view
     *
     * @param urlStr 网址
     */
    public void addView(String urlStr) {
        // Loads the address in a new view of the current tab with no preset HTML.
        addView(urlStr, null);
    }

    /**
     * Wires every popup button once; the user-agent row first shows whichever agent is stored at
     * this moment.
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void setViews() {
        if (ParamsUtils.getUserAgent().equals(Constants.DESKTOP_USER_AGENT)) {
            iv_ua.setImageResource(R.mipmap.ic_bullet_desktop);
            tv_ua.setText("UA/桌面版");
        } else {
            iv_ua.setImageResource(R.mipmap.ic_bullet_phone);
            tv_ua.setText("UA/移动版");
        }
        ll_popup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popup_toast.dismiss();
            }
        });
        fl_top.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popup_toast.dismiss();
            }
        });
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup_toast.dismiss();
            }
        });
        img_tosearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup_toast.dismiss();
                // The hint's action follows the same cases as openSearchWindow: the search tab
                // opens the book search screen, reader converts the page, and catalog runs the
                // catalog script.
                if (currentTab == 0) { // 跳转到搜索页面
                    String edt_search = edtSearch.getText().toString().trim();
                    SearchBookActivity.jumpTo(WebActivity.this, edt_search, getCurrentWebView().getTitle());
                } else if (transcodeType == Constants.TYPE_READ) { // 转码
                    convertText(getCurrentUrl());
                } else if (transcodeType == Constants.TYPE_CATALOG) { // 目录
                    if (!TextUtils.isEmpty(getCurrentUrl())) {
                        // The script template's placeholder is swapped for the bridge method name,
                        // so the script's result arrives in BrowserJavaScriptInterface.preLoad and
                        // then in OpenCatalogTask.
                        getCurrentWebView().loadUrl(StaticUtils.getNoRuleScript().replace("replaceScript", "preLoad"));
                    }
                }
            }
        });
        iv_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the stored search prefix with no query; with two tabs open, the second tab
                // is replaced.
                addTab(homeUrl);
                popup_toast.dismiss();
            }
        });
        ll_exit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ll_refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WebView webView = getCurrentWebView();
                // The cache mode stays LOAD_NO_CACHE on this view for its later loads too.
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.reload();
                popup_toast.dismiss();
            }
        });
        // Only the stored agent and the label change here; views already created keep their agent,
        // and new ones from addView pick up the stored value.
        ll_ua.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ParamsUtils.getUserAgent().equals(Constants.DESKTOP_USER_AGENT)) {
                    iv_ua.setImageResource(R.mipmap.ic_bullet_phone);
                    tv_ua.setText("UA/移动版");
                    ParamsUtils.setUserAgent("");
                } else {
                    iv_ua.setImageResource(R.mipmap.ic_bullet_desktop);
                    tv_ua.setText("UA/桌面版");
                    ParamsUtils.setUserAgent(Constants.DESKTOP_USER_AGENT);
                }
                popup_toast.dismiss();
            }
        });
        ll_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts an empty event tagged "hismark" on EventBus and closes the activity;
                // subscribers elsewhere decide what happens next.
                EventBus.getDefault().post("", "hismark");
                popup_toast.dismiss();
                finish();
            }
        });
        ll_mark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addMark();
                popup_toast.dismiss();
            }
        });
        ll_shortcut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addShortCut();
                popup_toast.dismiss();
            }
        });
        ll_read.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                readMode();
                popup_toast.dismiss();
            }
        });
        ll_catalog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openCatalog();
                popup_toast.dismiss();
            }
        });
    }

    // 保存离线
    public void saveTxt() {
        if (ParamsUtils.getCloseAd()) {
            saveAsTxt();
        } else if (ParamsUtils.isNeedPoint()) {
            saveAsTxt();
        } else {
            saveAsTxt();
        }
    }

    /**
     * The script sends the whole page HTML, title and address to the bridge's saveAsTxt, which
     * only writes the file for pages of the app's own host; the toast appears as soon as the
     * script is queued.
     */
    private void saveAsTxt() {
        getCurrentWebView().loadUrl("javascript:local_obj.saveAsTxt(document.getElementsByTagName('html')[0].innerHTML,document.title,window.location.href);");
        ToastUtils.shortToast("已保存页面");
    }

    // 复制地址
    public void copyUrl() {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(getCurrentUrl());
        ToastUtils.shortToast("复制成功！");
    }

    /**
     * Every navigation passes through here: the cached page source is cleared so convertText
     * refetches, the reader-mode styling is reapplied, and the button icons are refreshed.
     */
    public void setGoStatus(int currentPage, int currentListSize) {
        currentHtml = null;
        changeBackground();
        toGoStatus(currentPage, currentListSize, getBackForward());
    }

    // 添加快捷方式
    public void addShortCut() {
        String name = getCurrentTitle();
        String url = getCurrentUrl();
        TypedArray prodImg = getResources().obtainTypedArray(R.array.prodImg);
        // Math.random() * 10 cast to int picks an index from 0 to 9; getResourceId returns the
        // default 0 if the array is shorter.
        int i = (int) (Math.random() * 10);
        DataManager.getInstance().addHomeTuijian(name, url, prodImg.getResourceId(i, 0));
        EventBus.getDefault().post("", "home_tuijian");
        ToastUtils.shortToast("已添加到主页");
    }

    /**
     * On a page titled with the "[阅读]" prefix the button saves the text instead; otherwise it
     * first moves to the next view in the tab's chain, and only at the chain's end uses the view's
     * own forward history.
     */
    public void goForward() {
        if (TextUtils.isEmpty(getCurrentTitle()) || !getCurrentTitle().startsWith("[阅读]")) {
            stopLoad();
            if (tabList != null && tabList.size() != 0) {
                TabBean tabBean = tabList.get(currentTab);
                int currentId = tabBean.getCurrent();
                if (currentId < tabBean.getList().size() - 1) {
                    // The move is animated only between adjacent webviewList indices; with list
                    // [0, 4, 5], moving from position 1 to 2 animates (5 - 4 = 1) while moving
                    // from 0 to 1 jumps (4 - 0 = 4).
                    boolean isCurrentPage = tabBean.getList().get(currentId + 1) - tabBean.getList().get(currentId) == 1;
                    browserWebview.setCurrentItem(tabBean.getList().get(currentId + 1), isCurrentPage);
                    LogUtils.v("tag", "当前webview为" + String.valueOf(tabBean.getList().get(currentId + 1)));
                    tabBean.setCurrent(currentId + 1);
                    WebView webView = (WebView) webviewList.get(tabBean.getList().get(currentId + 1));
                    tabBean.setTitle(webView.getTitle());
                    setTitleBar(webView.getTitle(), webView.getUrl());
                    setGoStatus(currentId + 1, tabBean.getList().size());
                } else if (getCurrentWebView().canGoForward()) {
                    getCurrentWebView().goForward();
                    setGoStatus(currentId, tabBean.getList().size());
                }
            }
        } else {
            saveTxt();
        }
    }

    /**
     * Prefers the view's own back history, then steps to the previous view in the tab's chain; at
     * position 0 with no history nothing happens.
     */
    public void goBack() {
        stopLoad();
        if (tabList != null && tabList.size() != 0) {
            TabBean tabBean = tabList.get(currentTab);
            int currentId = tabBean.getCurrent();
            if (getCurrentWebView().canGoBack()) {
                getCurrentWebView().goBack();
                setGoStatus(currentId, tabBean.getList().size());
            } else if (currentId > 0) {
                boolean isCurrentPage = tabBean.getList().get(currentId) - tabBean.getList().get(currentId - 1) == 1;
                browserWebview.setCurrentItem(tabBean.getList().get(currentId - 1), isCurrentPage);
                LogUtils.v("tag", "当前webview为" + String.valueOf(tabBean.getList().get(currentId - 1)));
                tabBean.setCurrent(currentId - 1);
                WebView webView = (WebView) webviewList.get(tabBean.getList().get(currentId - 1));
                tabBean.setTitle(webView.getTitle());
                setTitleBar(webView.getTitle(), webView.getUrl());
                setGoStatus(currentId - 1, tabBean.getList().size());
            }
        }
    }

    /**
     * Called after every finished page: refreshes the buttons and, on the search tab with the
     * novel filter ticked, shows the filter hint once per engine until a new search clears the
     * flags.
     */
    public void goFinished() {
        if (tabList != null && tabList.size() != 0) {
            TabBean tabBean = tabList.get(currentTab);
            int currentId = tabBean.getCurrent();
            setGoStatus(currentId, tabBean.getList().size());
        }
        if (checkbox.isChecked() && currentTab == 0) {
            // This local is the selected engine from the tab bar, not the tabList index held in
            // the field of the same name.
            int currentTab = tab.getCurrentTab();
            switch (currentTab) {
                case 0:
                    if (!isCheckedTab1) {
                        openSearchWindow();
                        isCheckedTab1 = true;
                    }
                    break;
                case 1:
                    if (!isCheckedTab2) {
                        openSearchWindow();
                        isCheckedTab2 = true;
                    }
                    break;
                case 2:
                    if (!isCheckedTab3) {
                        openSearchWindow();
                        isCheckedTab3 = true;
                    }
                    break;
                case 3:
                    if (!isCheckedTab4) {
                        openSearchWindow();
                        isCheckedTab4 = true;
                    }
                    break;
                case 4:
                    if (!isCheckedTab5) {
                        openSearchWindow();
                        isCheckedTab5 = true;
                    }
                    break;
            }
        }
    }

    /**
     * Reader pages hide the bars and ask the page for its body background, which returns through
     * getBackground and BackgroundTask to setBackground; other pages get white bars, full alpha
     * and the primary status-bar colour.
     */
    public void changeBackground() {
        if (StaticUtils.isReadMode(getCurrentTitle())) { // 阅读模式
            lyTop.setVisibility(View.GONE);
            rlTab.setVisibility(View.GONE);
            status_bar_view.setVisibility(View.GONE);
            StatusBarUtil.setStatusBarColor(this, ContextCompat.getColor(this, R.color.LightGreen));
            getCurrentWebView().loadUrl("javascript:local_obj.getBackground(document.body.style.backgroundColor);");
        } else {
            layBottom.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            lyTop.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            StaticUtils.setBackgroundAlpha(this, 1.0f);
            lyTop.setVisibility(View.VISIBLE);
            status_bar_view.setVisibility(View.VISIBLE);
            StatusBarUtil.StatusBarLightMode(this, StatusBarUtil.StatusBarLightMode(this));
            StatusBarUtil.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    /**
     * The search tab shows its saved query in the edit box, while other tabs show the page
     * address.
     */
    private void setTitleBar(String title, String url) {
        if (currentTab != 0) {
            edtSearch.setText(url);
        }
        tvTitle.setText(title);
        if (currentTab == 0) {
            edtSearch.setText(homeEdtStr);
        } else {
            edtSearch.setText(url);
        }
    }

    public void goHome() {
        addView("http://novelhome.example/");
    }

    /**
     * The pager's position can run ahead of webviewList while pages are being rebuilt, hence the
     * bounds check; the reader view is stopped as well.
     */
    private void stopLoad() {
        int i = browserWebview.getCurrentItem();
        if (i < webviewList.size()) {
            ((WebView) webviewList.get(i)).stopLoading();
        }
        if (wv_text != null) {
            wv_text.stopLoading();
        }
    }

    private String getCurrentUrl() {
        return getCurrentWebView().getUrl();
    }

    private String getCurrentTitle() {
        return getCurrentWebView().getTitle();
    }

    /**
     * Pager positions equal webviewList indices because the adapter maps each position straight to
     * the list.
     */
    private WebView getCurrentWebView() {
        return (WebView) webviewList.get(browserWebview.getCurrentItem());
    }

    /**
     * 浏览器的WebViewClient
     */
    private class BrowserWebViewClient extends WebViewClient {

        /**
         * Time of the last finished page; shouldOverrideUrlLoading uses it to tell page-driven
         * redirects from user clicks.
         */
        private long lastTime = 0;
        private final BrowserJavaScriptInterface bridge;

        /**
         * Keeps the bridge of this client's view so its pageUrl can follow every navigation.
         */
        BrowserWebViewClient(BrowserJavaScriptInterface bridge) {
            this.bridge = bridge;
        }

        @Override
        public void onPageStarted(WebView view, String urlStr, Bitmap favicon) {
            // Updating here means a redirect or in-page navigation also changes what isOwnPage
            // reports.
            bridge.pageUrl = urlStr;
            loadError = false;
            isAd = false;
            rlyError.setVisibility(View.GONE);
            super.onPageStarted(view, urlStr, favicon);
            isPageOK = false;
        }

        /**
         * Only main-frame failures show the error panel and hide the page, and not while a blocked
         * ad request was seen in the same load.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (!isAd && request.isForMainFrame()) {
                view.setVisibility(View.GONE);
                rlyError.setVisibility(View.VISIBLE);
                loadError = true;
            }
        }

        /**
         * After an error the finish callback does nothing, so the panel stays until the next load
         * starts; a finished address that matches the ad filter also gets no title, history or
         * analysis.
         */
        @Override
        public void onPageFinished(final WebView view, final String url) {
            if (!loadError) {
                rlyError.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                lastTime = System.currentTimeMillis();
                if (!ADFilterUtil.hasAd(url.toLowerCase())) {
                    browserProgress.setVisibility(View.GONE);
                    isPageOK = true;
                    // The analysis script runs 100 ms later and returns the page source to
                    // getChapterList, which caches it and may switch the forward button to reader
                    // or catalog.
                    final String scriptStr = StaticUtils.getScriptWithUrl(url).replace("replaceScript", "getChapterList");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.loadUrl(scriptStr);
                        }
                    }, 100);
                    // 显示网页标题
                    String title = view.getTitle();
                    // The title is stored on the visible tab's entry and shown in the title bar.
                    tabList.get(currentTab).setTitle(title);
                    setTitleBar(title, url);
                    // 保存历史
                    DataManager.getInstance().saveHistory(url, title);
                    goFinished();
                    isfirst = false;
                    super.onPageFinished(view, url);
                }
            }
        }

        /**
         * Returns true when the app handles the link itself; false lets the WebView load it in
         * place.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean flag = false;
            // On the search tab, once results have finished loading, a link to any host other than
            // the engine's opens in a new tab and hides the engine bar.
            if (!isfirst && (urlKey != null && currentTab == 0 && !url.contains(urlKey))) {
                // When the current page is on one of the three listed hosts, the view steps back
                // before the new tab opens.
                if (isOverrideUrl()) {
                    goBack();
                }
                addTab(url);
                rlTab.setVisibility(View.GONE);
                flag = true;
                isfirst = false;
            } else {
                // If the page has not finished but more than 400 ms have passed, the page counts
                // as ready; lastTime is reset here, so this very call still fails the 300 ms check
                // below and falls to the final else.
                if (!isPageOK && (System.currentTimeMillis() - lastTime) > 400) {
                    isPageOK = true;
                    lastTime = System.currentTimeMillis();
                }
                // Only navigations more than 300 ms after the last finish are treated as user
                // clicks; earlier ones, such as redirects 100 ms after a finish, load in place.
                if (isPageOK && (System.currentTimeMillis() - lastTime) > 300) {
                    // On the search results page, links on the two listed hosts open as new views,
                    // while others go through ClickResultTask to resolve redirects and open the
                    // catalog screen.
                    if (!TextUtils.isEmpty(view.getTitle()) && view.getTitle().startsWith("[搜索]")) {
                        if (url.contains("so.com") || url.contains("sm.cn")) { // 搜索替换
                            addView(url);
                        } else {
                            new ClickResultTask().execute(url);
                        }
                        flag = true;
                    } else if (url.startsWith("search://")) {
                        String s = JSUtils.search2Url(url);
                        if (s.startsWith("javascript")) {
                            view.loadUrl(s);
                            flag = true;
                        } else {
                            addView(s);
                            flag = true;
                        }
                    } else if (StaticUtils.isReadMode(view.getTitle())) {
                        if (urlMap.get(url) != null && urlMap.get(url).equals("目录")) {
                            goToCatalog(url, null, null, ParamsUtils.getUserAgent());
                            flag = true;
                        } else if (urlMap.get(url) != null && urlMap.get(url).equals("原网页")) {
                            addView(url);
                            flag = true;
                        } else {
                            convertText(url);
                            flag = true;
                        }
                    } else if (url.startsWith("http") || url.startsWith("file") || url.startsWith("javascript")) {
                        // 有标题的页面在新的WebView中打开
                        if (!TextUtils.isEmpty(view.getTitle()) && !view.getTitle().startsWith("http")) {
                            addView(url);
                            flag = true;
                        }
                    } else { // 调到外部协议
                        // Other schemes are parsed as intent URIs; unparsable ones return false so
                        // the WebView handles them, and parsed ones count as handled even if
                        // openApp starts nothing.
                        Intent intent;
                        try {
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) { //  激活外部协议失败
                            e.printStackTrace();
                            return flag;
                        }
                        openApp(intent);
                        flag = true;
                    }
                } else {
                    // Before the page counts as ready, non-web schemes are swallowed and the page
                    // is marked ready.
                    if (!url.startsWith("http") && !url.startsWith("file") && !url.startsWith("javascript")) {
                        isPageOK = true;
                        flag = true;
                    }
                }
            }
            return flag;
        }

        /**
         * True when the current address contains any of the three listed host fragments.
         */
        private boolean isOverrideUrl() {
            return getCurrentUrl().contains("baidu.com") || getCurrentUrl().contains("sogou.com")
                    || getCurrentUrl().contains("so.com");
        }

        /**
         * Pre-Lollipop entry point with the same filtering as the request-based overload below.
         */
        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String urlStr) {
            urlStr = urlStr.split("imgid=")[0];
            if (!ADFilterUtil.hasAd(urlStr.toLowerCase())) {
                return super.shouldInterceptRequest(view, urlStr);
            } else {
                isAd = true;
                // A blocked request gets an empty response with no type, encoding or data, and
                // isAd stops the error panel for this load.
                return new WebResourceResponse(null, null, null);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String urlStr = request.getUrl().toString().split("imgid=")[0];
            if (!ADFilterUtil.hasAd(urlStr.toLowerCase())) {
                return super.shouldInterceptRequest(view, request);
            } else {
                isAd = true;
                return new WebResourceResponse(null, null, null);
            }
        }

        /**
         * Every certificate error cancels the request, so such pages do not load and the user is
         * not asked.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }

    /**
     * 启动搜索书籍的任务
     */
    private class SearchBookTask extends AsyncTask<String, List<SearchBean>, List<SearchBean>> {

        /**
         * Share of the progress bar added per published batch: one batch per configured site plus
         * 2 + 4 fixed query pages, hence the + 6; with 4 sites each batch adds 100 / 10 = 10, and
         * with 95 or more sites integer division gives 0.
         */
        private int progress;
        /**
         * False until the first batch has opened the search page; later batches are appended to
         * that page instead.
         */
        private boolean isFinished;
        private String searchName;

        @Override
        protected void onPreExecute() {
            if (browserProgress != null) {
                isFinished = false;
                browserProgress.setProgress(10);
                browserProgress.setVisibility(View.VISIBLE);
                progress = 100 / (DataManager.getInstance().getSearchSet().size() + 6);
            }
        }

        @Override
        protected List<SearchBean> doInBackground(String... params) {
            // Queries run one after another on the pool thread: one site-restricted query per
            // configured site, then two pages of a novel query and four pages of an online-reading
            // query, each batch published as soon as it arrives.
            searchName = params[0];
            List<SearchBean> resultList = new ArrayList<>();
            GetSearch getSearch = new GetSearch();
            getSearch.getSubMap(searchName);
            String finalUrl = "";
            for (String urlStr : DataManager.getInstance().getSearchSet()) {
                try {
                    // UTF-8 is a charset every Java platform supports, so the encoding exceptions
                    // are not expected in practice.
                    finalUrl = Constants.BAIDU_HEAD + URLEncoder.encode(searchName + " site:" + urlStr, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                List<SearchBean> tempList = getSearch.execute(searchName, finalUrl);
                resultList.addAll(tempList);
                publishProgress(tempList);
            }
            try {
                finalUrl = Constants.SO_HEAD + URLEncoder.encode(searchName + " 小说", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            for (int page = 0; page < 2; page++) {
                // Pages are requested as pn=1 and pn=2.
                String pageUrl = finalUrl + "&pn=" + String.valueOf(page + 1);
                List<SearchBean> tempList2 = getSearch.execute(searchName, pageUrl);
                resultList.addAll(tempList2);
                publishProgress(tempList2);
            }
            try {
                finalUrl = Constants.BAIDU_HEAD + URLEncoder.encode(searchName + " 在线阅读", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            for (int page = 0; page < 4; page++) {
                // Pages are requested as offsets pn=0, 10, 20 and 30.
                String pageUrl = finalUrl + "&pn=" + String.valueOf(page * 10);
                List<SearchBean> tempList3 = getSearch.execute(searchName, pageUrl);
                resultList.addAll(tempList3);
                publishProgress(tempList3);
            }
            return resultList;
        }

        @Override
        protected void onPostExecute(List<SearchBean> result) {
            // Clears the single-search flag, hands the complete list to the page's closing script,
            // and reports how many results were novels and how many plain pages.
            isSearch = false;
            if (browserProgress != null) {
                browserProgress.setVisibility(View.GONE);
            }
            getCurrentWebView().loadUrl(JSUtils.endSearchHTML(result, searchName));
            int litenum = 0;
            int pagenum = 0;
            for (SearchBean searchBean : result) {
                if (searchBean.isNovel()) {
                    litenum++;
                } else {
                    pagenum++;
                }
            }
            ConnManager.getInstance().keywords(searchName, litenum, pagenum);
        }

        /**
         * Empty batches are skipped while the bar is at 80 or below; the first non-empty batch, or
         * any batch after 80, opens the search page, and later batches are appended only if the
         * visible page still has the "[搜索]" title.
         */
        @Override
        protected void onProgressUpdate(List<SearchBean>... values) {
            if (browserProgress != null) {
                browserProgress.setProgress(browserProgress.getProgress() + progress);
            }
            if (values[0].size() == 0 && browserProgress.getProgress() <= 80) {
                return; // 直到找到书籍或者进度>80再刷新
            } else if (!isFinished) {
                isFinished = true;
                String html = JSUtils.searchResultHtml(values[0]);
                addView(Constants.SEARCH_URL, html);
            } else {
                if (getCurrentTitle().startsWith("[搜索]")) {
                    getCurrentWebView().loadUrl(JSUtils.nextSearchHtml(values[0], true));
                }
            }
        }
    }

    /**
     * Passes the name through a background step so onPostExecute, on the main thread, can check
     * isSearch and start the search; bridge calls arrive on another thread.
     */
    private class StartSearchBookTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isSearch) {
                isSearch = true;
                startSearch(result);
            } else {
                ToastUtils.longToast("请等待当前搜索结束后再试");
            }
        }
    }

    /**
     * 修改按钮状态
     */
    private class SetTranscodeIconTask extends AsyncTask<Integer, Void, Integer> {
        /**
         * Moves the type reported by getChapterList onto the main thread, where setTranscodeIcon
         * changes views.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer num) {
            setTranscodeIcon(num);
        }
    }

    /**
     * 浏览器页面的JS接口
     */
    public class BrowserJavaScriptInterface {
        // 页面地址（UI线程加载时记录），只有本应用的页面能改主页、存文件、搜书、打开目录和外部应用
        private volatile String pageUrl;

        /**
         * The first address is set at creation; onPageStarted replaces it for every later load.
         */
        BrowserJavaScriptInterface(String pageUrl) {
            this.pageUrl = pageUrl;
        }

        /**
         * Gate for the bridge methods that change the home page, save files, search books, open
         * catalogs or start other apps; the other methods run for any page.
         */
        private boolean isOwnPage() {
            return StaticUtils.isOwnPage(pageUrl, "novelhome.example");
        }

        /**
         * Sources over 300000 characters are passed as null, so the catalog screen then gets no
         * preloaded HTML; the task's main-thread step reads the current address and title.
         */
        @JavascriptInterface
        public void preLoad(String sourceHTML, String url) {
            String html = sourceHTML.length() > 300000 ? null : sourceHTML;
            new OpenCatalogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, html);
        }

        /**
         * Runs on the bridge thread after each finished page: caches the source for convertText,
         * records reader navigation links in urlMap, and classifies the page as catalog or
         * readable text; sources of 300000 characters or more are ignored.
         */
        @JavascriptInterface
        @Deprecated
        public void getChapterList(String sourceHTML, String url) {
            if (sourceHTML.length() < 300000) {
                currentHtml = sourceHTML;
                // 获取导航地址
                Document document = Jsoup.parse(sourceHTML, url);
                if (document.title().startsWith("[阅读]")) {
                    Elements elements = document.select("a");
                    for (int i = 0; i < elements.size(); i++) {
                        String text = elements.get(i).text();
                        if (text.equals("目录") || text.equals("原网页")) {
                            String aUrl = elements.get(i).attr("abs:href");
                            urlMap.put(aUrl, text);
                        }
                    }
                }
                //解析网页链接
                GetCatalog getCatalog = new GetCatalog(sourceHTML, url);
                // Catalog detection wins, except on the search page; the text check runs only
                // otherwise, and when neither applies no task is started and the icon stays as
                // toGoStatus left it.
                if (!getCatalog.canTranscode() || url.equals(Constants.SEARCH_URL)) {
                    // 检测文字的位置
                    GetText getText = new GetText(sourceHTML, url);
                    if (getText.canTranscode()) {
                        new SetTranscodeIconTask().execute(Constants.TYPE_READ);
                    }
                } else {
                    new SetTranscodeIconTask().execute(Constants.TYPE_CATALOG);
                }
            }
        }

        /**
         * Passes home page HTML to DataManager, only for pages of the app's own host.
         */
        @JavascriptInterface
        public void completeIndex(String html) {
            if (!isOwnPage()) {
                return;
            }
            DataManager.getInstance().refreshHome(html);
        }

        /**
         * Writes the page text to a file named after the title, only for pages of the app's own
         * host.
         */
        @JavascriptInterface
        public void saveAsTxt(String html, String title, String url) {
            if (!isOwnPage()) {
                return;
            }
            new SaveTxtTask().execute(html, title);
        }

        /**
         * 获取页面背景
         */
        @JavascriptInterface
        public void getBackground(String color) {
            // Converts "rgb(r, g, b)" to hex: "rgb(255, 0, 0)" becomes "255,0,0" and then
            // "#ff0000"; "rgba(0, 0, 0, 0)" becomes "a0,0,0,0", which has four parts and stays
            // unchanged, so setBackground falls back to white.
            LogUtils.v("tag", "背景色为" + color);
            if (color.startsWith("rgb")) {
                // 获取rgb的int值
                color = color.replace("rgb", "").replace(" ", "").replace("(", "").replace(")", "");
                String[] split = color.split(",");
                if (split.length == 3) {
                    int r = Integer.parseInt(split[0]);
                    int g = Integer.parseInt(split[1]);
                    int b = Integer.parseInt(split[2]);
                    if (r >= 0 && r <= 255 && g >= 0 && g <= 255 && b >= 0 && b <= 255) {
                        color = String.format("#%02x%02x%02x", r, g, b);
                    }
                }
            }
            // The colour is applied on the main thread through BackgroundTask.
            new BackgroundTask().execute(color);
        }


        /**
         * 显示链接长按菜单
         *
         * @param sourceHTML 源码
         * @param url        网页url
         * @param imageUrl   图片链接
         */
        @JavascriptInterface
        public void getMixOption(final String sourceHTML, final String url, final String imageUrl) {
            // Each option method hands the page HTML to a task that parses it off the main thread
            // and shows its popup afterwards.
            new ShowMixOptionTask().execute(sourceHTML, url, imageUrl);
        }

        @JavascriptInterface
        public void getBookOption(final String sourceHTML, final String url, final String imageUrl) {
            new ShowBookOptionTask().execute(sourceHTML, url, imageUrl);
        }

        @JavascriptInterface
        public void getAnchorOption(final String sourceHTML, final String url, final String optionUrl) {
            new ShowAnchorOptionTask().execute(sourceHTML, url, optionUrl);
        }

        /**
         * 关键词搜书
         */
        @JavascriptInterface
        public void searchBook(String name) {
            // Queues the search through StartSearchBookTask so the isSearch check happens on the
            // main thread.
            if (!isOwnPage()) {
                return;
            }
            new StartSearchBookTask().execute(name);
        }

        /**
         * 点击搜索结果
         */
        @JavascriptInterface
        public void openCatalog(String url) {
            // Resolves and opens a clicked result through ClickResultTask, only for pages of the
            // app's own host.
            if (!isOwnPage()) {
                return;
            }
            new ClickResultTask().execute(url);
        }


        /**
         * 打赏
         */
        @JavascriptInterface
        public void donate() {
            // Starts another app through a fixed intent URI; parse errors and a missing target app
            // are caught and only logged.
            if (!isOwnPage()) {
                return;
            }
            try {
                String uri = "intent://platformapi/startapp?saId=10000007&" +
                        "clientVersion=3.7.0.0718&qrcode=https%3A%2F%2Fqr.alipay.com%2FYOUR_QR_CODE%3F_s" +
                        "%3Dweb-other&_t=1472443966571#Intent;" +
                        "scheme=alipayqr;package=com.eg.android.AlipayGphone;end";
                Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                startActivity(intent);
            } catch (URISyntaxException | ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 点击搜索项的任务
     */
    private class ClickResultTask extends AsyncTask<String, Void, String> {

        /**
         * Link addresses containing the listed path are requested with redirects off and a 10 s
         * timeout, and the Location header becomes the result, with search metadata copied to that
         * key; on failure or no header the original address is returned.
         */
        @Override
        protected String doInBackground(String... params) {
            if (params[0].contains("www.baidu.com/link")) {
                Connection.Response res = null;
                try {
                    res = Jsoup.connect(params[0]).timeout(10000).method(Connection.Method.GET).followRedirects(false)
                            .execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (res != null && res.header("Location") != null) {
                    String url = res.header("Location");
                    // Addresses on the listed host are rewritten to a catalog address built from
                    // the number StaticUtils.getLong extracts.
                    if (url.contains("qidian.com")) {
                        url = "https://m.qidian.com/book/" + StaticUtils.getLong(url) + "/catalog";
                    }
                    SearchBean searchBean = GetSearch.getResultMap().get(params[0]);
                    GetSearch.getResultMap().put(url, searchBean);
                    return url;
                } else {
                    return params[0];
                }
            } else {
                return params[0];
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.split("/").length > 3) {
                // The catalog screen is opened with the desktop agent, and the book is reported
                // with its search metadata.
                goToCatalog(result, null, null, Constants.DESKTOP_USER_AGENT);
                ConnManager.getInstance().bookInfo(result, GetSearch.getResultMap().get(result));
            } else {
                ToastUtils.longToast("该网址不可用，请尝试其他结果");
            }
        }
    }

    /**
     * 跳转到目录页的任务
     */
    private class OpenCatalogTask extends AsyncTask<String, Void, String> {

        /**
         * Hops the possibly null source to the main thread, where the current page's address and
         * title are read for the catalog screen.
         */
        @Override
        protected String doInBackground(String... params) {
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            goToCatalog(getCurrentUrl(), getCurrentTitle(), result, ParamsUtils.getUserAgent());
        }
    }

    /**
     * Runs slideScreen on a pool thread, since synthetic pointer injection is not allowed on the
     * main thread.
     */
    private class SlideScreenTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            slideScreen(params[0]);
            return null;
        }

    }

    /**
     * 获取链接对应选项的任务
     */
    private class ShowBookOptionTask extends AsyncTask<String, Void, String[]> {
        /**
         * Parses the page off the main thread: getMixedInfo gives the link address and title for
         * the tapped thumbnail, and getSubUrl gives the site part used by the shield and
         * site-search options.
         */
        @Override
        protected String[] doInBackground(String... params) {
            String sourceHTML = params[0];
            String url = params[1];
            String imageUrl = params[2];
            GetCatalog getCatalog = new GetCatalog(sourceHTML, url);
            String[] mixInfo = getCatalog.getMixedInfo(imageUrl);
            String anchorUrl = mixInfo[0];
            String title = mixInfo[1];
            String subUrl = getCatalog.getSubUrl(imageUrl);
            return new String[]{anchorUrl, subUrl, title};
        }

        @Override
        protected void onPostExecute(String[] result) {
            final String anchorUrl = result[0];
            final String subUrl = result[1];
            final String title = result[2];
            final ItemClickWindow itemClickWindow = new ItemClickWindow(WebActivity.this, ItemClickWindow.BOOK_VIEW_POPUPWINDOW,
                    ScreenUtils.dpToPxInt(150f), ScreenUtils.dpToPxInt(200f));
            itemClickWindow.getView(R.id.bookoption_addview).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSearch(GetSearch.getResultMap().get(anchorUrl).getTitle());
                    itemClickWindow.dismiss();
                }
            });
            itemClickWindow.getView(R.id.bookoption_addtab).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTab(anchorUrl);
                    itemClickWindow.dismiss();
                }
            });
            itemClickWindow.getView(R.id.bookoption_copy).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(anchorUrl);
                    ToastUtils.shortToast("复制成功！");
                    itemClickWindow.dismiss();
                }
            });
            itemClickWindow.getView(R.id.bookoption_prevent).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataManager.getInstance().addSite(DataManager.SITE_SHIELD, subUrl, "");
                    ToastUtils.shortToast("已加入屏蔽搜索列表");
                    itemClickWindow.dismiss();
                }
            });
            itemClickWindow.getView(R.id.bookoption_rec).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataManager.getInstance().addSite(DataManager.SITE_SEARCH, subUrl, "");
                    ToastUtils.shortToast("已加入站内搜索列表");
                    itemClickWindow.dismiss();
                }
            });
            // Menus are raised by 140 dp in the lower half of the screen, matching their 200 dp
            // height.
            if (downY > ScreenUtils.getScreenHeight() / 2) {
                itemClickWindow.showAtLocation(getCurrentWebView(), Gravity.TOP | Gravity.LEFT, downX, downY - ScreenUtils.dpToPxInt(140));
            } else {
                itemClickWindow.showAtLocation(getCurrentWebView(), Gravity.TOP | Gravity.LEFT, downX, downY);
            }
        }
    }

    /**
     * Popup for image links on ordinary pages, offering keyword search, copying, new tab, reader
     * mode and image actions.
     */
    private class ShowMixOptionTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            String sourceHTML = params[0];
            String url = params[1];
            String imageUrl = params[2];
            GetCatalog getCatalog = new GetCatalog(sourceHTML, url);
            String[] mixInfo = getCatalog.getMixedInfo(imageUrl);
            String anchorUrl = mixInfo[0];
            String title = mixInfo[1];
            return new String[]{imageUrl, anchorUrl, title};
        }

        @Override
        protected void onPostExecute(String[] result) {
            final String imageUrl = result[0];
            final String anchorUrl = result[1];
            final String title = result[2];
            final ItemClickWindow itemClickWindow = new ItemClickWindow(WebActivity.this, ItemClickWindow.IMAGE_ANCHOR_VIEW_POPUPWINDOW,
                    ScreenUtils.dpToPxInt(150f), ScreenUtils.dpToPxInt(240f));
            itemClickWindow.getView(R.id.mixoption_addview).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title goes through an editable dialog before searching instead of
                    // starting the search directly.
                    searchDialog(title);
                    itemClickWindow.dismiss();
                }
            });
            itemClickWindow.getView(R.id.mixoption_copyanchor).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(anchorUrl);
                    ToastUtils.shortToast("复制成功！");
                    itemClickWindow.dismiss();
                }
            });
            itemClickWindow.getView(R.id.mixoption_addtab).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTab(anchorUrl);
                    itemClickWindow.dismiss();
                }
            });
            itemClickWindow.getView(R.id.mixoption_readmode).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    convertText(anchorUrl);
                    itemClickWindow.dismiss();
                }
            });
            itemClickWindow.getView(R.id.mixoption_showimage).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTab(imageUrl);
                    itemClickWindow.dismiss();
                }
            });
            itemClickWindow.getView(R.id.mixoption_copyimage).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(imageUrl);
                    ToastUtils.shortToast("复制成功！");
                    itemClickWindow.dismiss();
                }
            });
            // Raised by 180 dp in the lower half, for a 240 dp tall menu.
            if (downY > ScreenUtils.getScreenHeight() / 2) {
                itemClickWindow.showAtLocation(getCurrentWebView(), Gravity.TOP | Gravity.LEFT,
                        downX, downY - ScreenUtils.dpToPxInt(180));
            } else {
                itemClickWindow.showAtLocation(getCurrentWebView(), Gravity.TOP | Gravity.LEFT, downX, downY);
            }
        }
    }

    /**
     * Popup for plain links; the link text from getAnchorInfo seeds the search dialog.
     */
    private class ShowAnchorOptionTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            String sourceHTML = params[0];
            String url = params[1];
            String anchorUrl = params[2];
            GetCatalog getCatalog = new GetCatalog(sourceHTML, url);
            return new String[]{anchorUrl, getCatalog.getAnchorInfo(anchorUrl)};
        }

        @Override
        protected void onPostExecute(String[] result) {
            final String optionUrl = result[0];
            final String title = result[1];
            final ItemClickWindow itemClickWindow = new ItemClickWindow(WebActivity.this, ItemClickWindow.ANCHOR_VIEW_POPUPWINDOW,
                    ScreenUtils.dpToPxInt(150f), ScreenUtils.dpToPxInt(160f));
            itemClickWindow.getView(R.id.anchoroption_addview).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchDialog(title);
                    itemClickWindow.dismiss();
                }
            });
            itemClickWindow.getView(R.id.anchoroption_copy).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(optionUrl);
                    ToastUtils.shortToast("复制成功！");
                    itemClickWindow.dismiss();
                }
            });
            itemClickWindow.getView(R.id.anchoroption_addtab).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTab(optionUrl);
                    itemClickWindow.dismiss();
                }
            });
            itemClickWindow.getView(R.id.anchoroption_readmode).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    convertText(optionUrl);
                    itemClickWindow.dismiss();
                }
            });
            // Raised by 100 dp in the lower half, for a 160 dp tall menu.
            if (downY > ScreenUtils.getScreenHeight() / 2) {
                itemClickWindow.showAtLocation(getCurrentWebView(), Gravity.TOP | Gravity.LEFT, downX, downY - ScreenUtils.dpToPxInt(100));
            } else {
                itemClickWindow.showAtLocation(getCurrentWebView(), Gravity.TOP | Gravity.LEFT, downX, downY);
            }
        }
    }

    /**
     * 改变背景的任务
     */
    private class BackgroundTask extends AsyncTask<String, Void, String> {

        /**
         * Carries the colour from the bridge thread to the main thread for setBackground.
         */
        @Override
        protected String doInBackground(String... params) {
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            setBackground(result);
        }
    }

    /**
     * 网页页面ADAPTER
     */
    public class WebviewAdapter extends PagerAdapter {
        /**
         * Removes the view from the pager only; it stays in webviewList so its index remains
         * valid.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(webviewList.get(position));
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public int getCount() {
            return webviewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are the existing WebView objects, so each page is also its own key in
            // isViewFromObject.
            View layout = webviewList.get(position);
            container.addView(layout, 0);
            return layout;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged re-instantiate all pages from
         * webviewList.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Row taps arrive through click(View) instead.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    /**
     * The view tag encodes the action: a positive n closes tab n - 1, a negative -n selects tab n
     * - 1 and closes the popup, and 0 does nothing; tag 1 closes tab 0 and tag -2 selects tab 1.
     */
    @Override
    public void click(View view) {
        int tab = (int) view.getTag();
        if (tab > 0) {
            removeTab(tab - 1);
        } else if (tab < 0) {
            selectTab(Math.abs(tab) - 1);
            popup_toast.dismiss();
        }
    }

    public void closeCurrentTab() {
        removeTab(currentTab);
    }

    /**
     * The last remaining tab is never closed; the closed tab's views are destroyed but left in
     * webviewList.
     */
    private void removeTab(int item) {
        if (tabList.size() < 2) { // 只剩一个标签时保留它
            return;
        }
        TabBean removeTab = tabList.get(item);
        for (int i = 0; i < removeTab.getList().size(); i++) {
            WebView webView = (WebView) webviewList.get(removeTab.getList().get(i));
            webView.destroy();
        }
        // Closing a tab before the visible one shifts currentTab down by one; closing the visible
        // one selects the tab that slides into its index, or the previous one if it was last, so
        // with tabs [0, 1] showing 1, closing 1 selects 0.
        if (item > currentTab) {
            tabList.remove(item);
        } else if (item < currentTab && tabList.size() > 1) {
            tabList.remove(item);
            currentTab -= 1;
        } else if (item == currentTab && tabList.size() > 1) {
            if (item == tabList.size() - 1) {
                tabList.remove(currentTab);
                selectTab(currentTab - 1);
            } else {
                tabList.remove(currentTab);
                selectTab(currentTab);
            }
        }
        TabAdapter.setSelected(currentTab);
        tabAdapter.notifyDataSetChanged();
        tv_window.setText(String.valueOf(tabList.size()));
    }

    /**
     * Applies only while the engine bar is hidden; with the novel filter ticked on a non-search
     * tab the matching hint also opens, and the next toGoStatus resets the type to normal.
     */
    public void setTranscodeIcon(int type) {
        if (rlTab.getVisibility() == View.GONE) {
            transcodeType = type;
            if (type == Constants.TYPE_READ) {
                if (currentTab != 0 && checkbox.isChecked()) {
                    openSearchWindow();
                }
                iv_forward.setImageResource(R.mipmap.ic_read);
            } else if (type == Constants.TYPE_CATALOG) {
                if (currentTab != 0 && checkbox.isChecked()) {
                    openSearchWindow();
                }
                iv_forward.setImageResource(R.mipmap.ic_catalog);
            }
        }
    }

    /**
     * 显示对话框
     */
    private void searchDialog(String text) {
        // Lets the user edit the keyword before startSearch; cancel does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("编辑关键词");
        final EditText editText = new EditText(this);
        editText.setText(text);
        builder.setView(editText);

        builder.setPositiveButton("搜索", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startSearch(editText.getText().toString());
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * 下载链接监听
     */
    private class BrowserDownloadListener implements DownloadListener {
        /**
         * Downloads are handed to whichever app handles ACTION_VIEW for that address; nothing is
         * downloaded inside the browser.
         */
        @Override
        public void onDownloadStart(String urlStr, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(urlStr);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * 调到外部协议
     */
    protected void openApp(Intent intent) {
        // Starts the intent only when some activity resolves it and the current page's host is one
        // of the two listed hosts; otherwise the link is dropped silently.
        String host = Uri.parse(getCurrentUrl()).getHost();
        if (getPackageManager().resolveActivity(intent, 0) != null
                && ("uujian.cn".equals(host) || "novelhome.example".equals(host))) {// 存在合适的app，且当前页面来自指定站点
            startActivity(intent);
        }
    }

    /**
     * Builds the text in the background: navigation link labels are stripped, each closing p, div
     * or h3 gets a "【】" marker, Jsoup flattens the body to text, and markers become line breaks.
     */
    private class SaveTxtTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String html = params[0];
            String title = params[1];
            String path = fileInFolder(ParamsUtils.getFilePath(), title.replace("[阅读]", "") + ".txt");
            // The labels are removed so navigation words such as "next chapter" and "contents" do
            // not end up in the saved text.
            String txtStr = "<html>" + html.replace("上一页</a>", "</a>").replace("下一页</a>", "</a>")
                    .replace("上一章</a>", "</a>").replace("下一章</a>", "</a>").replace("到顶部</a>", "</a>")
                    .replace("原网页</a>", "</a>").replace("该网页已经过转码，点击访问", "")
                    .replace("目录</a>", "</a>").replace("</h3>", "</h3>【】").replace("</div>", "</div>【】")
                    .replace("</p>", "</p>【】") + "</html>";
            // Nested closings such as "</p></div>" leave two adjacent markers that collapse to one
            // line break; replace works left to right, so three in a row still give two breaks.
            txtStr = Jsoup.parse(txtStr).body().text().trim().replace("【】【】", "【】").replace("【】", "\n");
            // The file is overwritten, not appended.
            FileUtils.writeFile(path, txtStr, false);
            return path;
        }

        @Override
        protected void onPostExecute(String result) {
            // The record is sent only once the reader view exists; its size is the length of the
            // written file.
            if (wv_text != null) {
                String title = getCurrentTitle();
                String url = wv_text.getUrl();
                File file = new File(result);
                int length = (int) file.length();
                ConnManager.getInstance().bookRecords(ConnManager.CACHE_SAVE, length, title.replace("[阅读]", ""), "未知", url);
            }
        }
    }

    /**
     * Returns folder/name when the canonical path stays inside the folder; otherwise, or if
     * resolving fails, only the last path part of name is kept, so "../x.txt" becomes folder +
     * "/x.txt".
     */
    private static String fileInFolder(String folder, String name) {
        String path = folder + "/" + name;
        try {
            String base = new File(folder + "/").getCanonicalPath();
            // The separator is added so a sibling folder that shares the prefix, like
            // "/data/books2" for "/data/books", does not count as inside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (new File(path).getCanonicalPath().startsWith(prefix)) {
                return path;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return folder + "/" + new File(name).getName();
    }

    /**
     * 监听进度条
     */
    private class BrowserWebChromeClient extends WebChromeClient {
        /**
         * The bar appears only for progress between 1 and 99 on addresses other than the search
         * and home pages, and hides at 100.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (browserProgress != null) {
                if (browserProgress.getVisibility() == View.GONE && view.getUrl() != null && !view.getUrl().equals(Constants.SEARCH_URL)
                        && !view.getUrl().equals("http://novelhome.example/") && (newProgress != 0 && newProgress != 100)) {
                    browserProgress.setVisibility(View.VISIBLE);
                } else if (newProgress == 100) {
                    browserProgress.setVisibility(View.GONE);
                    // 保持跳转页到tab中
                    if (view.canGoBack()) {
                        TabBean tabBean = tabList.get(currentTab);
                        int current = tabBean.getCurrent();
                        int currentSize = tabBean.getList().size();
                        if (current != currentSize - 1) {
                            for (int i = currentSize - 1; i > current; i--) { // 删除中间的时候保留初始添加的View不删除
                                if (i != 0) {
                                    WebView webView = (WebView) webviewList.get(tabBean.getList().get(i));
                                    webView.destroy();
                                }
                                tabBean.getList().remove(i);
                            }
                        }
                        setGoStatus(current, tabBean.getList().size());
                    }
                }
                browserProgress.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * On a reader page the bookmark uses the source page held in the reader view instead of the
     * generated page.
     */
    private void addMark() {
        String currentUrl = getCurrentUrl();
        String title = getCurrentTitle();
        if (!TextUtils.isEmpty(title) && title.startsWith("[阅读]") && wv_text != null) {
            currentUrl = wv_text.getUrl();
            title = wv_text.getTitle();
        }
        DataManager.getInstance().addMark(currentUrl, title);
    }

    /**
     * Runs the catalog script, which calls back into preLoad; without a current address nothing
     * happens.
     */
    public void openCatalog() {
        if (!TextUtils.isEmpty(getCurrentUrl())) {
            getCurrentWebView().loadUrl(StaticUtils.getNoRuleScript().replace("replaceScript", "preLoad"));
        }
    }

    /**
     * Search metadata for the address fills author and cover when known, otherwise defaults are
     * used; the screen gets the agent and any preloaded HTML, and the read flag is set.
     */
    private void goToCatalog(final String url, final String title, String sourceHtml, String ua) {
        String author = "未知";
        String image = Constants.DEFAULT_COVER;
        if (GetSearch.getResultMap().get(url) != null) {
            author = GetSearch.getResultMap().get(url).getAuthor();
            image = GetSearch.getResultMap().get(url).getImage();
        }
        InfoBean infoBean = new InfoBean();
        infoBean.setUa(ua);
        infoBean.setUri(url);
        infoBean.setName(title);
        infoBean.setAuthor(author);
        infoBean.setImage(image);
        infoBean.setHtml(sourceHtml);
        infoBean.setList(new ArrayList<>());
        Bundle mBundle = new Bundle();
        Intent mIntent = new Intent(WebActivity.this, CatalogActivity.class);
        mBundle.putSerializable("PREINFO", infoBean);
        mIntent.putExtras(mBundle);
        startActivity(mIntent);
        ParamsUtils.setIsRead(true);
    }

    /**
     * Opens actionUrl in a new tab and converts url to reader text one second later.
     */
    public void convertNewTab(final String url, String actionUrl) {
        addTab(actionUrl);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                convertText(url);
            }
        }, 1000);
    }

    /**
     * The reader view is created once with its own bridge, which receives the source through
     * showSource; when the cached source belongs to the same address it is loaded directly instead
     * of being fetched again.
     */
    @SuppressLint("AddJavascriptInterface")
    public void convertText(String url) {
        if (wv_text == null) {
            wv_text = new ReadWebView(WebActivity.this);
            wv_text.addJavascriptInterface(new TextJavaScriptInterface(), "local_obj");
            wv_text.setWebChromeClient(new TextWebChromeClient());
        }

        if (currentHtml != null && url.equals(getCurrentUrl())) {
            wv_text.loadDataWithBaseURL(url, currentHtml, "text/html", "UTF-8", url);
        } else {
            wv_text.loadUrl(url);
        }
    }

    public void readMode() {
        convertText(getCurrentUrl());
    }

    /**
     * Schedules the analysis script on the visible view after time milliseconds, using the script
     * rule for an empty address.
     */
    public void getConvertUrl(int time) {
        final String scriptStr = StaticUtils.getScriptWithUrl("").replace("replaceScript", "getChapterList");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getCurrentWebView().loadUrl(scriptStr);
            }
        }, time);
    }

    /**
     * Null names are ignored; the pool executor lets the search run alongside other AsyncTasks.
     */
    public void startSearch(String searchName) {
        if (searchName != null) {
            new SearchBookTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchName);
        }
    }

    /**
     * 根据条件修改前进后退显示样式
     */
    public void toGoStatus(int currentPage, int currentListSize, int status) {
        // Every refresh resets the forward action to navigation, so reader or catalog only
        // reappear after the page analysis reports again.
        transcodeType = Constants.TYPE_NORMAL;
        this.currentPage = currentPage;
        // Decided from the title bar text that setTitleBar sets, not from the page itself.
        boolean isChapterMode = tvTitle.getText().toString().startsWith("[阅读]");
        if (ParamsUtils.isIsNight()) {
            // Back counts as available when the chain position is above 0 or the view has back
            // history (status 2 or -1); forward when more views follow in the chain or status is 2
            // or 1. Night mode uses the icon pairs the opposite way round from day mode.
            if (currentPage <= 0 && status != 2 && status != -1) {
                iv_back.setImageResource(R.mipmap.ic_back);
            } else {
                iv_back.setImageResource(R.mipmap.ic_back_enabled);
            }
            if (isChapterMode) {
                iv_forward.setImageResource(R.mipmap.ic_save);
                transcodeType = Constants.TYPE_SAVE;
            } else if ((currentPage < currentListSize - 1) || status == 2 || status == 1) {
                iv_forward.setImageResource(R.mipmap.ic_forward_enabled);
            } else {
                iv_forward.setImageResource(R.mipmap.ic_forward);
            }
        } else {
            if (currentPage <= 0 && status != 2 && status != -1) {
                iv_back.setImageResource(R.mipmap.ic_back_enabled);
            } else {
                iv_back.setImageResource(R.mipmap.ic_back);
            }
            if (isChapterMode) {
                iv_forward.setImageResource(R.mipmap.ic_save);
                transcodeType = Constants.TYPE_SAVE;
            } else if ((currentPage < currentListSize - 1) || status == 2 || status == 1) {
                iv_forward.setImageResource(R.mipmap.ic_forward);
            } else {
                iv_forward.setImageResource(R.mipmap.ic_forward_enabled);
            }
        }
    }

    private class TextWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress >= 95) {
                browserProgress.setVisibility(View.GONE);
                iv_forward.setImageResource(R.mipmap.ic_forward_enabled);
            } else {
                if (browserProgress.getVisibility() == View.GONE && !view.getUrl().contains("file://")) {
                    browserProgress.setVisibility(View.VISIBLE);
                }
                browserProgress.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Extracts text off the main thread; transcodeTitle is written here and read in onPostExecute,
     * which AsyncTask makes visible to the main thread.
     */
    private class TextAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            GetText getText = new GetText(params[0], params[1], null);
            transcodeTitle = "[阅读]" + getText.getTitle();
            return getText.execute();
        }

        @Override
        protected void onPostExecute(String result) {
            String currentTitle = getCurrentTitle();
            // From an ordinary page a complete reader page is built and added as a new view; on a
            // page that is already a reader page, the next page's text is appended by script
            // instead.
            if (currentTitle != null && !getCurrentTitle().startsWith("[阅读]")) {
                String html = JSUtils.getTextHtml(transcodeTitle, "", ParamsUtils.getFontSize(),
                        ParamsUtils.getLineHeight(), ParamsUtils.getBackgroundColor(), result);
                if (currentTitle.startsWith("[目录]")) {
                    // Catalog pages name the file path after their own title, other pages after
                    // the new reader title.
                    html = html.replace("about:blank", "file://" + ParamsUtils.getFilePath() + "/" + currentTitle + ".html");
                } else {
                    html = html.replace("about:blank", "file://" + ParamsUtils.getFilePath() + "/" + transcodeTitle + ".html");
                }
                if (wv_text != null) {
                    ConnManager.getInstance().bookRecords(ConnManager.READ_PAGE, html.length(), transcodeTitle.replace("[阅读]", ""),
                            "未知", wv_text.getUrl());
                }
                addView(Constants.TEXT_URL, html);
                // The analysis runs again 500 ms later so the reader page's own links and type get
                // recorded.
                getConvertUrl(500);
            } else {
                getCurrentWebView().loadUrl(JSUtils.getNextPageJs(transcodeTitle, result));
                getConvertUrl(500);
            }
        }
    }

    /**
     * 获取页面源码的方法
     */
    public class TextJavaScriptInterface {
        /**
         * Called on the bridge thread with the source of the page loaded in the reader view;
         * extraction runs in TextAsyncTask.
         */
        @JavascriptInterface
        public void showSource(String sourceHTML, String url) {
            new TextAsyncTask().execute(sourceHTML, url);
        }
    }

    /**
     * Unregisters from EventBus, pairing with the register call in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
