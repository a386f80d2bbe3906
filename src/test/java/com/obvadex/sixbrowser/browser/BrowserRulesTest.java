package com.obvadex.sixbrowser.browser;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.text.SpannableStringBuilder;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.activity.CatalogActivity;
import com.obvadex.sixbrowser.activity.MainActivity;
import com.obvadex.sixbrowser.activity.ScanActivity;
import com.obvadex.sixbrowser.activity.SettingActivity;
import com.obvadex.sixbrowser.activity.SiteActivity;
import com.obvadex.sixbrowser.activity.UserActivity;
import com.obvadex.sixbrowser.activity.VipActivity;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.bean.SearchBean;
import com.obvadex.sixbrowser.fragment.BrowserFragment;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.utils.JSUtils;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the browser's jobs rest on: permissions, the box's routing, menus, read mode, drawer, history, pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class BrowserRulesTest {
    private static final String LINE = "萧炎站在山顶，望着远方的云海。";
    private Browser browser;

    /** The test's novel site: a chapter page, a catalog of 25 chapters and a short page. */
    static String site(URI uri) {
        switch (uri.getPath()) {
            case "/ch1.html":
                return "<html><head><title>书名第1章 开始-网站</title></head><body><div class='nav'>"
                        + "<a href='/ch2.html'>下一章</a><a href='/list.html'>目录</a></div><div id='content'><p>"
                        + String.join("</p><p>", Collections.nCopies(40, LINE)) + "</p></div></body></html>";
            case "/list.html":
                StringBuilder list = new StringBuilder("<html><head><title>书名目录</title></head><body><div>");
                for (int i = 1; i <= 25; i++) {
                    list.append("<a href='/ch").append(i).append(".html'>第").append(i).append("章 标题</a><br>");
                }
                return list.append("</div></body></html>").toString();
            case "/short.html":
                return "<html><head><title>短页</title></head><body><p>你好</p></body></html>";
            case "/cover.gif":
                return "GIF89a cover";
            default:
                return null;
        }
    }

    private String open(String path) {
        String url = "http://127.0.0.1:" + browser.port() + path;
        browser.enter(url);
        return url;
    }

    private void menu(int id) {
        browser.main.findViewById(R.id.browser_menu).performClick();
        browser.popup(id).performClick();
        Screens.pass(100);
    }

    private int forwardIcon() {
        ImageView forward = browser.main.findViewById(R.id.browser_iv_forward);
        return Shadows.shadowOf(forward.getDrawable()).getCreatedFromResId();
    }

    /** What the WebView does when {@code view} has loaded its page. */
    private static void finished(WebView view) {
        Shadows.shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        Screens.pass(200);
    }

    @After
    public void tearDown() {
        if (browser != null) {
            browser.close();
        }
    }

    @Test
    public void startAsksForPhoneAndStoragePermissionsAnswersTheResultAndForceKillCloses() {
        browser = new Browser(uri -> null);
        MainActivity main = browser.main;
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(main).getLastRequestedPermission();
        String[] both = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(123, request.requestCode);
        assertArrayEquals(both, request.requestedPermissions);
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        main.onRequestPermissionsResult(123, both, new int[]{granted, granted});
        assertEquals("权限获取成功", ShadowToast.getTextOfLatestToast());
        for (String permission : both) {
            Shadows.shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        main.onRequestPermissionsResult(123, both, new int[]{denied, denied});
        assertEquals("权限获取失败，69书吧可能无法存储文件！", ShadowToast.getTextOfLatestToast());
        // "don't ask again" on one of them: the dialog leads to the app's settings page
        Shadows.shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(both[1], false);
        main.onRequestPermissionsResult(123, both, new int[]{granted, denied});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.pass(100);
        Intent settings = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
        browser.controller.newIntent(new Intent().putExtra("action", "force_kill"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void boxOpensAddressesAndBuildsEachEngineQuery() {
        browser = new Browser(uri -> null);
        WebView home = browser.current();
        String page = open("/short.html");
        assertTrue("the home page's loading is stopped", Browser.device(home).stops > 0);
        assertEquals(page, browser.current().getUrl());
        browser.enter("www.example.org/a");
        assertEquals("http://www.example.org/a", browser.current().getUrl());
        String[] engines = {null, "http://www.baidu.com/s?ie=UTF-8&wd=", "http://www.sogou.com/web?query=",
                "http://www.so.com/s?q=", "http://m.sm.cn/s?q="};
        for (int engine = 1; engine < engines.length; engine++) {
            ParamsUtils.setSearchEngine(engine);
            browser.enter("斗破 苍穹");
            assertEquals(engines[engine] + "%E6%96%97%E7%A0%B4+%E8%8B%8D%E7%A9%B9", browser.current().getUrl());
        }
        ParamsUtils.setSearchEngine(0);
    }

    @Test
    public void historyKeepsEachSearchOnceNewestFirstAndTheLastDayOpensTheBox() throws Exception {
        browser = new Browser(uri -> null);
        DataManager data = DataManager.getInstance();
        data.database.execSQL("insert into history(time,text) values(?,?)",
                new Object[]{System.currentTimeMillis() - 25 * 60 * 60 * 1000L, "斗罗大陆"});
        for (String text : new String[]{"斗破苍穹", "完美世界", "斗破苍穹"}) {
            data.searchHistory(text);
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList("斗破苍穹", "斗罗大陆"), rows(data.querySearch(new SpannableStringBuilder("斗"))));
        // on the loaded home page the box opens empty and shows the last day's searches, newest first
        finished(browser.current());
        browser.main.findViewById(R.id.main_search).performClick();
        TextView box = browser.main.findViewById(R.id.main_input);
        java.util.List<String> shown = rows(((android.widget.CursorAdapter) ((android.widget.AutoCompleteTextView) box)
                .getAdapter()).getCursor());
        assertEquals(Arrays.asList("斗破苍穹", "完美世界"), shown.subList(0, 2));
        assertFalse(shown.contains("斗罗大陆"));
    }

    private static java.util.List<String> rows(Cursor cursor) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            rows.add(cursor.getString(0));
        }
        return rows;
    }

    @Test
    public void pageTextOrCatalogSetsTheForwardButton() throws Exception {
        browser = new Browser(BrowserRulesTest::site);
        String base = "http://127.0.0.1:" + browser.port();
        BrowserFragment.BrowserJavaScriptInterface bridge = Browser.bridge(browser.current());
        int before = forwardIcon();
        bridge.getChapterList(site(URI.create(base + "/short.html")), base + "/short.html");
        bridge.getChapterList("<html><head><title>[阅读]第1章</title></head>" + site(URI.create(base + "/ch1.html"))
                .substring(50), base + "/ch1.html");
        Browser.settle();
        assertEquals(before, forwardIcon());
        bridge.getChapterList(site(URI.create(base + "/ch1.html")), base + "/ch1.html");
        Browser.settle();
        assertEquals(R.mipmap.ic_read, forwardIcon());
        bridge.getChapterList(site(URI.create(base + "/list.html")), base + "/list.html");
        Browser.settle();
        assertEquals(R.mipmap.ic_catalog, forwardIcon());
    }

    @Test
    public void readModeShowsTheTextPageAndForwardSavesItAsTxt() throws Exception {
        browser = new Browser(BrowserRulesTest::site);
        String chapter = open("/ch1.html");
        DeviceWebView.TITLES.put(chapter, "书名第1章 开始-网站");
        WebView page = browser.current();
        finished(page);
        Browser.<BrowserFragment.BrowserJavaScriptInterface>bridge(page).getChapterList(site(URI.create(chapter)), chapter);
        Browser.settle();
        browser.main.findViewById(R.id.browser_forward).performClick();
        WebView reader = (WebView) Browser.field(browser.main.browserFragment, "wv_text");
        assertEquals(chapter, reader.getUrl());
        // the reader's page script hands the source back
        Browser.<BrowserFragment.TextJavaScriptInterface>bridge(reader).showSource(site(URI.create(chapter)), chapter);
        Browser.await(() -> browser.current().getUrl().equals("file:///android_asset/resource/text.html"));
        WebView text = browser.current();
        assertEquals("[阅读]第1章 开始", text.getTitle());
        String html = Browser.device(text).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains(LINE) && html.contains("下一章"));

        finished(text);
        assertEquals(R.mipmap.ic_save, forwardIcon());
        browser.main.findViewById(R.id.browser_forward).performClick();
        assertEquals("已保存页面", ShadowToast.getTextOfLatestToast());
        assertTrue(Browser.device(text).scripts.get(Browser.device(text).scripts.size() - 1).contains("local_obj.saveAsTxt"));
        Browser.<BrowserFragment.BrowserJavaScriptInterface>bridge(text).saveAsTxt(html, text.getTitle(), text.getUrl());
        File txt = new File(ParamsUtils.getFilePath(), "第1章 开始.txt");
        Browser.await(txt::exists);
        String saved = new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains(LINE) && !saved.contains("下一章") && !saved.contains("到顶部"));
    }

    @Test
    public void menuRefreshesMarksOpensCatalogAndSwitchesUa() throws Exception {
        browser = new Browser(BrowserRulesTest::site);
        String list = open("/list.html");
        DeviceWebView.TITLES.put(list, "书名目录");
        WebView page = browser.current();
        menu(R.id.browser_refresh);
        assertEquals(1, Shadows.shadowOf(page).getReloadInvocations());
        assertEquals(WebSettings.LOAD_NO_CACHE, page.getSettings().getCacheMode());
        menu(R.id.browser_mark);
        assertEquals("已添加收藏", ShadowToast.getTextOfLatestToast());
        try (Cursor marks = DataManager.getInstance().database.rawQuery("select url, title from record where type=0", null)) {
            assertTrue(marks.moveToFirst());
            assertEquals(list, marks.getString(0));
            assertEquals("书名目录", marks.getString(1));
        }
        menu(R.id.browser_catalog);
        assertTrue(Browser.device(page).scripts.get(Browser.device(page).scripts.size() - 1).contains("local_obj.preLoad"));
        Browser.<BrowserFragment.BrowserJavaScriptInterface>bridge(page).preLoad(site(URI.create(list)), list);
        Browser.await(() -> Shadows.shadowOf(browser.main).peekNextStartedActivity() != null);
        Intent catalog = Shadows.shadowOf(browser.main).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), catalog.getComponent().getClassName());
        InfoBean info = (InfoBean) catalog.getSerializableExtra("PREINFO");
        assertEquals(list, info.getUri());
        assertEquals("书名目录", info.getName());

        menu(R.id.browser_ua);
        assertEquals("UA/移动版", ((TextView) browser.popup(R.id.browser_tv_ua)).getText().toString());
        open("/short.html");
        assertFalse(browser.current().getSettings().getUserAgentString().contains("Windows"));

        // the long-press menu on an image saves it into Pictures
        WebView shown = browser.current();
        String image = "http://127.0.0.1:" + browser.port() + "/cover.gif";
        Shadows.shadowOf(shown).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        Shadows.shadowOf(shown).getOnLongClickListener().onLongClick(shown);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.imageoption_save).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cover.gif");
        Browser.await(() -> ("图片已保存到" + saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(site(URI.create(image)), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void drawerEntriesOpenTheirScreensShareSwitchNightAndShowHelp() {
        browser = new Browser(uri -> null);
        MainActivity main = browser.main;
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        int[] items = {R.id.more_site, R.id.more_user, R.id.more_scan, R.id.more_vip, R.id.more_setting};
        Class<?>[] screens = {SiteActivity.class, UserActivity.class, ScanActivity.class, VipActivity.class,
                SettingActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        drawer.getMenu().performIdentifierAction(R.id.more_share, 0);
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("我正在使用【69书吧器】.*链接http://share-link.example/app 邀请码\\d+"));

        drawer.getMenu().performIdentifierAction(R.id.more_night, 0);
        assertTrue(ParamsUtils.isIsNight());
        assertEquals(main.getResources().getColor(R.color.colorPrimaryNight),
                ((android.graphics.drawable.ColorDrawable) main.toolbar.getBackground()).getColor());
        ParamsUtils.init(RuntimeEnvironment.getApplication());
        assertTrue("night mode is kept", ParamsUtils.isIsNight());
        ParamsUtils.setIsNight(false);

        drawer.getMenu().performIdentifierAction(R.id.more_help, 0);
        assertEquals("http://novel-site.example/help.html", browser.current().getUrl());
    }

    @Test
    public void pagesCarryTilesSearchesResultsAndText() {
        browser = new Browser(uri -> null);
        String index = JSUtils.getIndexHtml();
        assertTrue(index.contains("<a href='http://m.qidian.com/rank/male'>") && index.contains("排行榜</a></div><i class='img-remove'>×</i>"));
        assertTrue(index.indexOf("通知公告") < index.indexOf("add.html"));
        assertEquals("http://www.abc.com/1", JSUtils.search2Url("search://?value=www.abc.com%2F1"));
        assertEquals("javascript:local_obj.searchBook('斗破\\u0027\\u0029');", JSUtils.search2Url("search://?value=%E6%96%97%E7%A0%B4%27%29"));

        SearchBean novel = bean("斗破苍穹", "天蚕土豆", "qidian.com", true);
        SearchBean web = bean("斗破百科", "未知", "baike.com", false);
        String results = JSUtils.searchResultHtml(Arrays.asList(novel, web));
        assertTrue(results.contains("<title>[搜索]搜索结果</title>") && results.contains("斗破苍穹") && results.contains("　推荐"));
        assertFalse(results.contains("斗破百科"));
        String more = JSUtils.endSearchHTML(Arrays.asList(novel, web), "斗破");
        assertTrue(more.contains("斗破百科") && more.contains("　网页") && !more.contains("斗破苍穹"));
        String none = JSUtils.endSearchHTML(Collections.emptyList(), "斗破");
        assertTrue(none.contains("无搜索结果") && none.contains("http://m.sm.cn/s?q=%E6%96%97%E7%A0%B4"));

        String text = JSUtils.getTextHtml("[阅读]第1章", "", "20px", "1.5", "#fafafa", "<p>正文</p>");
        assertTrue(text.contains("<title>[阅读]第1章</title>") && text.contains("font-size:20px")
                && text.contains("background-color:#fafafa") && text.contains("<div class='mui-content'><p>正文</p></div>"));
    }

    private static SearchBean bean(String title, String author, String site, boolean novel) {
        SearchBean bean = new SearchBean();
        bean.setTitle(title);
        bean.setAuthor(author);
        bean.setSuburl(site);
        bean.setNovel(novel);
        bean.setUrl("http://www." + site + "/1");
        bean.setContent("简介");
        bean.setRecent("第一章");
        bean.setImage("file:///android_asset/resource/book_cover_default.png");
        return bean;
    }
}
