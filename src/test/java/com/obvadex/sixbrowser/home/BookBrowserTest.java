/*
 * Robolectric tests of the in-app book browser (WebActivity), SearchBookActivity and
 * HomeWebActivity, with WebView shadowed by TitledWebView and activities started through Screen's
 * start. setUp starts a Pages fixture with one search results page and gives each test a fresh
 * DataManager; tearDown stops the fixture and clears the stored user agent. Page scripts do not
 * run here, so tests call the WebView clients and the local_obj bridge methods directly with the
 * HTML a script would send, and Book.restore reloads the page URL after each javascript: run.
 * Helpers open menus and popups, read the clipboard and fake long presses through the WebView's
 * hit-test result.
 */
package com.obvadex.sixbrowser.home;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.activity.CatalogActivity;
import com.obvadex.sixbrowser.activity.HomeWebActivity;
import com.obvadex.sixbrowser.activity.SearchBookActivity;
import com.obvadex.sixbrowser.activity.WebActivity;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.bean.RecordBean;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.model.GetSearch;
import com.obvadex.sixbrowser.utils.JSUtils;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-16: the in-app browser for books (WebActivity), SearchBookActivity and HomeWebActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TitledWebView.class)
public class BookBrowserTest extends Screen {

    /**
     * The address used as the current page in most tests.
     */
    private static final String PAGE = "http://127.0.0.1:9/book/1.html";
    private Pages web;

    @Before
    public void setUp() throws Exception {
        web = new Pages();
        // Keyed by host and path; the one result row names novel.example's book and its author
        // 天蚕土豆.
        web.pages.put("www.so.com/s", Pages.page("斗破 小说_360搜索",
                "<ul>" + Pages.soRow("http://novel.example/book/1/", "斗破苍穹(天蚕土豆)", "novel.example", "天蚕土豆", "少年萧炎")
                        + "</ul>"));
        // Drops the DataManager singleton so each test starts from empty records and sites.
        Book.freshData();
    }

    @After
    public void tearDown() {
        web.stop();
        // Clears the user agent kept in ParamsUtils so a choice made in one test does not carry
        // into the next.
        ParamsUtils.setUserAgent("");
    }

    /** WebActivity as HomeFragment opens it for a keyword or an address. */
    private WebActivity keyword(String key, boolean novel) {
        // The extras HomeFragment sends for a search: the key, the novel filter, engine tab 0 and
        // the filter checkbox shown.
        return start(WebActivity.class, new Intent().putExtra("key", key).putExtra("checked", novel)
                .putExtra("tabPos", 0).putExtra("isShowCheck", true));
    }

    private WebActivity open(String url) {
        WebActivity activity = start(WebActivity.class, new Intent().putExtra("url", url));
        // finish fires onPageFinished and expects the rule script to run before the URL is
        // restored.
        Book.finish(Book.page(activity), url);
        return activity;
    }

    private static String last(WebActivity activity) {
        // Includes javascript: runs, which is how tests see which script a gesture started.
        return shadowOf(Book.page(activity)).getLastLoadedUrl();
    }

    private static View menu(WebActivity activity, int item) {
        Book.tap(activity.findViewById(R.id.browser_menu));
        // The menu lives in the latest popup, so the item is looked up there after the tap.
        View v = Book.popup().findViewById(item);
        v.performClick();
        Screens.pass(10);
        return v;
    }

    private static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getText().toString();
    }

    /** A long press on the page where the WebView finds {@code type} (link, image...) at the finger. */
    private static void longPress(WebActivity activity, int type, String target) {
        WebView page = Book.page(activity);
        // The long-click listener asks the WebView what lies under the finger; setting the
        // hit-test result first decides which menu it offers.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(type, target));
        shadowOf(page).getOnLongClickListener().onLongClick(page);
    }

    /** Opens the long-press menu the page script asks for, taps {@code item} in it. */
    private static void option(Runnable script, int item) {
        // The popup is remembered before the script call, and Book.await waits, up to 10 s, until
        // a different one is latest, since the menu appears only after the bridge call's work
        // reaches the screen.
        View before = Book.popup();
        script.run();
        Book.await(() -> Book.popup() != before);
        Book.popup().findViewById(item).performClick();
        Screens.pass(10);
    }

    @Test
    public void job11_engineTabsReloadTheQueryOnThatEngineAndTheNovelFilter() {
        WebActivity activity = keyword("斗破", true);
        // URL prefixes in tab order, tabs 0 to 4.
        String[] engines = {"https://so.m.sm.cn/s?q=", "https://m.sogou.com/web/searchList.jsp?keyword=",
                "https://m.baidu.com/s?wd=", "https://m.so.com/s?q=", "http://cn.bing.com/search?q="};
        // With the novel filter on, two spaces and 小说 follow the keyword.
        assertEquals(engines[0] + "斗破  小说", last(activity));
        CommonTabLayout tabs = activity.findViewById(R.id.tab);
        for (int i = 1; i < 5; i++) {
            tabs.getTabAt(i).select();
            // Each tab reloads the same query on its own engine.
            assertEquals(engines[i] + "斗破  小说", last(activity));
        }
        CheckBox novel = activity.findViewById(R.id.checkbox);
        novel.setChecked(false);
        tabs.getTabAt(0).select();
        // With the filter off the bare keyword is searched.
        assertEquals(engines[0] + "斗破", last(activity));

        novel.setChecked(true);
        Book.finish(Book.page(activity), engines[0] + "斗破");
        // Once the results page finishes with the filter on, a hint popup offers filter mode.
        assertEquals("筛选模式可用", ((TextView) Book.popup().findViewById(R.id.tv_hint_tit)).getText().toString());
        Book.popup().findViewById(R.id.img_tosearch).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchBookActivity.class.getName(), search.getComponent().getClassName());
        // The hint's button opens SearchBookActivity with the same keyword.
        assertEquals("斗破", search.getStringExtra("key"));
    }

    @Test
    public void job12_tabsBackForwardHomeRefreshUaFavouriteAndHomeTile() {
        WebActivity activity = open(PAGE);
        WebView first = Book.page(activity);
        // an image of the page that fails to load leaves the page shown
        WebResourceRequest image = (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (o, m, a) -> false);
        shadowOf(first).getWebViewClient().onReceivedError(first, image, null);
        assertEquals(View.VISIBLE, first.getVisibility());
        // Two history entries give back and forward something to act on.
        shadowOf(first).pushEntryToHistory(PAGE);
        String second2 = "http://127.0.0.1:9/book/2.html";
        shadowOf(first).pushEntryToHistory(second2);
        Book.tap(activity.findViewById(R.id.browser_back));
        assertEquals(1, shadowOf(first).getGoBackInvocations());
        Book.tap(activity.findViewById(R.id.browser_forward));
        assertEquals(1, shadowOf(first).getGoForwardInvocations());

        menu(activity, R.id.browser_refresh);
        assertEquals(1, shadowOf(first).getReloadInvocations());
        // Refresh reloads and switches the page to LOAD_NO_CACHE.
        assertEquals(WebSettings.LOAD_NO_CACHE, first.getSettings().getCacheMode());
        menu(activity, R.id.browser_ua);
        // The UA item switches to the desktop agent and shows its label.
        assertEquals("UA/桌面版", ((TextView) Book.popup().findViewById(R.id.browser_tv_ua)).getText().toString());

        Book.tap(activity.findViewById(R.id.browser_window));
        ListView windows = Book.popup().findViewById(R.id.tab_list);
        assertEquals(1, windows.getAdapter().getCount());
        Book.popup().findViewById(R.id.tab_add).performClick();
        // Adding a window stops loading in the one left behind; TitledWebView counts the stop
        // calls.
        assertTrue("the page loading is stopped", ((TitledWebView) Shadow.extract(first)).stops > 0);
        TextView count = activity.findViewById(R.id.browser_tv_window);
        assertEquals("2", count.getText().toString());
        WebView second = Book.page(activity);
        assertNotSame(first, second);
        // The desktop agent chosen above applies to new windows too.
        assertTrue("new windows take the chosen UA", second.getSettings().getUserAgentString().contains("Firefox"));
        View row = windows.getAdapter().getView(0, null, windows);
        // Tapping the first row's title brings the first window back.
        Book.tap(row.findViewById(R.id.tab_title));
        assertSame(first, Book.page(activity));
        windows.getAdapter().getView(1, null, windows).findViewById(R.id.tab_title).performClick();
        Book.tap(activity.findViewById(R.id.browser_more));
        // Selecting window 1 and tapping browser_more leaves one window, the first.
        assertEquals("1", count.getText().toString());
        assertSame(first, Book.page(activity));
        // closing the last window keeps its page
        windows.getAdapter().getView(0, null, windows).findViewById(R.id.tab_close).performClick();
        assertTrue(!shadowOf(first).wasDestroyCalled());

        menu(activity, R.id.browser_mark);
        RecordBean mark = DataManager.getInstance().getRecordList(DataManager.RECORD_MARK).get(0);
        // After back then forward the current entry is second2, so the bookmark stores it, not
        // PAGE.
        assertEquals(second2, mark.getUrl());
        menu(activity, R.id.browser_shortcut);
        boolean tile = false;
        for (RecordBean r : DataManager.getInstance().initHome()) {
            // The shortcut adds a home tile whose URL is the current page.
            tile |= second2.equals(r.getUrl());
        }
        assertTrue(tile);
        ((EditText) activity.findViewById(R.id.edt_search)).setText("127.0.0.1:9/book/3.html");
        Book.tap(activity.findViewById(R.id.tv_search));
        assertEquals("http://127.0.0.1:9/book/3.html", last(activity));
        Book.tap(activity.findViewById(R.id.browser_home));
        // The home button finishes WebActivity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void job13_readModeSaveAsTxtAndCatalog() throws Exception {
        WebActivity activity = open(PAGE);
        WebView page = Book.page(activity);
        WebActivity.BrowserJavaScriptInterface js = Book.bridge(page);
        js.getChapterList(Pages.chapter(), PAGE);
        // Chapter HTML sent through getChapterList turns the forward icon into ic_read, meaning
        // read mode is on offer.
        Book.await(() -> forwardIcon(activity) == R.mipmap.ic_read);
        Book.tap(activity.findViewById(R.id.browser_forward));
        WebView text = Book.<WebView>field(activity, "wv_text");
        // Read mode first loads the source into the hidden wv_text view, with PAGE as base URL.
        assertEquals(PAGE, shadowOf(text).getLastLoadDataWithBaseURL().baseUrl);
        ((WebActivity.TextJavaScriptInterface) Book.bridge(text)).showSource(Pages.chapter(), PAGE);
        // showSource from wv_text's bridge switches the shown page to the read view.
        Book.await(() -> Book.page(activity) != page);
        ShadowWebView.LoadDataWithBaseURL read = shadowOf(Book.page(activity)).getLastLoadDataWithBaseURL();
        // The read view is built from the text.html asset and holds the chapter title and text.
        assertEquals("file:///android_asset/resource/text.html", read.baseUrl);
        assertTrue(read.data.contains("第一章 陨落的天才") && read.data.contains("萧炎望着天空"));

        WebView readPage = Book.page(activity);
        Book.finish(readPage, read.baseUrl);
        assertEquals(ContextCompat.getColor(activity, R.color.LightGreen), activity.getWindow().getStatusBarColor());
        ((WebActivity.BrowserJavaScriptInterface) Book.bridge(readPage)).getBackground("rgb(0, 10, 5)");
        Book.await(() -> activity.getWindow().getStatusBarColor() != ContextCompat.getColor(activity, R.color.LightGreen));
        // rgb(0, 10, 5) becomes 0x00, 0x0a, 0x05 with full alpha: 0xff000a05.
        assertEquals(0xff000a05, activity.getWindow().getStatusBarColor());
        // On the read page the forward button becomes save.
        assertEquals(R.mipmap.ic_save, forwardIcon(activity));
        Book.tap(activity.findViewById(R.id.browser_forward));
        Book.restore(readPage, read.baseUrl);
        ((WebActivity.BrowserJavaScriptInterface) Book.bridge(readPage)).saveAsTxt(read.data, readPage.getTitle(), read.baseUrl);
        // The file is named after the title passed to saveAsTxt, in ParamsUtils' folder.
        File saved = new File(ParamsUtils.getFilePath(), "第一章 陨落的天才.txt");
        Book.await(saved::exists);
        String txt = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(txt, txt.contains("萧炎望着天空"));

        Book.tap(activity.findViewById(R.id.browser_back));
        // Back leaves the read view and shows the original page again.
        assertSame(page, Book.page(activity));

        String list = "http://127.0.0.1:9/book/";
        WebActivity catalog = open(list);
        WebView listPage = Book.page(catalog);
        ((WebActivity.BrowserJavaScriptInterface) Book.bridge(listPage)).getChapterList(Pages.catalog(), list);
        // Catalog HTML gives the ic_catalog icon instead of ic_read.
        Book.await(() -> forwardIcon(catalog) == R.mipmap.ic_catalog);
        Book.tap(catalog.findViewById(R.id.browser_forward));
        Book.restore(listPage, list);
        ((WebActivity.BrowserJavaScriptInterface) Book.bridge(listPage)).preLoad(Pages.catalog(), list);
        Book.await(() -> shadowOf(catalog).peekNextStartedActivity() != null);
        Intent open = shadowOf(catalog).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), open.getComponent().getClassName());
        InfoBean info = (InfoBean) open.getSerializableExtra("PREINFO");
        assertEquals(list, info.getUri());
        // preLoad opens CatalogActivity with the list URL and the HTML it received.
        assertEquals(Pages.catalog(), info.getHtml());
    }

    @Test
    public void job14_longPressMenusOnLinksImagesAndResultRows() throws Exception {
        WebActivity activity = open(PAGE);
        WebView page = Book.page(activity);
        WebActivity.BrowserJavaScriptInterface js = Book.bridge(page);
        String html = "<div><a href=\"http://127.0.0.1:9/book/2.html\">第二章 斗之气</a>"
                + "<a href=\"http://127.0.0.1:9/book/\"><img src=\"http://127.0.0.1:9/cover.jpg\"></a></div>";
        String link = "http://127.0.0.1:9/book/2.html";

        longPress(activity, WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
        // A link long press first runs a script that calls getAnchorOption with the page HTML.
        assertTrue(last(activity).startsWith("javascript:local_obj.getAnchorOption("));
        Book.restore(page, PAGE);
        option(() -> js.getAnchorOption(html, PAGE, link), R.id.anchoroption_copy);
        assertEquals(link, clip());
        option(() -> js.getAnchorOption(html, PAGE, link), R.id.anchoroption_readmode);
        // Read mode for a link loads it into wv_text.
        assertEquals(link, shadowOf(Book.<WebView>field(activity, "wv_text")).getLastLoadedUrl());
        option(() -> js.getAnchorOption(html, PAGE, link), R.id.anchoroption_addview);
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("编辑关键词", shadowOf(search).getTitle().toString());
        search.dismiss();
        option(() -> js.getAnchorOption(html, PAGE, link), R.id.anchoroption_addtab);
        assertEquals(link, last(activity));
        // A new tab opens on the link, so two windows now; browser_more closes it again.
        assertEquals("2", ((TextView) activity.findViewById(R.id.browser_tv_window)).getText().toString());
        Book.tap(activity.findViewById(R.id.browser_more));

        longPress(activity, WebView.HitTestResult.IMAGE_TYPE, "http://127.0.0.1:9/cover.jpg");
        // An image alone shows its menu at once, without a script.
        Book.popup().findViewById(R.id.imageoption_copy).performClick();
        assertEquals("http://127.0.0.1:9/cover.jpg", clip());

        longPress(activity, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "http://127.0.0.1:9/cover.jpg");
        assertTrue(last(activity).startsWith("javascript:local_obj.getMixOption("));
        Book.restore(page, PAGE);
        option(() -> js.getMixOption(html, PAGE, "http://127.0.0.1:9/cover.jpg"), R.id.mixoption_copyanchor);
        // For an image inside a link, copying the anchor gives the enclosing href.
        assertEquals("http://127.0.0.1:9/book/", clip());

        // a page of another site cannot reach the app's own methods (home tiles, book search); the app's home page can
        js.completeIndex("<div class='img-father'><a href='" + PAGE + "'>书</a><img src='x'></div>");
        assertTrue(!JSUtils.getIndexHtml().contains(PAGE));
        // Home shows the app's own page, where the book search below is allowed.
        activity.goHome();
        // result rows: the in-app book search shows its results page, whose rows offer shield / recommend
        Book.<WebActivity.BrowserJavaScriptInterface>bridge(Book.page(activity)).searchBook("斗破");
        // The results page is shown with this base URL once the search is done.
        Book.await(() -> "http://www.lkong.cn/".equals(Book.page(activity).getUrl()));
        WebView results = Book.page(activity);
        String resultsHtml = shadowOf(results).getLastLoadDataWithBaseURL().data;
        assertTrue(resultsHtml.contains("天蚕土豆"));
        String cover = "http://img.example/novel.example.jpg";
        longPress(activity, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, cover);
        assertTrue(last(activity).startsWith("javascript:local_obj.getBookOption("));
        WebActivity.BrowserJavaScriptInterface found = Book.bridge(results);
        option(() -> found.getBookOption(resultsHtml, "http://www.lkong.cn/", cover), R.id.bookoption_rec);
        // Recommend adds the result's site, by host, to the search set.
        assertTrue(DataManager.getInstance().isSearchSet("novel.example"));
        option(() -> found.getBookOption(resultsHtml, "http://www.lkong.cn/", cover), R.id.bookoption_prevent);
        // Shield adds the same host to the shield set.
        assertTrue(DataManager.getInstance().isShieldSet("novel.example"));
        // a result row's link that answers without a redirect opens as it is
        String redirect = "http://www.baidu.com/link?url=1";
        // The redirect link is mapped to the same result entry so the click can find its book.
        GetSearch.getResultMap().put(redirect, GetSearch.getResultMap().get("http://novel.example/book/1/"));
        results.loadUrl("http://www.lkong.cn/");
        shadowOf(results).getWebViewClient().shouldOverrideUrlLoading(results, redirect);
        Book.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The book opens in CatalogActivity with the link as its URI.
        assertEquals(redirect, ((InfoBean) shadowOf(activity).getNextStartedActivity().getSerializableExtra("PREINFO")).getUri());

        // Served at web.url("/cover.gif"); keys are host and path, as in setUp.
        web.pages.put("127.0.0.1/cover.gif", "GIF89a cover");
        longPress(activity, WebView.HitTestResult.IMAGE_TYPE, web.url("/cover.gif"));
        Book.popup().findViewById(R.id.imageoption_save).performClick();
        File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cover.gif");
        Book.await(() -> ("图片已保存到" + image).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("图片已保存到" + image, ShadowToast.getTextOfLatestToast());
        // Saving writes the image bytes unchanged into the public Pictures folder under the URL's
        // file name.
        assertEquals("GIF89a cover", new String(Files.readAllBytes(image.toPath()), StandardCharsets.UTF_8));
        longPress(activity, WebView.HitTestResult.IMAGE_TYPE, web.url("/cover.gif"));
        Book.popup().findViewById(R.id.imageoption_show).performClick();
        // Show loads the image URL itself in the page.
        assertEquals(web.url("/cover.gif"), last(activity));
    }

    @Test
    public void job15_searchBookListsResultsAndOpensOneInCatalog() {
        SearchBookActivity activity = start(SearchBookActivity.class,
                new Intent().putExtra("key", "斗破").putExtra("title", "斗破 - 神马搜索"));
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // Results arrive in the background; the list is read only once it has rows.
        Book.await(() -> list.getAdapter().getItemCount() > 0);
        // The loading view is hidden once results are in.
        assertEquals(View.GONE, activity.findViewById(R.id.ly_loading).getVisibility());
        View row = Book.row(list, 0);
        assertTrue(Screens.texts(row).contains("天蚕土豆"));
        row.performClick();
        Book.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), open.getComponent().getClassName());
        InfoBean info = (InfoBean) open.getSerializableExtra("PREINFO");
        // URI and author come from the result row served in setUp.
        assertEquals("http://novel.example/book/1/", info.getUri());
        assertEquals("天蚕土豆", info.getAuthor());
    }

    @Test
    public void job16_noticePageShowsProgressAndBackGoesBackInThePageFirst() {
        String url = "http://127.0.0.1:9/notice.html";
        HomeWebActivity activity = start(HomeWebActivity.class,
                new Intent().putExtra("title", "通知公告").putExtra("url", url));
        WebView page = activity.findViewById(R.id.webiew);
        assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains("通知公告"));
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // The progress bar is the WebView's first child.
        ProgressBar bar = (ProgressBar) page.getChildAt(0);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        // Progress 40 shows the bar at 40; at 100 the bar is hidden.
        assertEquals(View.GONE, bar.getVisibility());

        shadowOf(page).pushEntryToHistory(url);
        shadowOf(page).pushEntryToHistory("http://127.0.0.1:9/notice2.html");
        Book.tap(activity.findViewById(R.id.img_refresh));
        assertEquals(1, shadowOf(page).getReloadInvocations());
        back(activity);
        // The first back goes back in the page's history and leaves the activity open.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(!activity.isFinishing());
        back(activity);
        // The second back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    private static int forwardIcon(WebActivity activity) {
        android.widget.ImageView icon = activity.findViewById(R.id.browser_iv_forward);
        // Robolectric records which resource the icon's drawable came from; tests compare that id.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static void back(android.app.Activity activity) {
        // A full press: key down then up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screens.pass(10);
    }
}
