package com.obvadex.sixbrowser.browser;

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
import com.obvadex.sixbrowser.fragment.BrowserFragment;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Jobs 17, 18 and 21: the browser screen (MainActivity) as BookMainActivity's side menu opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class BrowserJobsTest {
    private Browser browser;

    /** A search engine's result page for "site:qidian.com" queries, in Baidu's layout. */
    static String engine(URI uri) {
        String query = uri.getRawQuery() == null ? "" : URLDecoder.decode(uri.getRawQuery(), StandardCharsets.UTF_8);
        if (!"www.baidu.com".equals(uri.getHost()) || !query.contains("site:qidian.com")) {
            return null;
        }
        return "<html><body><div class='result c-container'><h3><a href='http://www.qidian.com/book/1'>"
                + "斗破苍穹_天蚕土豆_起点中文网</a></h3><div class='c-abstract'>少年萧炎的故事。最新章节：第一千章</div>"
                + "<div class='c-gap-bottom-small'>作者：天蚕土豆 更新时间：2020</div>"
                + "<span class='c-showurl'>www.qidian.com/book/1</span></div></body></html>";
    }

    @After
    public void tearDown() {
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

        AutoCompleteTextView box = browser.main.findViewById(R.id.main_input);
        browser.main.findViewById(R.id.main_search).performClick();
        box.setText("破");
        ListAdapter suggestions = box.getAdapter();
        assertEquals(1, suggestions.getCount());
        assertEquals("斗破", ((SearchAdapter) suggestions).convertToString((Cursor) suggestions.getItem(0)));
    }

    @Test
    public void tabsBackForwardHomeAndTiles() throws Exception {
        browser = new Browser(uri -> null);
        String page = "http://127.0.0.1:" + browser.port() + "/a.html";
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

        browser.enter(page);
        browser.main.findViewById(R.id.browser_back).performClick();
        assertEquals("http://home.example/", browser.current().getUrl());
        browser.main.findViewById(R.id.browser_forward).performClick();
        assertEquals(page, browser.current().getUrl());

        // 添加到主页 opens the home page with ?value=name|url; its script adds the tile and hands the list back
        browser.main.findViewById(R.id.browser_menu).performClick();
        browser.popup(R.id.browser_shortcut).performClick();
        WebView home = browser.current();
        assertEquals("http://home.example/?value=书页面一二|" + page, home.getUrl());
        String tile = "<li><div class='img-father'><div class='img-container'><a href='" + page + "'>"
                + "<img class='item' src='file:///android_asset/resource/ico.png'/>书页面一二</a></div></div></li>";
        Browser.<BrowserFragment.BrowserJavaScriptInterface>bridge(home).completeIndex(
                Browser.tiles(home, list -> list.getElementById("ul_imgs").append(tile)));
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
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        browser = new Browser(uri -> null);
        ParamsUtils.setRemember_page(true);
        ((TabLayout) browser.main.findViewById(R.id.main_tablayout)).getTabAt(2).select();
        Screens.pass(300);
        pressBack();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ParamsUtils.getFirstPage());
        assertFalse(browser.main.isFinishing());
        Thread.sleep(2100);
        pressBack();
        assertFalse(browser.main.isFinishing());
        SecurityManager system = System.getSecurityManager();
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
            pressBack();
            fail("the process did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(system);
        }
        assertTrue(browser.main.isFinishing());
    }

    private void pressBack() {
        browser.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
