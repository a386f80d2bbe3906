/*
 * Runs a multi-tab browser in which each opened page is its own WebView, held in one flat list
 * behind a ViewPager, while each TabBean holds the list indexes of its pages and a current
 * position. addView creates and records views, goBack and goForward use a WebView's own history
 * before stepping across those indexes, and removeTab destroys views without shrinking the list so
 * stored indexes stay valid. Page scripts call back through a bridge named local_obj, whose calls
 * arrive off the main thread and pass work to AsyncTasks that update the UI. A lazily created
 * reader WebView feeds text extraction that yields read-mode pages.
 */
package com.obvadex.sixbrowser.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.activity.CatalogActivity;
import com.obvadex.sixbrowser.activity.MainActivity;
import com.obvadex.sixbrowser.adapter.TabAdapter;
import com.obvadex.sixbrowser.base.BrowserViewPager;
import com.obvadex.sixbrowser.base.Constants;
import com.obvadex.sixbrowser.base.ItemClickWindow;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.bean.SearchBean;
import com.obvadex.sixbrowser.bean.TabBean;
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

/**
 * Tab rows report taps through TabAdapter.Callback.click, which both selects and closes tabs
 * depending on the view's tag.
 */
public class BrowserFragment extends Fragment implements AdapterView.OnItemClickListener, TabAdapter.Callback {
    private final String TAG = BrowserFragment.class.getSimpleName();

    /**
     * Time of the latest ACTION_DOWN on any page view; ACTION_UP compares against it to tell a
     * short tap from a press.
     */
    private long currentMS;
    /**
     * Position of the latest touch-down in view pixels; besides tap detection it places every
     * long-press option popup, which is why the option tasks still read it after their background
     * work ends.
     */
    private int downX;
    private int downY;
    /**
     * Distance moved between down and up; a tap needs both axes below 10 pixels.
     */
    private int moveX;
    private int moveY;

    private TabAdapter tabAdapter;
    private WebviewAdapter webviewAdapter;

    /**
     * One progress bar shared by the page views, the reader's chrome client and the book search,
     * so whichever reports last decides whether it shows.
     */
    private ProgressBar pb_progress;
    private FrameLayout fl_shadow;
    /**
     * Single full-screen popup holding the tab list, the more-menu and the font panel; openWindow
     * and openMenu show it with one panel visible, and dismissing it hides fl_shadow.
     */
    private PopupWindow popup_toast;
    private LinearLayout ll_popup;
    private FrameLayout fl_top;
    private LinearLayout ll_tab;
    private LinearLayout ll_font;
    private LinearLayout ll_more_menu;

    private ListView lv_tab;
    private ImageView iv_add;

    private LinearLayout ll_exit;
    private LinearLayout ll_refresh;
    private LinearLayout ll_ua;
    private LinearLayout ll_copy;
    private ImageView iv_ua;
    private TextView tv_ua;

    private LinearLayout ll_mark;
    private LinearLayout ll_shortcut;
    private LinearLayout ll_read;
    private LinearLayout ll_catalog;

    private BrowserViewPager vp_webview;
    /**
     * Every page view of every tab, in creation order. The index is both the ViewPager position
     * and the number stored in a TabBean's list; entries are only appended, so a destroyed view
     * keeps its slot and later indexes never shift.
     */
    private List<View> webviewList;

    /**
     * Reader view used for text extraction; convertText creates it on first use and it is never
     * added to the pager.
     */
    private WebView wv_text;
    private WebView wv_search;

    private List<TabBean> tabList = new ArrayList<>();

    /**
     * Index into tabList of the tab shown; TabAdapter.setSelected is kept in step with it wherever
     * it changes.
     */
    private int currentTab = 0;
    /**
     * Last page HTML under 300000 characters, written on the bridge thread by getChapterList and
     * read on the main thread by convertText, hence volatile; setGoStatus clears it on every
     * navigation change so it is not reused for a different page.
     */
    private volatile String currentHtml;
    /**
     * Written by TextAsyncTask in the background and read in its onPostExecute; it always carries
     * the "[阅读]" prefix.
     */
    private String transcodeTitle;
    private boolean isRedirect = false;
    /**
     * False from page start until a page finishes; shouldOverrideUrlLoading uses it with lastTime
     * to tell redirects from user clicks.
     */
    private boolean isPageOK = false;
    /**
     * True while a book search runs; StartSearchBookTask refuses a second search until
     * SearchBookTask.onPostExecute resets it.
     */
    private boolean isSearch = false;

    // Link text ("目录" / "原网页") per URL on read-mode pages, capped at 3000 entries
    private Map<String, String> urlMap = Collections.synchronizedMap(new LinkedHashMap<String, String>() {

        private static final long serialVersionUID = 1L;

        // Insertion order means the earliest recorded link is evicted first once a 3001st arrives;
        // putting a URL already present updates its text without moving it.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 3000;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browser, container, false);

        // initViews must run first: setViews opens the first tab, which needs webviewList, both
        // adapters and the popup views.
        initViews(view);
        setViews();

        return view;
    }

    /**
     * Walks every slot of webviewList, since views are never taken out of it, and then the reader
     * view.
     */
    @Override
    public void onDestroy() {
        if (webviewList != null) {
            for (int i = 0; i < webviewList.size(); i++) {
                WebView webView = (WebView) webviewList.get(i);
                if (webView != null) {
                    webView.destroy();
                }
            }
        }
        if (wv_text != null) {
            wv_text.destroy();
        }
        super.onDestroy();
    }

    /**
     * Finds page-area views in the fragment layout and menu views in a separately inflated popup
     * layout, then wires the pager and tab list to their adapters.
     */
    private void initViews(View view) {
        pb_progress = (ProgressBar) view.findViewById(R.id.browser_progress);
        fl_shadow = (FrameLayout) view.findViewById(R.id.browser_shadow);
        if (fl_shadow != null) {
            // mutate gives this view its own drawable copy, so the half-transparent alpha (127 of
            // 255) does not spread to other users of the same background resource.
            fl_shadow.getBackground().mutate().setAlpha(127);
        }

        View popupView = getActivity().getLayoutInflater().inflate(R.layout.popup_toast, null);
        popup_toast = new PopupWindow(popupView, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup_toast.setOutsideTouchable(true);
        popup_toast.setFocusable(true);
        // A non-null background lets touches outside the popup dismiss it.
        popup_toast.setBackgroundDrawable(new BitmapDrawable());
        popup_toast.setAnimationStyle(R.style.PopupWindowAnimStyle);

        // openWindow and openMenu show fl_shadow together with the popup; every way of dismissing
        // it, outside touches included, hides the shadow here.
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

        vp_webview = (BrowserViewPager) view.findViewById(R.id.browser_webview);
        webviewList = new ArrayList<>();
        webviewAdapter = new WebviewAdapter();
        vp_webview.setAdapter(webviewAdapter);

        // TabAdapter gets the live tabList, so each change to tabList has to be followed by
        // notifyDataSetChanged.
        tabAdapter = new TabAdapter(getActivity(), tabList, this);
        lv_tab.setAdapter(tabAdapter);
        lv_tab.setOnItemClickListener(this);
    }

    /**
     * Applies night or day colours to the three popup panels and the window alpha, then lets
     * MainActivity restyle itself; changeBackground calls this for every page outside read mode.
     */
    @SuppressWarnings("deprecation")
    public void setNightMode() {
        if (ParamsUtils.isIsNight()) {
            ll_more_menu.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryNight));
            ll_tab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryNight));
            ll_font.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryNight));
            StaticUtils.setBackgroundAlpha(getActivity(), 0.7f);
        } else {
            ll_more_menu.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            ll_tab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            ll_font.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            StaticUtils.setBackgroundAlpha(getActivity(), 1);
        }

        if (MainActivity.getActivity() != null) {
            MainActivity.getActivity().setNightMode();
        }
    }

    /**
     * Used for read-mode pages: paints the popup panels and MainActivity with the page colour.
     * Anything null or not starting with '#' falls back to white, so a colour left in another
     * format paints white.
     */
    @SuppressWarnings("deprecation")
    private void setBackground(String c) {
        if (c == null || !c.startsWith("#")) {
            c = "#ffffff";
        }

        int color = Color.parseColor(c);

        ll_more_menu.setBackgroundColor(color);
        ll_tab.setBackgroundColor(color);
        ll_font.setBackgroundColor(color);

        if (MainActivity.getActivity() != null) {
            MainActivity.getActivity().setBackground(color);
        }
    }

    /**
     * Opens a tab and loads url into its first page. The list starts with a placeholder equal to
     * the index the new view will receive and current -1; addView removes that placeholder and
     * appends the real index. Example: with 5 views existing, list [5] and current -1 become list
     * [5] and current 0.
     */
    public void addTab(String url) {
        List<Integer> list = new ArrayList<>();
        list.add(webviewList.size());
        TabBean tabBean = new TabBean();
        // -1 makes addView's forward-trimming loop drop the placeholder entry without destroying
        // any view, because it sits at position 0.
        tabBean.setCurrent(-1);
        tabBean.setTitle("新窗口");
        tabBean.setList(list);
        tabList.add(tabBean);
        currentTab = tabList.size() - 1;
        TabAdapter.setSelected(currentTab);

        addView(url);

        tabAdapter.notifyDataSetChanged();

        if (MainActivity.getActivity() != null) {
            MainActivity.getActivity().setWindowStatus(tabList.size());
        }
    }

    /**
     * Encodes the current view's own history for MainActivity.setGoStatus: 2 when it can go both
     * ways, -1 back only, 1 forward only, 0 neither. The tab's list of views plays no part.
     */
    private int getBackForward() {
        WebView view = getCurrentWebView();
        if (view.canGoBack() && view.canGoForward()) {
            return 2;
        } else if (view.canGoBack()) {
            return -1;
        } else if (view.canGoForward()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Switches to a tab by showing its current view; the tab's current position has to point into
     * its list, which addTab's first addView provides. Title bar and back/forward state then
     * follow the shown view.
     */
    private void selectTab(int item) {
        currentTab = item;
        TabAdapter.setSelected(currentTab);
        TabBean tabBean = tabList.get(item);
        int current = tabBean.getCurrent();
        int viewId = tabBean.getList().get(current);
        vp_webview.setCurrentItem(viewId);

        tabAdapter.notifyDataSetChanged();

        setGoStatus(current, tabBean.getList().size());

        setTitleBar(getCurrentTitle(), getCurrentUrl());
    }

    public void closeCurrentTab() {
        removeTab(currentTab);
    }

    /**
     * Closes a tab, keeping at least one open. Example with tabs A, B, C and B current: closing C
     * keeps B at index 1; closing A leaves B current at index 0; closing B selects C, now at index
     * 1; had C been current, closing it selects B.
     */
    private void removeTab(int item) {
        if (tabList.size() < 2) { // The last tab stays open
            return;
        }
        TabBean removeTab = tabList.get(item);
        // Views are destroyed but their slots stay in webviewList, so indexes held by other tabs
        // remain correct.
        for (int i = 0; i < removeTab.getList().size(); i++) {
            WebView webView = (WebView) webviewList.get(removeTab.getList().get(i));
            webView.destroy();
        }

        if (item > currentTab) {
            tabList.remove(item);
        } else if (item < currentTab && tabList.size() > 1) {
            tabList.remove(item);
            currentTab--;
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

        if (MainActivity.getActivity() != null) {
            MainActivity.getActivity().setWindowStatus(tabList.size());
        }
    }

    @SuppressLint("AddJavascriptInterface")
    private void addView(final String url, String html) {
        // The view being left stops loading before the new one takes its place.
        stopLoad();

        TabBean tabBean = tabList.get(currentTab);
        int current = tabBean.getCurrent();
        int currentSize = tabBean.getList().size();

        // Drop the forward pages of this tab before adding a new one
        if (current != (currentSize - 1) && currentSize != 0) {
            // Example: list [3,5,8] with current 0 destroys views 8 and 5 and leaves [3]. Position
            // 0 is reached only in the addTab placeholder case, where current is -1 and that index
            // has no view yet, hence the i != 0 guard.
            for (int i = currentSize - 1; i > current; i--) {
                if (i != 0) {
                    WebView webView = (WebView) webviewList.get(tabBean.getList().get(i));
                    webView.destroy();
                }
                tabBean.getList().remove(i);
            }
        }

        // Each page gets a fresh view with the user agent chosen at this moment; changing the UA
        // later leaves existing views as they are.
        final NestedWebView wv_webview = new NestedWebView(getActivity());
        wv_webview.getSettings().setUserAgentString(ParamsUtils.getUserAgent());

        ParamsUtils.refreshNetStatus(getActivity());
        // Images are turned off for the new view when auto no-picture is on and the refreshed
        // network status is neither 0 nor 1; the search results page and home pages keep images
        // on.
        if (ParamsUtils.isAutoNopic() && ParamsUtils.getNetStatus() != 0 && ParamsUtils.getNetStatus() != 1
                && !url.equals(Constants.SEARCH_URL) && !url.contains("http://home.example/")) {
            wv_webview.getSettings().setLoadsImagesAutomatically(false);
        } else {
            wv_webview.getSettings().setLoadsImagesAutomatically(true);
        }

        wv_webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // One bridge per view, starting with the address being opened; BrowserWebViewClient moves
        // pageUrl along as the view navigates, so isOwnPage judges the page actually loaded.
        BrowserJavaScriptInterface bridge = new BrowserJavaScriptInterface(url);
        wv_webview.addJavascriptInterface(bridge, "local_obj");

        wv_webview.setWebViewClient(new BrowserWebViewClient(bridge));
        wv_webview.setWebChromeClient(new BrowserWebChromeClient());
        wv_webview.setDownloadListener(new BrowserDownloadListener());

        // Records each gesture for tap paging and popup placement; it always returns false so the
        // WebView still scrolls and clicks normally.
        wv_webview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getX();
                        downY = (int) event.getY();
                        currentMS = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        moveX = (int) event.getX() - downX;
                        moveY = (int) event.getY() - downY;
                        // A short tap in read mode scrolls one page up or down
                        if ((System.currentTimeMillis() - currentMS < 400) && (Math.abs(moveX) < 10)
                                && (Math.abs(moveY) < 10)) {
                            if (StaticUtils.isReadMode(((WebView) v).getTitle())) {
                                WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult();
                                if (hitTestResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                                    // Paging needs read mode and a tap on nothing clickable.
                                    // Tapping the lower half drags by 24dp minus the view height
                                    // (forward), the upper half by the height minus 64dp (back).
                                    // Example: height 1600 px at density 3 gives -1528 or +1408
                                    // px.
                                    if (downY > (ParamsUtils.getScreenHeight() / 2f)) {
                                        // The drag runs on a background task because
                                        // Instrumentation refuses to inject events from the main
                                        // thread.
                                        new SlideScreenTask()
                                                .execute(ScreenUtils.dpToPxInt(24f) - v.getHeight());
                                    } else {
                                        new SlideScreenTask()
                                                .execute(v.getHeight() - ScreenUtils.dpToPxInt(64f));
                                    }
                                }
                            }
                        }
                        break;
                }
                return false;
            }
        });

        // Links and image links ask the page, through the bridge, to send back its HTML and
        // address with the pressed URL so an option popup can be built; plain images get their
        // popup at once. Nothing happens on the home page.
        wv_webview.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult();
                if (!((WebView) v).getUrl().equals("http://home.example/")) {
                    if (hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                        final String optionUrl = hitTestResult.getExtra();
                        ((WebView) v).loadUrl(
                                "javascript:local_obj.getAnchorOption(document.body.innerHTML,window.location.href,'" + optionUrl + "');");
                    } else if (hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        final String optionUrl = hitTestResult.getExtra();
                        // On the search results page an image link is treated as a book entry
                        // (getBookOption); elsewhere as a mixed image and link (getMixOption).
                        if (((WebView) v).getUrl().equals(Constants.SEARCH_URL)) {
                            ((WebView) v).loadUrl(
                                    "javascript:local_obj.getBookOption(document.body.innerHTML,window.location.href,'" + optionUrl + "');");
                        } else {
                            ((WebView) v).loadUrl(
                                    "javascript:local_obj.getMixOption(document.body.innerHTML,window.location.href,'" + optionUrl + "');");
                        }
                    } else if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                        final String optionUrl = hitTestResult.getExtra();

                        // Image popup: open the image in a new tab, save it, or copy its address.
                        final ItemClickWindow itemClickWindow = new ItemClickWindow(getActivity(), ItemClickWindow.IMAGE_VIEW_POPUPWINDOW,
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
                                ClipboardManager cm = (ClipboardManager) getActivity()
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setText(optionUrl);
                                ToastUtils.shortToast("复制成功！");
                                itemClickWindow.dismiss();
                            }
                        });

                        // Touches in the lower half of the screen raise the popup by 60dp so it
                        // stays on screen.
                        if (downY > (ScreenUtils.getScreenHeight() / 2)) {
                            itemClickWindow.showAtLocation(v, Gravity.TOP | Gravity.LEFT, downX,
                                    downY - ScreenUtils.dpToPxInt(60f));
                        } else {
                            itemClickWindow.showAtLocation(v, Gravity.TOP | Gravity.LEFT, downX, downY);
                        }
                    }
                }
                // false keeps the WebView's default long-press handling running as well.
                return false;
            }
        });

        // Pages given as HTML use url as both base and history address, so relative links resolve
        // and getUrl still reports url.
        if (html == null) {
            wv_webview.loadUrl(url);
        } else {
            wv_webview.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
        }

        webviewList.add(wv_webview);
        // getItemPosition returns POSITION_NONE, so clearing the pager and notifying makes it
        // rebuild from webviewList before it jumps to the new last index.
        vp_webview.removeAllViews();
        webviewAdapter.notifyDataSetChanged();
        vp_webview.setCurrentItem(webviewList.size() - 1);

        // Generated text and catalog pages take the configured reading colour as the view
        // background.
        if (url.equals(Constants.TEXT_URL)
                || url.equals(Constants.CATALOG_URL)) {
            wv_webview.setBackgroundColor(Color.parseColor(ParamsUtils.getBackgroundColor()));
        }

        // Recording comes last: the new index is webviewList.size() - 1 only after the append, and
        // current moves onto that entry, now the tab's last.
        tabBean.setCurrent(current + 1);
        tabBean.getList().add(webviewList.size() - 1);
    }

    // Simulates a vertical drag of the given distance through injected touch events
    private void slideScreen(int slide) {
        // Builds a synthetic drag at the screen centre: a down, 40 moves each |slide| / 40 pixels
        // further in the direction of slide, and a final move at the full offset. Example: slide
        // -1528 gives 38 px steps, reaching 1482 px above centre before the last move jumps to
        // 1528. Injection failures are printed and ignored.
        try {
            Instrumentation inst = new Instrumentation();
            int step = 40;
            int distance = Math.abs(slide) / step;
            float x = ParamsUtils.getScreenWidth() / 2f;
            float y = ParamsUtils.getScreenHeight() / 2f;

            // All events share downTime as their gesture start so they form one continuous drag.
            long downTime = SystemClock.uptimeMillis();
            inst.sendPointerSync(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN,
                    x, y, 0));
            inst.sendPointerSync(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_MOVE, x,
                    y, 0));
            for (int i = 0; i < step; i++) {
                if (slide > 0) {
                    inst.sendPointerSync(MotionEvent.obtain(downTime, downTime + i,
                            MotionEvent.ACTION_MOVE, x, y + (distance * i), 0));
                } else {
                    inst.sendPointerSync(MotionEvent.obtain(downTime, downTime + i,
                            MotionEvent.ACTION_MOVE, x, y - (distance * i), 0));
                }
            }
            inst.sendPointerSync(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_MOVE, x,
                    y + slide, 0));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Home page addresses, bare or with a query, are rendered from JSUtils.getIndexHtml under that
     * address; every other url is fetched by the WebView.
     */
    public void addView(String url) {
        if ((url.equals("http://home.example/")
                || url.startsWith("http://home.example/?"))) {
            addView(url, JSUtils.getIndexHtml());
        } else {
            addView(url, null);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void setViews() {

        // The first tab opens before the menu handlers are wired, so getCurrentWebView has a view
        // from here on.
        addTab("http://home.example/");

        // The UA label reflects the stored setting; the toggle below switches between the desktop
        // agent and an empty string, which only affects views created afterwards.
        if (ParamsUtils.getUserAgent()
                .equals(Constants.DESKTOP_USER_AGENT)) {
            iv_ua.setImageResource(R.mipmap.ic_desktop);
            tv_ua.setText("UA/桌面版");
        } else {
            iv_ua.setImageResource(R.mipmap.ic_mobile);
            tv_ua.setText("UA/移动版");
        }

        ll_popup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup_toast.dismiss();
            }
        });

        fl_top.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup_toast.dismiss();
            }
        });

        iv_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addTab("http://home.example/");
                popup_toast.dismiss();
            }
        });

        ll_exit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        ll_refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Caching is turned off on this view and stays off for its later loads too.
                WebView wv = getCurrentWebView();
                wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                wv.reload();
                popup_toast.dismiss();
            }
        });

        ll_ua.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                if (ParamsUtils.getUserAgent()
                        .equals(Constants.DESKTOP_USER_AGENT)) {
                    iv_ua.setImageResource(R.mipmap.ic_mobile);
                    tv_ua.setText("UA/移动版");
                    ParamsUtils.setUserAgent("");
                } else {
                    iv_ua.setImageResource(R.mipmap.ic_desktop);
                    tv_ua.setText("UA/桌面版");
                    ParamsUtils.setUserAgent(Constants.DESKTOP_USER_AGENT);
                }
                popup_toast.dismiss();
            }
        });

        // Opens the history list through MainActivity.
        ll_copy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MainActivity.getActivity() != null) {
                    MainActivity.getActivity().openHistory();
                }
                popup_toast.dismiss();
            }
        });

        ll_mark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addMark();
                popup_toast.dismiss();
            }
        });

        ll_shortcut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addShortCut();
                popup_toast.dismiss();
            }
        });

        ll_read.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                readMode();
                popup_toast.dismiss();
            }
        });

        ll_catalog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCatalog();
                popup_toast.dismiss();
            }
        });
    }

    /**
     * Saving goes straight through when ads are closed; otherwise, if ParamsUtils.isNeedPoint
     * holds, MainActivity.showOffers(true) is shown instead and nothing is saved.
     */
    public void saveTxt() {
        if (ParamsUtils.getCloseAd()) {
            saveAsTxt();
        } else {
            if (ParamsUtils.isNeedPoint()) {
                if (MainActivity.getActivity() != null) {
                    MainActivity.getActivity().showOffers(true);
                }
            } else {
                saveAsTxt();
            }
        }
    }

    /**
     * Asks the page to pass its full HTML, title and address to the bridge's saveAsTxt, which
     * drops calls from pages other than the app's own; the toast appears at once, before
     * SaveTxtTask writes anything.
     */
    private void saveAsTxt() {
        getCurrentWebView().loadUrl(
                "javascript:local_obj.saveAsTxt(document.getElementsByTagName('html')[0].innerHTML,document.title,window.location.href);");
        ToastUtils.shortToast("已保存页面");
    }

    /**
     * On a read-mode page the bookmark takes the reader view's address and title, which is the
     * source page the text came from, not the generated page.
     */
    private void addMark() {
        String url = getCurrentUrl();
        String title = getCurrentTitle();

        if ((!TextUtils.isEmpty(title) && title.startsWith("[阅读]"))
                && wv_text != null) {
            url = wv_text.getUrl();
            title = wv_text.getTitle();
        }

        DataManager.getInstance().addMark(url, title);
    }

    /**
     * Copies the shown view's address to the clipboard.
     */
    public void copyUrl() {
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(
                Context.CLIPBOARD_SERVICE);
        cm.setText(getCurrentUrl());
        ToastUtils.shortToast("复制成功！");
    }

    /**
     * Every navigation change goes through here: the cached HTML is dropped so convertText cannot
     * reuse another page's source, the background is reapplied, and MainActivity gets the tab
     * position, tab size and the view's own history code.
     */
    public void setGoStatus(int current, int size) {
        currentHtml = null;
        changeBackground();
        if (MainActivity.getActivity() != null) {
            MainActivity.getActivity().setGoStatus(current, size, getBackForward());
        }
    }

    /**
     * Names the shortcut after at most the first five characters of the title, e.g. "Chapter One"
     * gives "Chapt", and opens a home page address carrying name|url as its value, which
     * addView(String) renders from the index HTML.
     */
    public void addShortCut() {
        String name = getCurrentTitle();
        if (name.length() > 5) {
            name = name.substring(0, 5);
        }

        String url = "http://home.example/?value=" + name + "|"
                + getCurrentUrl();
        addView(url);
        ToastUtils.shortToast("已添加到主页");
    }

    /**
     * In read mode the forward action saves the text instead of navigating.
     */
    public void goForward() {
        if (!TextUtils.isEmpty(getCurrentTitle())
                && getCurrentTitle().startsWith("[阅读]")) {
            saveTxt();
        } else {
            stopLoad();
            if (tabList != null && tabList.size() != 0) {
                TabBean tabBean = tabList.get(currentTab);
                int current = tabBean.getCurrent();
                // The next view in the tab comes before the WebView's own forward history. Smooth
                // scrolling is used only when the two views are neighbours in webviewList, e.g. 4
                // to 5 slides while 4 to 9 jumps.
                if (current < (tabBean.getList().size() - 1)) {
                    boolean smoothScroll = ((tabBean.getList().get(current + 1)) - (tabBean
                            .getList().get(current))) == 1;
                    vp_webview.setCurrentItem(tabBean.getList().get(current + 1), smoothScroll);
                    LogUtils.v(TAG, "当前webview为"
                            + String.valueOf(tabBean.getList().get(current + 1)));
                    tabBean.setCurrent(current + 1);
                    WebView webView = (WebView) webviewList.get(tabBean.getList()
                            .get(current + 1));
                    tabBean.setTitle(webView.getTitle());
                    setTitleBar(webView.getTitle(), webView.getUrl());
                    setGoStatus(current + 1, tabBean.getList().size());
                } else if (getCurrentWebView().canGoForward()) {
                    getCurrentWebView().goForward();
                    setGoStatus(current, tabBean.getList().size());
                }
            }
        }
    }

    /**
     * Unlike goForward, this tries the WebView's own history first and only then steps to the
     * tab's previous view.
     */
    public void goBack() {
        stopLoad();
        if (tabList != null && tabList.size() != 0) {
            TabBean tabBean = tabList.get(currentTab);
            int current = tabBean.getCurrent();
            if (getCurrentWebView().canGoBack()) {
                getCurrentWebView().goBack();
                setGoStatus(current, tabBean.getList().size());
            } else if (current > 0) {
                boolean smoothScroll = ((tabBean.getList().get(current)) - (tabBean
                        .getList().get(current - 1))) == 1;
                vp_webview.setCurrentItem(tabBean.getList().get(current - 1), smoothScroll);
                LogUtils.v(TAG, "当前webview为"
                        + String.valueOf(tabBean.getList().get(current - 1)));
                tabBean.setCurrent(current - 1);
                WebView webView = (WebView) webviewList.get(tabBean.getList()
                        .get(current - 1));
                tabBean.setTitle(webView.getTitle());
                setTitleBar(webView.getTitle(), webView.getUrl());
                setGoStatus(current - 1, tabBean.getList().size());
            }
        }
    }

    /**
     * Refreshes back/forward state for the current tab after a page finishes loading.
     */
    public void goFinished() {
        if (tabList != null && tabList.size() != 0) {
            TabBean tabBean = tabList.get(currentTab);
            int current = tabBean.getCurrent();
            setGoStatus(current, tabBean.getList().size());
        }
    }

    /**
     * Read-mode pages report their body background colour through the bridge, ending in
     * setBackground; other pages take the night or day colours.
     */
    public void changeBackground() {
        if (StaticUtils.isReadMode(getCurrentTitle())) {
            getCurrentWebView().loadUrl(
                    "javascript:local_obj.getBackground(document.body.style.backgroundColor);");
        } else {
            setNightMode();
        }
    }

    /**
     * MainActivity shows title and url; nothing happens when it is gone.
     */
    private void setTitleBar(String title, String url) {
        if (MainActivity.getActivity() != null) {
            MainActivity.getActivity().setTitle(title, url);
        }
    }

    /**
     * Home opens as a new view in the current tab, so back returns to the page before it.
     */
    public void goHome() {
        addView("http://home.example/");
    }

    /**
     * Shows the popup with only the tab list visible, refreshing the list first so titles are
     * current.
     */
    public void openWindow() {
        tabAdapter.notifyDataSetChanged();

        fl_shadow.setVisibility(View.VISIBLE);
        popup_toast.showAtLocation(vp_webview, Gravity.BOTTOM, 0, 0);
        ll_tab.setVisibility(View.VISIBLE);
        ll_more_menu.setVisibility(View.GONE);
        ll_font.setVisibility(View.GONE);
    }

    /**
     * Shows the same popup with only the more-menu visible.
     */
    public void openMenu() {
        fl_shadow.setVisibility(View.VISIBLE);
        popup_toast.showAtLocation(vp_webview, Gravity.BOTTOM, 0, 0);
        ll_tab.setVisibility(View.GONE);
        ll_more_menu.setVisibility(View.VISIBLE);
        ll_font.setVisibility(View.GONE);
    }

    /**
     * Stops both the view at the pager's current item and the reader view.
     */
    private void stopLoad() {
        if (vp_webview != null) {
            int i = vp_webview.getCurrentItem();
            // The first tab's first page is item 0; before any page the list is empty.
            if (i < webviewList.size()) {
                WebView webView = (WebView) webviewList.get(i);
                if (webView != null) {
                    webView.stopLoading();
                }
            }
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
     * The shown view is whatever sits at the pager's current item, so callers depend on the pager
     * having been moved to the right index.
     */
    private WebView getCurrentWebView() {
        return (WebView) webviewList.get(vp_webview.getCurrentItem());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    // Tag > 0 closes tab (tag - 1), tag < 0 selects tab (|tag| - 1)
    @Override
    public void click(View view) {
        // Example: tag 3 closes tab 2 and leaves the popup open; tag -1 selects tab 0 and closes
        // the popup; tag 0 does nothing.
        int tab = (int) view.getTag();
        if (tab > 0) {
            removeTab(tab - 1);
        } else if (tab < 0) {
            selectTab(Math.abs(tab) - 1);
            popup_toast.dismiss();
        }
    }

    /**
     * Pager adapter over webviewList that keeps no page state of its own.
     */
    public class WebviewAdapter extends PagerAdapter {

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
            // Each page view is added at position 0 of the container; the pager tells pages apart
            // by identity through isViewFromObject.
            View layout = webviewList.get(position);
            container.addView(layout, 0);
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged treat all pages as gone and instantiate
         * them again, which is how addView shows newly appended views.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Methods page scripts call as local_obj. They run on the WebView's bridge thread, so each one
     * that touches the UI hands off to an AsyncTask whose onPostExecute runs on the main thread;
     * state written directly from here, currentHtml and urlMap, is volatile or synchronized.
     */
    public class BrowserJavaScriptInterface {
        // Address of the page, recorded on the UI thread as it loads: only the app's own pages (home, text page)
        // may change the home tiles, save files, search books, open a result's catalog or open other apps
        private volatile String pageUrl;

        BrowserJavaScriptInterface(String pageUrl) {
            this.pageUrl = pageUrl;
        }

        /**
         * Delegates to StaticUtils.isOwnPage with the current pageUrl and the home host name.
         */
        private boolean isOwnPage() {
            return StaticUtils.isOwnPage(pageUrl, "home.example");
        }

        /**
         * Called by the script injected after each page finishes. Pages of 300000 characters or
         * more are ignored entirely; otherwise the HTML is cached, read-mode pages have their
         * catalog and original-page links recorded, and the page is checked for a catalog and then
         * for readable text to choose MainActivity's transcode icon.
         */
        @Deprecated
        @JavascriptInterface
        public void getChapterList(String html, final String url) {
            if (html.length() < 300000) {
                currentHtml = html;
                Document document = Jsoup.parse(html, url);
                if (document.title().startsWith("[阅读]")) {
                    Elements elements = document.select("a");
                    for (int i = 0; i < elements.size(); i++) {
                        String text = elements.get(i).text();
                        if (text.equals("目录") || text.equals("原网页")) {
                            // abs:href resolves the link against url, so the stored key matches
                            // the absolute address shouldOverrideUrlLoading later receives.
                            String aUrl = elements.get(i).attr("abs:href");
                            urlMap.put(aUrl, text);
                        }
                    }
                }
                GetCatalog getCatalog = new GetCatalog(html, url);
                // The search results page never gets the catalog icon; it can still get the read
                // icon if GetText accepts it.
                if (getCatalog.canTranscode() && !url.equals(Constants.SEARCH_URL)) {
                    new SetTranscodeIconTask().execute(Constants.TYPE_CATALOG);
                } else {
                    GetText getText = new GetText(html, url);
                    if (getText.canTranscode()) {
                        new SetTranscodeIconTask().execute(Constants.TYPE_READ);
                    }
                }
            }
        }

        @JavascriptInterface
        public void completeIndex(final String html) {
            if (!isOwnPage()) {
                return;
            }
            DataManager.getInstance().refreshHome(html);
        }

        @JavascriptInterface
        public void saveAsTxt(String html, String title, final String url) {
            if (!isOwnPage()) {
                return;
            }
            new SaveTxtTask().execute(html, title);
        }

        @JavascriptInterface
        public void getBackground(String color) {
            LogUtils.v(TAG, "背景色为" + color);
            // Converts CSS rgb() text to hex, e.g. "rgb(255, 250, 240)" becomes "#fffaf0"; values
            // with another component count or out-of-range components pass through unchanged.
            if (color.startsWith("rgb")) {
                String[] rgb = color.replace("rgb", "").replace(" ", "").replace("(", "").replace(")", "").split(",");
                if (rgb.length == 3) {
                    int red = Integer.parseInt(rgb[0]);
                    int green = Integer.parseInt(rgb[1]);
                    int blue = Integer.parseInt(rgb[2]);
                    if ((red >= 0 && red <= 255) && (green >= 0 && green <= 255) && (blue >= 0 && blue <= 255)) {
                        color = String.format("#%02x%02x%02x", red, green, blue);
                    }
                }
            }
            // BackgroundTask moves the colour to the main thread before any view is touched.
            new BackgroundTask().execute(color);
        }

        /**
         * Own pages start a book search; the one-at-a-time check happens on the main thread.
         */
        @JavascriptInterface
        public void searchBook(String name) {
            if (!isOwnPage()) {
                return;
            }
            new StartSearchBookTask().execute(name);
        }

        /**
         * Own pages open a result through ClickResultTask, which may resolve a redirect first.
         */
        @JavascriptInterface
        public void openCatalog(final String url) {
            if (!isOwnPage()) {
                return;
            }
            new ClickResultTask().execute(url);
        }

        /**
         * Option builders parse the page HTML on a background task and show their popup from
         * onPostExecute.
         */
        @JavascriptInterface
        public void getMixOption(final String html, final String url, final String imageUrl) {
            new ShowMixOptionTask().execute(html, url, imageUrl);
        }

        @JavascriptInterface
        public void getBookOption(final String html, final String url, final String imageUrl) {
            new ShowBookOptionTask().execute(html, url, imageUrl);
        }

        @JavascriptInterface
        public void getAnchorOption(final String html, final String url, final String optionUrl) {
            new ShowAnchorOptionTask().execute(html, url, optionUrl);
        }

        @JavascriptInterface
        public void donate() {
            if (!isOwnPage()) {
                return;
            }
            // A parse failure or a missing handler app is printed and ignored.
            try {
                Intent intent = Intent.parseUri("intent://platformapi/startapp?saId=10000007&clientVersion=3.7.0.0718&qrcode=https%3A%2F%2Fqr.alipay.com%2FQR_CODE_PLACEHOLDER%3F_s%3Dweb-other&_t=1472443966571#Intent;scheme=alipayqr;package=com.eg.android.AlipayGphone;end", Intent.URI_INTENT_SCHEME);
                startActivity(intent);
            } catch (URISyntaxException | ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * Catalog menu path: HTML over 300000 characters is replaced by null, so the catalog
         * screen then gets only the address and title.
         */
        @JavascriptInterface
        public void preLoad(String html, final String url) {
            if (html.length() > 300000) {
                html = null;
            }
            // The thread pool keeps this from waiting behind tasks queued with execute(), which
            // run one at a time.
            new OpenCatalogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, html);
        }
    }

    /**
     * Per-view client that keeps the bridge's pageUrl current, finishes pages, routes clicked
     * links and drops ad requests.
     */
    private class BrowserWebViewClient extends WebViewClient {

        /**
         * Time of the last finished page, or of a navigation let through after a pause; separates
         * redirects from clicks.
         */
        private long lastTime = 0;
        private final BrowserJavaScriptInterface bridge;

        BrowserWebViewClient(BrowserJavaScriptInterface bridge) {
            this.bridge = bridge;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Updated before anything else so own-page checks made during this load see the new
            // address.
            bridge.pageUrl = url;
            if (MainActivity.getActivity() != null) {
                if (!url.equals("http://home.example/")) {
                    MainActivity.getActivity().setCloseIcon();
                }
            }
            super.onPageStarted(view, url, favicon);
            isPageOK = false;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            lastTime = System.currentTimeMillis();
            // A finished ad URL leaves the progress bar, title, history and isPageOK untouched.
            if (!ADFilterUtil.hasAd(url.toLowerCase())) {
                pb_progress.setVisibility(View.GONE);
                isPageOK = true;
                if (MainActivity.getActivity() != null) {
                    MainActivity.getActivity().setFinishIcon();
                }

                // The chapter script is injected 100 ms later and reports back through
                // getChapterList.
                String scriptStr = StaticUtils.getScriptWithUrl(url).replace("replaceScript", "getChapterList");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl(scriptStr);
                    }
                }, 100);

                // The title goes to the current tab and, with the address, into history.
                String title = view.getTitle();
                tabList.get(currentTab).setTitle(title);
                setTitleBar(title, url);
                DataManager.getInstance().saveHistory(url, title);
                goFinished();
                super.onPageFinished(view, url);
            }
        }

        /**
         * Returns true when the app takes over the navigation, false to let the WebView load url
         * itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            boolean handled = false;
            // Example: no finish yet, lastTime 1000, now 1500: isPageOK becomes true and lastTime
            // 1500, so the 300 ms test below fails for this call and only non-web schemes are
            // swallowed; a click 500 ms after a finish passes and is routed.
            if (!isPageOK) {
                if (System.currentTimeMillis() - lastTime > 400) {
                    isPageOK = true;
                    lastTime = System.currentTimeMillis();
                }
            }
            // Loads right after a page finished are taken as redirects and left to the WebView
            if (isPageOK && (System.currentTimeMillis() - lastTime > 300)) {
                // Search results page: two search hosts named here open as new views; any other
                // result is resolved by ClickResultTask and opened in the catalog screen.
                if (!TextUtils.isEmpty(view.getTitle()) && view.getTitle().startsWith("[搜索]")) {
                    if (url.contains("so.com") || url.contains("sm.cn")) {
                        addView(url);
                    } else {
                        new ClickResultTask().execute(url);
                    }
                    handled = true;
                } else if (url.startsWith("search://")) {
                    String s = JSUtils.search2Url(url);
                    if (s.startsWith("javascript")) {
                        view.loadUrl(s);
                        handled = true;
                    } else {
                        addView(s);
                        handled = true;
                    }
                } else if (StaticUtils.isReadMode(view.getTitle())) {
                    // Links recorded by getChapterList decide the route: catalog links go to
                    // CatalogActivity, original-page links open normally, any other link is
                    // converted into text again.
                    if (urlMap.get(url) != null && urlMap.get(url).equals("目录")) {
                        goToCatalog(url, null, null, ParamsUtils.getUserAgent());
                        handled = true;
                    } else if (urlMap.get(url) != null && urlMap.get(url).equals("原网页")) {
                        addView(url);
                        handled = true;
                    } else {
                        convertText(url);
                        handled = true;
                    }
                } else if (!url.startsWith("http") && !url.startsWith("file") && !url.startsWith("javascript")) {
                    // Other schemes are parsed as intent URIs and passed to openApp; an
                    // unparseable one returns false and is left to the WebView.
                    Intent intent = null;
                    try {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        return handled;
                    }
                    openApp(intent);
                    handled = true;
                } else if (!TextUtils.isEmpty(view.getTitle()) && !view.getTitle().startsWith("http")) {
                    // On a titled page that is not just showing its address, each clicked link
                    // opens as its own view, keeping this page in the tab's list for going back.
                    addView(url);
                    handled = true;
                }
            } else {
                // During redirects only non-web schemes are stopped; they are swallowed and mark
                // the page as ready.
                if (!url.startsWith("http") && !url.startsWith("file") && !url.startsWith("javascript")) {
                    isPageOK = true;
                    handled = true;
                }
            }
            return handled;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Everything from "imgid=" on is cut before the ad check, e.g. "a.jpg?x=1&imgid=7" is
            // checked and passed on as "a.jpg?x=1&".
            String s = url.split("imgid=")[0];
            if (!ADFilterUtil.hasAd(s.toLowerCase())) {
                return super.shouldInterceptRequest(view, s);
            } else {
                // Blocked requests get an empty response with no type, encoding or body.
                return new WebResourceResponse(null, null, null);
            }
        }

        /**
         * Same rule for newer platforms, though super receives the original request.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString().split("imgid=")[0];
            if (!ADFilterUtil.hasAd(url.toLowerCase())) {
                return super.shouldInterceptRequest(view, request);
            } else {
                return new WebResourceResponse(null, null, null);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load.
            handler.cancel();
        }
    }

    /**
     * Chrome client for page views, driving the shared progress bar.
     */
    private class BrowserWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar appears only for progress strictly between 0 and 100 and never on the search
            // or home pages.
            if (pb_progress.getVisibility() == View.GONE
                    && view.getUrl() != null
                    && !view.getUrl().equals(Constants.SEARCH_URL)
                    && !view.getUrl().equals("http://home.example/")
                    && (newProgress != 0 && newProgress != 100)) {
                pb_progress.setVisibility(View.VISIBLE);
            } else if (newProgress == 100) {
                pb_progress.setVisibility(View.GONE);
                // At 100, if the view has its own back history, the tab's views after the current
                // one are destroyed and dropped, as in addView, and the back/forward state is
                // refreshed.
                if (view.canGoBack()) {
                    TabBean tabBean = tabList.get(currentTab);
                    int current = tabBean.getCurrent();
                    int currentSize = tabBean.getList().size();
                    if (current != (currentSize - 1)) {
                        for (int i = currentSize - 1; i > current; i--) {
                            if (i != 0) {
                                WebView webView = (WebView) webviewList.get(tabBean
                                        .getList().get(i));
                                webView.destroy();
                            }
                            tabBean.getList().remove(i);
                        }
                    }
                    setGoStatus(current, tabBean.getList().size());
                }
            }
            pb_progress.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Chrome client for the reader view, which also drives the shared bar.
     */
    private class TextWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress >= 95) {
                pb_progress.setVisibility(View.GONE);
            } else {
                if (pb_progress.getVisibility() == View.GONE
                        && !view.getUrl().contains("file://")) {
                    pb_progress.setVisibility(View.VISIBLE);
                }
                pb_progress.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    private class BrowserDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
            // Downloads are handed to whatever app views the URL; nothing is saved here.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    private class SlideScreenTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            slideScreen(params[0]);
            return null;
        }

    }

    /**
     * Starts an external app only when something resolves the intent and the current page's host
     * is one of the two listed; otherwise it is dropped while the caller still reports the
     * navigation as handled.
     */
    protected void openApp(Intent intent) {
        String host = Uri.parse(getCurrentUrl()).getHost();
        if (getActivity().getPackageManager().resolveActivity(intent, 0) != null) {
            if ("partner.example".equals(host) || "home.example".equals(host)) {
                startActivity(intent);
            }
        }
    }

    /**
     * Injects a script that calls preLoad with the page HTML, which ends in the catalog screen for
     * this page.
     */
    public void openCatalog() {
        if (!TextUtils.isEmpty(getCurrentUrl())) {
            getCurrentWebView().loadUrl(
                    StaticUtils.getNoRuleScript().replace("replaceScript", "preLoad"));
        }
    }

    /**
     * Writes a read page's text to a .txt file in the configured folder and records its size.
     */
    private class SaveTxtTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String html = params[0];
            String title = params[1];
            // Target is the configured folder plus the title without "[阅读]" plus ".txt".
            String folder = ParamsUtils.getFilePath() + "/";
            String path = folder + title.replace("[阅读]", "") + ".txt";
            // Titles whose canonical path leaves the folder, e.g. one containing "../", write
            // nothing, and onPostExecute records nothing.
            if (!isInFolder(folder, path)) {
                return null;
            }
            // Navigation link texts and the transcode notice are removed, and each heading, div or
            // paragraph end is marked with 【】 so the plain text keeps line breaks.
            html = html.replace("上一页</a>", "</a>")
                    .replace("下一页</a>", "</a>")
                    .replace("上一章</a>", "</a>")
                    .replace("下一章</a>", "</a>")
                    .replace("到顶部</a>", "</a>")
                    .replace("原网页</a>", "</a>")
                    .replace("该网页已经过转码，点击访问", "")
                    .replace("目录</a>", "</a>")
                    .replace("</h3>", "</h3>【】")
                    .replace("</div>", "</div>【】")
                    .replace("</p>", "</p>【】");
            Document document = Jsoup.parse("<html>" + html + "</html>");
            // Adjacent marker pairs, such as a paragraph ending right before its div, collapse
            // into one before markers become newlines; the single replace pass leaves three in a
            // row as two.
            String content = document.body().text().trim()
                    .replace("【】【】", "【】");
            content = content.replace("【】", "\n");
            // false overwrites any earlier file with the same name.
            FileUtils.writeFile(path, content, false);
            return path;
        }

        private boolean isInFolder(String folder, String path) {
            try {
                // Both sides are canonicalised and the base gets a trailing separator, so a
                // sibling folder sharing the prefix does not count as inside; IO errors count as
                // outside.
                String base = new File(folder).getCanonicalPath();
                if (!base.endsWith(File.separator)) {
                    base = base + File.separator;
                }
                return new File(path).getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Records the saved file's size in bytes with the current title and the reader's
            // address; a rejected path, or no reader yet, records nothing.
            if (wv_text != null && result != null) {
                String title = getCurrentTitle();
                String url = wv_text.getUrl();
                ConnManager.getInstance().bookRecords(ConnManager.CACHE_SAVE,
                        (int) new File(result).length(),
                        title.replace("[阅读]", ""), "未知", url);
            }
        }

    }

    /**
     * Bridge for the reader view, registered under the same local_obj name; showSource runs on the
     * bridge thread and passes the HTML on.
     */
    public class TextJavaScriptInterface {

        @JavascriptInterface
        public void showSource(String html, String url) {
            new TextAsyncTask().execute(html, url);
        }
    }

    private class TextAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Text extraction and title both come from GetText in the background.
            GetText getText = new GetText(params[0], params[1], null);
            transcodeTitle = "[阅读]" + getText.getTitle();
            return getText.execute();
        }

        @Override
        protected void onPostExecute(String result) {
            String currentTitle = getCurrentTitle();
            // If the shown page is already a read page, or has no title, the new text is appended
            // to it by script; otherwise a full read page is built and added as a new view.
            if (currentTitle == null || getCurrentTitle().startsWith("[阅读]")) {
                String js = JSUtils.getNextPageJs(transcodeTitle, result);
                getCurrentWebView().loadUrl(js);
                getConvertUrl(500);
            } else {
                String html = JSUtils.getTextHtml(transcodeTitle, "",
                        ParamsUtils.getFontSize(), ParamsUtils.getLineHeight(),
                        ParamsUtils.getBackgroundColor(), result);
                // The about:blank address inside the generated page is replaced by a file path
                // named after the catalog page title, or after the read title otherwise.
                if (currentTitle.startsWith("[目录]")) {
                    html = html.replace("about:blank", "file://"
                            + ParamsUtils.getFilePath() + "/" + currentTitle
                            + ".html");
                } else {
                    html = html.replace("about:blank", "file://"
                            + ParamsUtils.getFilePath() + "/" + transcodeTitle
                            + ".html");
                }

                if (wv_text != null) {
                    ConnManager.getInstance().bookRecords(ConnManager.READ_PAGE, html.length(),
                            transcodeTitle.replace("[阅读]", ""), "未知",
                            wv_text.getUrl());
                }
                // After either path the chapter script reruns on the shown view 500 ms later,
                // refreshing the cached HTML and recorded links.
                addView(Constants.TEXT_URL, html);
                getConvertUrl(500);
            }
        }
    }

    /**
     * Only moves the search name to the main thread, where the isSearch check is made.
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
     * Opens the catalog address in a new tab, then after one second converts url through the
     * reader view.
     */
    public void convertNewTab(final String url, String catalog) {
        addTab(catalog);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                convertText(url);
            }
        }, 1000);
    }

    /**
     * The reader view and its bridge are created once and reused. When url is the shown page and
     * its HTML is cached, that HTML is loaded under url instead of being fetched again.
     */
    @SuppressLint("AddJavascriptInterface")
    public void convertText(String url) {
        if (wv_text == null) {
            wv_text = new ReadWebView(getActivity());
            wv_text.addJavascriptInterface(new TextJavaScriptInterface(),
                    "local_obj");
            wv_text.setWebChromeClient(new TextWebChromeClient());
        }

        if ((currentHtml != null) && (url.equals(getCurrentUrl()))) {
            wv_text.loadDataWithBaseURL(url, currentHtml, "text/html", "UTF-8",
                    url);
        } else {
            wv_text.loadUrl(url);
        }
    }

    public void readMode() {
        convertText(getCurrentUrl());
    }

    /**
     * The script is built with an empty URL rather than the page's own.
     */
    public void getConvertUrl(int time) {
        final String scriptStr = StaticUtils.getScriptWithUrl("")
                .replace("replaceScript", "getChapterList");
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                getCurrentWebView().loadUrl(scriptStr);
            }
        }, time);
    }

    public void startSearch(String searchName) {
        if (MainActivity.getActivity() != null) {
            MainActivity.getActivity().setCloseIcon();
        }
        // A null name still switches the close icon but starts no search.
        if (searchName != null) {
            new SearchBookTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    searchName);
        }
    }

    /**
     * Runs every search batch in the background, publishing each one so results appear before all
     * queries end.
     */
    private class SearchBookTask extends AsyncTask<String, List<SearchBean>, List<SearchBean>> {

        private String searchName;
        private boolean isFinished;
        private int progress;

        @Override
        protected void onPreExecute() {
            if (pb_progress != null) {
                isFinished = false;
                pb_progress.setProgress(10);
                pb_progress.setVisibility(View.VISIBLE);
                // Each of the sites + 6 batches adds this much; e.g. 4 sites give 100 / 10 = 10
                // per batch on top of the starting 10. If pb_progress is null the step stays 0.
                progress = 100
                        / (DataManager.getInstance().getSearchSet().size() + 6);
            }
        }

        @Override
        protected List<SearchBean> doInBackground(String... params) {
            searchName = params[0];
            List<SearchBean> resultList = new ArrayList<>();
            GetSearch getSearch = new GetSearch();
            getSearch.getSubMap(searchName);

            String finalUrl = "";
            // One query per configured site restricted with " site:"; an encoding failure keeps
            // the previous address.
            for (String s : DataManager.getInstance().getSearchSet()) {
                try {
                    finalUrl = Constants.BAIDU_HEAD
                            + URLEncoder.encode(searchName + " site:" + s,
                            "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                List<SearchBean> tempList = getSearch.execute(
                        searchName, finalUrl);
                resultList.addAll(tempList);
                publishProgress(tempList);
            }

            try {
                finalUrl = Constants.SO_HEAD
                        + URLEncoder.encode(searchName + " 小说", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Two result pages from the second engine, numbered pn=1 and pn=2.
            for (int i = 0; i < 2; i++) {
                String searchUrl = finalUrl + "&pn=" + String.valueOf(i + 1);
                List<SearchBean> tempList = getSearch.execute(
                        searchName, searchUrl);
                resultList.addAll(tempList);
                publishProgress(tempList);
            }

            try {
                finalUrl = Constants.BAIDU_HEAD
                        + URLEncoder
                        .encode(searchName + " 在线阅读", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Four pages from the first engine with offsets pn=0, 10, 20 and 30.
            for (int i = 0; i < 4; i++) {
                String searchUrl = finalUrl + "&pn=" + String.valueOf(i * 10);
                List<SearchBean> tempList = getSearch.execute(
                        searchName, searchUrl);
                resultList.addAll(tempList);
                publishProgress(tempList);
            }

            return resultList;
        }

        @Override
        protected void onPostExecute(List<SearchBean> result) {
            // The only place isSearch is reset, so the next search can start.
            isSearch = false;
            if (pb_progress != null) {
                pb_progress.setVisibility(View.GONE);
            }
            // Final results go to the shown page by script, then novel and non-novel counts are
            // reported with the keyword.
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

        @Override
        protected void onProgressUpdate(List<SearchBean>... values) {
            if (pb_progress != null) {
                pb_progress.setProgress(pb_progress.getProgress() + progress);
            }
            // The first non-empty batch, or any batch once the bar passes 80, opens the results
            // page as a new view; later batches are appended only while a search page is shown.
            if ((values[0].size() != 0)
                    || (pb_progress.getProgress() > 80)) {
                if (!isFinished) {
                    isFinished = true;
                    String html = JSUtils.searchResultHtml(values[0]);
                    addView(Constants.SEARCH_URL, html);
                } else {
                    if (getCurrentTitle().startsWith("[搜索]")) {
                        getCurrentWebView().loadUrl(
                                JSUtils.nextSearchHtml(values[0], true));
                    }
                }
            }
        }
    }

    /**
     * Resolves a result link to its real address and opens it in the catalog screen.
     */
    private class ClickResultTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            // Resolve the real target of a search engine redirect link
            if (params[0].contains("www.baidu.com/link")) {
                Connection.Response res = null;
                try {
                    // Redirects are not followed, so the Location header of the first response
                    // holds the target; a failed request keeps the original link. The timeout is
                    // 10 seconds.
                    res = Jsoup.connect(params[0]).timeout(10000)
                            .method(Connection.Method.GET)
                            .followRedirects(false).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (res != null && res.header("Location") != null) {
                    url = res.header("Location");
                    // One book site's address is rewritten into its catalog page from the number
                    // StaticUtils.getLong pulls out of it.
                    if (url.contains("qidian.com")) {
                        url = "https://m.qidian.com/book/"
                                + StaticUtils.getLong(url) + "/catalog";
                    }
                    // The search result is copied under the resolved address so goToCatalog and
                    // bookInfo find its author and image.
                    SearchBean searchBean = GetSearch.getResultMap().get(params[0]);
                    GetSearch.getResultMap().put(url, searchBean);
                }
            }
            return url;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.split("/").length > 3) {
                goToCatalog(result, null, null, Constants.DESKTOP_USER_AGENT);
                ConnManager.getInstance().bookInfo(result, GetSearch.getResultMap().get(result));
            } else {
                ToastUtils.longToast("该网址不可用，请尝试其他结果");
            }
        }
    }

    /**
     * Packs what is known about url into an InfoBean passed as "PREINFO" to CatalogActivity;
     * author and cover come from a search result stored under url, else "未知" and the default
     * cover.
     */
    private void goToCatalog(String url, String name, String html, String ua) {
        String author = "未知";
        String image = Constants.DEFAULT_COVER;
        if (GetSearch.getResultMap().get(url) != null) {
            author = GetSearch.getResultMap().get(url).getAuthor();
            image = GetSearch.getResultMap().get(url).getImage();
        }

        InfoBean infoBean = new InfoBean();
        infoBean.setUa(ua);
        infoBean.setUri(url);
        infoBean.setName(name);
        infoBean.setAuthor(author);
        infoBean.setImage(image);
        infoBean.setHtml(html);
        infoBean.setList(new ArrayList<>());
        Bundle mBundle = new Bundle();
        Intent mIntent = new Intent(getActivity(),
                CatalogActivity.class);
        mBundle.putSerializable("PREINFO", infoBean);
        mIntent.putExtras(mBundle);
        getActivity().startActivity(mIntent);
        // Marks reading as active once the catalog screen is started.
        ParamsUtils.setIsRead(true);
    }

    private class OpenCatalogTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return params[0];
        }

        /**
         * Uses the shown view's address and title at the moment the task completes.
         */
        @Override
        protected void onPostExecute(String result) {
            goToCatalog(getCurrentUrl(), getCurrentTitle(), result,
                    ParamsUtils.getUserAgent());
        }
    }

    /**
     * Only carries the icon type to the main thread.
     */
    private class SetTranscodeIconTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (MainActivity.getActivity() != null) {
                MainActivity.getActivity().setTranscodeIcon(result);
            }
        }
    }

    /**
     * Only carries the colour to the main thread.
     */
    private class BackgroundTask extends AsyncTask<String, Void, String> {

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
     * Popup for an image that is also a link: search, copy, new tab or read mode for the link,
     * plus open or copy the image.
     */
    private class ShowMixOptionTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            String html = params[0];
            String url = params[1];
            String imageUrl = params[2];
            GetCatalog getCatalog = new GetCatalog(html, url);
            // getMixedInfo returns the link address first and its title second.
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

            final ItemClickWindow itemClickWindow = new ItemClickWindow(getActivity(), ItemClickWindow.IMAGE_ANCHOR_VIEW_POPUPWINDOW,
                    ScreenUtils.dpToPxInt(150f), ScreenUtils.dpToPxInt(240f));

            // Search opens an editable keyword dialog first, unlike the book popup, which searches
            // at once.
            itemClickWindow.getView(R.id.mixoption_addview).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    searchDialog(title);
                    itemClickWindow.dismiss();
                }
            });

            itemClickWindow.getView(R.id.mixoption_copyanchor).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ClipboardManager cm = (ClipboardManager) getActivity()
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setText(anchorUrl);
                            ToastUtils.shortToast("复制成功！");
                            itemClickWindow.dismiss();
                        }
                    });

            itemClickWindow.getView(R.id.mixoption_addtab).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            addTab(anchorUrl);
                            itemClickWindow.dismiss();
                        }
                    });

            itemClickWindow.getView(R.id.mixoption_readmode).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            convertText(anchorUrl);
                            itemClickWindow.dismiss();
                        }
                    });

            itemClickWindow.getView(R.id.mixoption_showimage).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            addTab(imageUrl);
                            itemClickWindow.dismiss();
                        }
                    });

            itemClickWindow.getView(R.id.mixoption_copyimage).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ClipboardManager cm = (ClipboardManager) getActivity()
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setText(imageUrl);
                            ToastUtils.shortToast("复制成功！");
                            itemClickWindow.dismiss();
                        }
                    });

            // This taller popup is raised 180dp for touches in the lower half of the screen.
            if (downY > (ScreenUtils.getScreenHeight() / 2)) {
                itemClickWindow.showAtLocation(getCurrentWebView(), Gravity.TOP
                        | Gravity.LEFT, downX, downY
                        - ScreenUtils.dpToPxInt(180f));
            } else {
                itemClickWindow.showAtLocation(getCurrentWebView(), Gravity.TOP
                        | Gravity.LEFT, downX, downY);
            }
        }

    }

    /**
     * Popup for a book entry on the search results page.
     */
    private class ShowBookOptionTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            String html = params[0];
            String url = params[1];
            String imageUrl = params[2];
            GetCatalog getCatalog = new GetCatalog(html, url);
            String[] mixInfo = getCatalog.getMixedInfo(imageUrl);
            String anchorUrl = mixInfo[0];
            String title = mixInfo[1];
            // subUrl is what the block and site-search items store.
            String subUrl = getCatalog.getSubUrl(imageUrl);
            return new String[]{anchorUrl, subUrl, title};
        }

        @Override
        protected void onPostExecute(String[] result) {
            final String anchorUrl = result[0];
            final String subUrl = result[1];
            final String title = result[2];

            final ItemClickWindow itemClickWindow = new ItemClickWindow(getActivity(), ItemClickWindow.BOOK_VIEW_POPUPWINDOW,
                    ScreenUtils.dpToPxInt(150f), ScreenUtils.dpToPxInt(200f));

            itemClickWindow.getView(R.id.bookoption_addview).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Searches with the result's title, looked up by link address.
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
                    ClipboardManager cm = (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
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

            // Raised 140dp for touches in the lower half.
            if (downY > (ScreenUtils.getScreenHeight() / 2)) {
                itemClickWindow.showAtLocation(getCurrentWebView(), Gravity.TOP
                        | Gravity.LEFT, downX, downY
                        - ScreenUtils.dpToPxInt(140f));
            } else {
                itemClickWindow.showAtLocation(getCurrentWebView(), Gravity.TOP
                        | Gravity.LEFT, downX, downY);
            }
        }
    }

    /**
     * Popup for a plain text link.
     */
    private class ShowAnchorOptionTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            String html = params[0];
            String url = params[1];
            String anchorUrl = params[2];
            GetCatalog getCatalog = new GetCatalog(html, url);
            // getAnchorInfo supplies the text used as the search keyword.
            return new String[]{anchorUrl, getCatalog.getAnchorInfo(anchorUrl)};
        }

        @Override
        protected void onPostExecute(String[] result) {
            final String optionUrl = result[0];
            final String title = result[1];

            final ItemClickWindow itemClickWindow = new ItemClickWindow(getActivity(), ItemClickWindow.ANCHOR_VIEW_POPUPWINDOW,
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
                    ClipboardManager cm = (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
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

            // Raised 100dp for touches in the lower half.
            if (downY > (ScreenUtils.getScreenHeight() / 2)) {
                itemClickWindow.showAtLocation(getCurrentWebView(), Gravity.TOP
                        | Gravity.LEFT, downX, downY
                        - ScreenUtils.dpToPxInt(100f));
            } else {
                itemClickWindow.showAtLocation(getCurrentWebView(), Gravity.TOP
                        | Gravity.LEFT, downX, downY);
            }
        }
    }

    /**
     * Lets the user edit the keyword before startSearch; this path goes to startSearch without the
     * isSearch check.
     */
    private void searchDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("编辑关键词");

        final EditText editText = new EditText(getActivity());
        editText.setText(text);
        builder.setView(editText);

        builder.setPositiveButton("搜索", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startSearch(editText.getText().toString());
            }
        });
        // Cancel only closes the dialog.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

}
