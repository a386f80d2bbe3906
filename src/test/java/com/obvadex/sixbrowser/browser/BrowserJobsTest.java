/*
 * Runs the browser screen through end-to-end jobs on a fresh Browser harness per test: address
 * entry, the built-in novel search, tabs, back and forward, home-page tiles, app links and the
 * double-back exit. WebViews are shadowed by DeviceWebView, so the tests call the WebViewClient
 * callbacks and the local_obj bridge themselves, playing the part of page scripts. They then wait
 * with Browser.await or Screens.pass until the results reach the screen. tearDown closes the
 * harness, restoring the proxy settings and destroying both activities.
 */
package com.obvadex.sixbrowser.browser;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.adapter.SearchAdapter;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.fragment.BrowserFragment;
import com.obvadex.sixbrowser.model.GetSearch;
import com.obvadex.sixbrowser.utils.JSUtils;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Jobs 17, 18 and 21: the browser screen (MainActivity) as BookMainActivity's side menu opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class BrowserJobsTest {
    private Browser browser;

    /** A search engine's result page for "site:qidian.com" queries, in Baidu's layout. */
    static String engine(URI uri) {
        // The query is decoded before matching, so an encoded 'site%3Aqidian.com' still matches; a
        // URI with no query becomes "" and gets a 404.
        String query = uri.getRawQuery() == null ? "" : URLDecoder.decode(uri.getRawQuery(), StandardCharsets.UTF_8);
        // Any other host or query returns null, which the harness serves as 404, so only Baidu's
        // qidian.com site search yields a hit.
        if (!"www.baidu.com".equals(uri.getHost()) || !query.contains("site:qidian.com")) {
            return null;
        }
        // One result block in Baidu's class names; its title supplies the '斗破苍穹' that the results
        // page must show.
        return "<html><body><div class='result c-container'><h3><a href='http://www.qidian.com/book/1'>"
                + "斗破苍穹_天蚕土豆_起点中文网</a></h3><div class='c-abstract'>少年萧炎的故事。最新章节：第一千章</div>"
                + "<div class='c-gap-bottom-small'>作者：天蚕土豆 更新时间：2020</div>"
                + "<span class='c-showurl'>www.qidian.com/book/1</span></div></body></html>";
    }

    @After
    public void tearDown() {
        // Every test assigns browser, so close always has an instance and the next test does not
        // inherit this one's proxy settings.
        browser.close();
    }

    @Test
    public void boxOpensUrlSearchesNovelSitesAndSuggestsHistory() throws Exception {
        browser = new Browser(BrowserJobsTest::engine);
        String page = "http://127.0.0.1:" + browser.port() + "/book/1.html";
        browser.enter("127.0.0.1:" + browser.port() + "/book/1.html");
        assertEquals(page, browser.current().getUrl());
        browser.main.findViewById(R.id.browser_back).performClick();
        assertEquals("http://home.example/", browser.current().getUrl());

        // engine 0: the built-in search asks the engine about each search site and shows the results page
        browser.enter("斗破");
        Browser.await(() -> browser.current().getUrl().equals("http://www.lkong.cn/"));
        String results = Browser.device(browser.current()).getLastLoadDataWithBaseURL().data;
        assertTrue(results, results.contains("斗破苍穹") && results.contains("推荐"));
        // a result row's link that answers without a redirect opens as it is
        String link = "http://www.baidu.com/link?url=1&wd=site:qidian.com";
        // Stores the qidian.com result under the tapped link too, so the app can find the book by
        // that exact URL.
        GetSearch.getResultMap().put(link, GetSearch.getResultMap().get("http://www.qidian.com/book/1"));
        tapLink(browser.current(), link);
        // The start happens after asynchronous work, so this waits with peek (which does not
        // consume the intent) before getNextStartedActivity reads it.
        Browser.await(() -> Shadows.shadowOf(browser.main).peekNextStartedActivity() != null);
        assertEquals(link, ((InfoBean) Shadows.shadowOf(browser.main).getNextStartedActivity().getSerializableExtra("PREINFO")).getUri());

        AutoCompleteTextView box = browser.main.findViewById(R.id.main_input);
        browser.main.findViewById(R.id.main_search).performClick();
        box.setText("破");
        ListAdapter suggestions = box.getAdapter();
        // Only the earlier search '斗破' matches '破', so the suggestions match anywhere in the text,
        // not only at its start.
        assertEquals(1, suggestions.getCount());
        assertEquals("斗破", ((SearchAdapter) suggestions).convertToString((Cursor) suggestions.getItem(0)));
    }

    @Test
    public void tabsBackForwardHomeAndTiles() throws Exception {
        browser = new Browser(uri -> null);
        String page = "http://127.0.0.1:" + browser.port() + "/a.html";
        // The shadow reports this six-character title; the home shortcut later uses its first five
        // characters, '书页面一二'.
        DeviceWebView.TITLES.put(page, "书页面一二三");
        TextView windows = browser.main.findViewById(R.id.browser_tv_window);
        browser.main.findViewById(R.id.browser_window).performClick();
        browser.popup(R.id.tab_add).performClick();
        assertEquals("2", windows.getText().toString());
        browser.enter(page);
        browser.tapTab(0, R.id.tab_title);
        assertEquals("http://home.example/", browser.current().getUrl());
        browser.tapTab(1, R.id.tab_close);
        assertEquals("1", windows.getText().toString());
        browser.tapTab(0, R.id.tab_close);
        // Closing the only remaining tab does not destroy its WebView, so the browser keeps one
        // page.
        assertFalse("the last window keeps its page", Browser.device(browser.current()).wasDestroyCalled());

        browser.enter(page);
        browser.main.findViewById(R.id.browser_back).performClick();
        assertEquals("http://home.example/", browser.current().getUrl());
        browser.main.findViewById(R.id.browser_forward).performClick();
        assertEquals(page, browser.current().getUrl());
        // a page of another site cannot change the home tiles (the home page's script can, below)
        Browser.<BrowserFragment.BrowserJavaScriptInterface>bridge(browser.current()).completeIndex(
                "<div class='img-father'><a href='" + page + "'>外站</a><img src='x'></div>");
        // The current page is not the home page, so the bridge did not store the sent list and the
        // index HTML has no '外站'.
        assertFalse(JSUtils.getIndexHtml().contains("外站"));

        // 添加到主页 opens the home page with ?value=name|url; its script adds the tile and hands the list back
        browser.main.findViewById(R.id.browser_menu).performClick();
        browser.popup(R.id.browser_shortcut).performClick();
        WebView home = browser.current();
        assertEquals("http://home.example/?value=书页面一二|" + page, home.getUrl());
        String tile = "<li><div class='img-father'><div class='img-container'><a href='" + page + "'>"
                + "<img class='item' src='file:///android_asset/resource/ico.png'/>书页面一二</a></div></div></li>";
        // Plays the home script's part: the tile list parsed from the last loaded HTML, with the
        // new li appended to #ul_imgs, is sent back through the bridge.
        Browser.<BrowserFragment.BrowserJavaScriptInterface>bridge(home).completeIndex(
                Browser.tiles(home, list -> list.getElementById("ul_imgs").append(tile)));
        // Going home rebuilds the page from the stored index, so the new tile beside the built-in
        // ones shows that it was saved.
        browser.main.findViewById(R.id.browser_home).performClick();
        String tiles = Browser.tiles(browser.current(), list -> { });
        assertTrue(tiles, tiles.contains("书页面一二") && tiles.contains("排行榜") && tiles.contains("百度搜索"));

        // × on the tile: the script removes it and hands the rest back
        home = browser.current();
        Browser.<BrowserFragment.BrowserJavaScriptInterface>bridge(home).completeIndex(
                Browser.tiles(home, list -> list.select("a[href=" + page + "]").first().closest("li").remove()));
        browser.main.findViewById(R.id.browser_home).performClick();
        tiles = Browser.tiles(browser.current(), list -> { });
        assertTrue(tiles, !tiles.contains("书页面一二") && tiles.contains("排行榜") && tiles.contains("百度搜索"));

        // an app link (the 领红包 tile) opens its app from the home page, not from a page that only names it
        String pay = "alipays://platformapi/startapp?appId=20000067";
        // A resolver entry makes the alipays intent resolvable, so the two taps below differ only
        // in the page they come from.
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
        alipay.activityInfo.name = "com.eg.android.AlipayGphone.Pay";
        Shadows.shadowOf(browser.main.getPackageManager()).addResolveInfoForIntent(Intent.parseUri(pay, Intent.URI_INTENT_SCHEME), alipay);
        // A page whose query merely mentions home.example is not the home page, so the tap starts
        // nothing.
        browser.enter(page + "?from=home.example");
        tapLink(browser.current(), pay);
        assertNull(Shadows.shadowOf(browser.main).getNextStartedActivity());
        browser.main.findViewById(R.id.browser_home).performClick();
        tapLink(browser.current(), pay);
        assertEquals(pay, Shadows.shadowOf(browser.main).getNextStartedActivity().getDataString());

        // 打赏 on a device without the payment app leaves the browser running
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an activity that nothing resolves throws, so the test
        // passes only if donate handles that and returns.
        Browser.<BrowserFragment.BrowserJavaScriptInterface>bridge(browser.current()).donate();
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        browser = new Browser(uri -> null);
        // With remember_page on, the back press stores the selected tab index, 2, as the first
        // page.
        ParamsUtils.setRemember_page(true);
        ((TabLayout) browser.main.findViewById(R.id.main_tablayout)).getTabAt(2).select();
        Screens.pass(300);
        pressBack();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ParamsUtils.getFirstPage());
        assertFalse(browser.main.isFinishing());
        // 2100 ms is past the two-second window, so this press counts as a new first press and
        // does not exit.
        Thread.sleep(2100);
        pressBack();
        assertFalse(browser.main.isFinishing());
        SecurityManager system = System.getSecurityManager();
        // This manager allows every permission except exit, turning System.exit into a
        // SecurityException whose message carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Second press within two seconds: the exit with status 0 surfaces as 'exit 0'.
            pressBack();
            fail("the process did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(system);
        }
        assertTrue(browser.main.isFinishing());
    }

    /** The page has loaded and, a moment later, the user taps a link to {@code url} on it. */
    private static void tapLink(WebView view, String url) throws InterruptedException {
        // The real 350 ms sleep leaves a gap between the page finishing and the tap, as a user's
        // tap would.
        Shadows.shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        Thread.sleep(350);
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private void pressBack() {
        browser.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
