/*
 * Robolectric tests that run CatalogActivity against BookSite's served catalog pages and check
 * what the user sees. Each test gets a fresh BookSite in setUp and closes it in tearDown, so
 * servers, proxy properties and static app state do not carry over. The tests drive the activity
 * through list listeners, menu actions and dialogs. They push each catalog or chapter page by hand
 * with site.deliver or site.pageLoaded, then assert on list titles, toasts, started intents,
 * loaded URLs and cached files.
 */
package com.obvadex.sixbrowser.catalog;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.activity.CatalogActivity;
import com.obvadex.sixbrowser.activity.ReadActivity;
import com.obvadex.sixbrowser.activity.UrlActivity;
import com.obvadex.sixbrowser.bean.InfoBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static com.obvadex.sixbrowser.catalog.BookSite.range;
import static com.obvadex.sixbrowser.catalog.BookSite.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22 and 23: CatalogActivity opened on a served catalog page as WebActivity/BrowserFragment open it. */
@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {
    /**
     * Replaced for every test.
     */
    private BookSite site;

    @Before
    public void setUp() throws Exception {
        site = new BookSite();
    }

    @After
    public void tearDown() {
        site.close();
    }

    /** Job 22: chapter list, the next catalog page at the bottom, a tapped chapter cached and opened in the reader. */
    @Test
    public void catalogBecomesChapterListLoadsNextPageAtBottomAndTapOpensReader() throws Exception {
        // Page 2 is registered first so it exists when page 1 links to it; both share /book/2/,
        // giving chapter files 1001 to 1030.
        String page2 = site.catalog("/book/2/index_2.html", "/book/2/", range(21, 30), null);
        String url = site.catalog("/book/2/index.html", "/book/2/", range(1, 20), "/book/2/index_2.html");
        // Built without site.open, so the list can be poked before any page has arrived.
        CatalogActivity activity = site.keep(Robolectric.buildActivity(CatalogActivity.class, BookSite.preinfo(url)).setup());
        ListView list = activity.findViewById(R.id.preload_list);
        // A swipe and a tap before the first page has arrived: nothing happens, no loading sign stays.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.ly_loading).getVisibility());
        site.deliver(activity);
        assertEquals(titles(range(1, 20)), titles(activity));
        assertEquals("检测到到下一页，到底部后可继续加载", ShadowToast.getTextOfLatestToast());

        // Selecting the last row and then reporting an idle scroll makes the activity load the
        // next catalog page into webView.
        list.setSelection(list.getCount() - 1);
        Screens.pass(100);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(page2, shadowOf((WebView) BookSite.field(activity, "webView")).getLastLoadedUrl());
        site.deliver(activity);
        assertEquals(titles(range(1, 30)), titles(activity));

        list.setSelection(0);
        Screens.pass(100);
        // Position 2 is the third chapter, so readView loads 1003.html and the reader later opens
        // at position 2.
        shadowOf(list).performItemClick(2);
        assertEquals(site.base + "/book/2/1003.html", shadowOf((WebView) BookSite.field(activity, "readView")).getLastLoadedUrl());
        site.pageLoaded(activity, "readView");
        // The reader starts only after the chapter source comes back through the bridge and is
        // processed, so the test polls for it.
        BookSite.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), intent.getComponent().getClassName());
        InfoBean book = (InfoBean) intent.getSerializableExtra("KEY");
        assertEquals("测试书", book.getName());
        assertEquals(30, book.getList().size());
        assertEquals(2, book.getPosition());
        // The cached file sits under the catalog URL's hash folder and begins with the chapter
        // title, a newline, then the first paragraph.
        String cached = BookSite.read(BookSite.chapterFile(url, site.base + "/book/2/1003.html"));
        assertTrue(cached, cached.startsWith(BookSite.title(3) + "\n" + BookSite.text(3)));
    }

    /** Job 23: 乱序重排 and 倒序排列 reorder the list and, once confirmed, every later visit of the site. */
    @Test
    public void sortAndReverseReorderAndAreRememberedForTheSite() throws Exception {
        // Interleaves the two halves as 1, 16, 2, 17, ... 15, 30, so the served order differs from
        // both sorted and reversed order.
        int[] pageOrder = new int[30];
        for (int i = 0; i < 15; i++) {
            pageOrder[2 * i] = i + 1;
            pageOrder[2 * i + 1] = i + 16;
        }
        int[] reversed = new int[30];
        for (int i = 0; i < 30; i++) {
            reversed[i] = 30 - i;
        }
        String url = site.catalog("/book/3/index.html", "/book/3/", pageOrder, null);
        CatalogActivity activity = site.open(url);
        assertEquals(titles(pageOrder), titles(activity));

        activity.findViewById(R.id.ly_disorder).performClick();
        Screens.pass(100);
        assertEquals(titles(range(1, 30)), titles(activity));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否将本网站加入乱序重排列表？（今后可自动重新排序）", shadowOf(ask).getMessage().toString());
        // Confirming adds the site to the list that is reordered on later visits.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.pass(100);

        activity.findViewById(R.id.ly_backwards).performClick();
        Screens.pass(100);
        assertEquals(titles(reversed), titles(activity));
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否将本网站加入倒序排列列表？（今后可自动倒序排列）", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.pass(100);

        // Dropping the DataManager singleton makes the second open read the saved settings again,
        // as a restarted app would; the reversed order must survive this.
        BookSite.resetDataManager();
        assertEquals(titles(reversed), titles(site.open(url)));
    }

    /** Job 23: rename a chapter, 查看原网页 with its URL copied, and 刷新 listing every link of the page. */
    @Test
    public void renameOriginalPageAndRefreshWithAllLinks() throws Exception {
        String url = site.catalog("/book/4/index.html", "/book/4/", range(1, 12), null);
        CatalogActivity activity = site.open(url);
        ListView list = activity.findViewById(R.id.preload_list);

        // Long-press on row 2, the third chapter; item 1 of its menu opens the rename dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("第3章 新的名字");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.pass(100);
        assertEquals("第3章 新的名字", titles(activity).get(2));

        // Row 4 is chapter 5, hence 1005.html; item 2 of the same menu opens that page in
        // UrlActivity.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(4), 4, 4);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        UrlActivity page = Screens.follow(activity);
        assertEquals(site.base + "/book/4/1005.html", shadowOf((WebView) page.findViewById(R.id.url_content)).getLastLoadedUrl());
        ((Toolbar) page.findViewById(R.id.url_toolbar)).getMenu().performIdentifierAction(R.id.url_copy, 0);
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(site.base + "/book/4/1005.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((Toolbar) activity.findViewById(R.id.preload_toolbar)).getMenu().performIdentifierAction(R.id.catalog_refresh, 0);
        // Refresh reloads the catalog through webView, so the page has to be delivered again.
        site.deliver(activity);
        List<String> all = titles(activity);
        // After a refresh every link of the page is listed, so the two navigation links come
        // before the 12 chapters.
        assertEquals(Arrays.asList("首页", "排行榜单"), all.subList(0, 2));
        assertEquals(titles(range(1, 12)), all.subList(2, 14));
        assertEquals("已显示页面全部链接，请手动选择目录链接后阅读", ShadowToast.getTextOfLatestToast());
    }
}
