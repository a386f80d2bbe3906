/*
 * Robolectric tests that drive the book home of BookMainActivity through its tile grid, search
 * box, side menu and bottom tabs. Each test resets stored data, starts the activity and clicks
 * views. It then checks either the screen that `follow(main)` or `getNextStartedActivity` reports
 * as opened, or the tile list held by the grid's adapter. The helpers below look the fragment,
 * grid and adapter up again on every call, so they see the grid after it reloads.
 */
package com.obvadex.sixbrowser.home;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.flyco.tablayout.CommonTabLayout;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.activity.AddHomeRecordActivity;
import com.obvadex.sixbrowser.activity.BookMainActivity;
import com.obvadex.sixbrowser.activity.HomeWebActivity;
import com.obvadex.sixbrowser.activity.MainActivity;
import com.obvadex.sixbrowser.activity.ScanActivity;
import com.obvadex.sixbrowser.activity.SettingActivity;
import com.obvadex.sixbrowser.activity.SiteActivity;
import com.obvadex.sixbrowser.activity.UserActivity;
import com.obvadex.sixbrowser.activity.VipActivity;
import com.obvadex.sixbrowser.activity.WebActivity;
import com.obvadex.sixbrowser.bean.RecordBean;
import com.obvadex.sixbrowser.webview.DragLayoutView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-6: the book home (首页 tiles, search box, side menu, bottom tabs). */
@RunWith(RobolectricTestRunner.class)
public class BookHomeTest extends Screen {

    /**
     * Rebuilt in `setUp` before every test, so no test sees another's clicks.
     */
    private BookMainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity starts, so the screen loads the data reset for this test rather
        // than what an earlier test left.
        Book.freshData();
        main = start(BookMainActivity.class, null);
    }

    private View home() {
        // The home page is the fragment tagged "home"; if no fragment has that tag, `getView` is
        // called on null and throws.
        return main.getSupportFragmentManager().findFragmentByTag("home").getView();
    }

    private RecyclerView grid() {
        return home().findViewById(R.id.recyclerview);
    }

    private List<RecordBean> tiles() {
        // The adapter's own data list, so counts taken here follow adds and deletes without any
        // re-query.
        return ((com.obvadex.sixbrowser.adapter.HomeAdapter) grid().getAdapter()).getData();
    }

    /**
     * Linear search by exact title that re-reads `tiles()` on every pass; the first match wins,
     * and -1 means absent, which job 3 relies on after a delete.
     */
    private int tileIndex(String title) {
        for (int i = 0; i < tiles().size(); i++) {
            if (title.equals(tiles().get(i).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    private View tile(String title) {
        // Lets queued UI work, such as a grid reload after an add or a delete, finish before the
        // row view is fetched.
        Screens.pass(10);
        return Book.row(grid(), tileIndex(title));
    }

    @Test
    public void job1_tileOpensItsPageAndNoticeOpensNoticeViewer() throws Exception {
        tile("搜狐").performClick();
        WebActivity web = follow(main);
        assertEquals("http://www.sohu.com", shadowOf(Book.page(web)).getLastLoadedUrl());

        // The notice tile does not open the plain browser; it opens HomeWebActivity, which shows
        // the title text and loads its page into the view with id `webiew`.
        tile("通知公告").performClick();
        HomeWebActivity notice = follow(main);
        assertTrue(Screens.texts(notice.getWindow().getDecorView()).contains("通知公告"));
        WebView page = notice.findViewById(R.id.webiew);
        assertEquals("http://notice-host.example/notice.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void job2_addTileSavesItAndTheGridReloads() throws Exception {
        // Taken before the add screen opens, so the check below expects exactly one more tile.
        int before = tiles().size();
        tile("添加").performClick();
        AddHomeRecordActivity add = follow(main);
        ((EditText) add.findViewById(R.id.add_name)).setText("起点");
        ((EditText) add.findViewById(R.id.add_url)).setText("m.qidian.com");
        add.findViewById(R.id.add_save).performClick();
        Screens.pass(10);
        assertTrue(add.isFinishing());
        assertEquals(before + 1, tiles().size());
        assertTrue(tileIndex("起点") >= 0);
        // The address is kept as typed, without a scheme, unlike an address typed into the search
        // box in job 4.
        assertEquals("m.qidian.com", tiles().get(tileIndex("起点")).getUrl());
    }

    @Test
    public void job3_longPressShowsDeleteMarksAndTapDeletesOnlyThen() {
        int before = tiles().size();
        // The long press only switches the grid into delete mode. Marks appear on ordinary tiles
        // but not on the 添加 tile.
        Book.longPress(tile("搜狐"));
        assertEquals("long press deletes nothing", before, tiles().size());
        assertEquals(View.VISIBLE, tile("美团").findViewById(R.id.img_del).getVisibility());
        assertEquals(View.GONE, tile("添加").findViewById(R.id.img_del).getVisibility());

        // In delete mode a click removes the tile instead of opening it, so no activity is
        // started.
        tile("搜狐").performClick();
        assertEquals(before - 1, tiles().size());
        assertEquals(-1, tileIndex("搜狐"));
        assertTrue(shadowOf(main).getNextStartedActivity() == null);

        // A tap on the page content leaves delete mode, and after that a click on a tile opens
        // WebActivity again.
        home().findViewById(R.id.ly_content).performClick();
        assertEquals(View.GONE, tile("美团").findViewById(R.id.img_del).getVisibility());
        tile("美团").performClick();
        assertEquals(before - 1, tiles().size());
        assertEquals(WebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void job4_searchBoxSearchesTheEngineOrOpensTheUrl() throws Exception {
        EditText key = home().findViewById(R.id.edt_key);
        CheckBox novel = home().findViewById(R.id.checkbox);
        assertTrue(novel.isChecked());
        ((CommonTabLayout) home().findViewById(R.id.tab)).getTabAt(2).select();
        key.setText("斗破苍穹");
        home().findViewById(R.id.tv_search).performClick();
        WebActivity web = follow(main);
        assertEquals("https://m.baidu.com/s?wd=斗破苍穹  小说", shadowOf(Book.page(web)).getLastLoadedUrl());

        novel.setChecked(false);
        shadowOf(main).setCurrentFocus(key);
        key.setText("www.example.org/book");
        key.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        web = follow(main);
        assertEquals("http://www.example.org/book", shadowOf(Book.page(web)).getLastLoadedUrl());

        // A second start of the activity shows that the unticked box state is read back from
        // storage.
        BookMainActivity again = start(BookMainActivity.class, null);
        Fragment home = again.getSupportFragmentManager().findFragmentByTag("home");
        assertFalse("the 小说 box is remembered", ((CheckBox) home.getView().findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void job5_menuButtonOpensSideMenuAndEachEntryItsScreen() {
        DragLayoutView drag = main.findViewById(R.id.book_main_drag);
        home().findViewById(R.id.img_menu).performClick();
        // Gives the drawer time to finish opening before its status is read.
        Screens.pass(1000);
        assertEquals(DragLayoutView.Status.Open, drag.getStatus());
        // The two arrays are parallel, so the entry at index i must open the screen at the same
        // index.
        int[] ids = {R.id.side_browser, R.id.side_site, R.id.side_scan, R.id.side_user, R.id.side_vip, R.id.side_setting};
        Class<?>[] screens = {MainActivity.class, SiteActivity.class, ScanActivity.class, UserActivity.class,
                VipActivity.class, SettingActivity.class};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            // `getNextStartedActivity` removes the intent it returns, so each check sees only the
            // click just made.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        Screens.pass(1000);
        assertEquals(DragLayoutView.Status.Close, drag.getStatus());
    }

    @Test
    public void job6_bottomTabsAndTheHistoryItemOfTheBrowser() throws Exception {
        CommonTabLayout tabs = main.findViewById(R.id.book_main_tab);
        // Tab 1 shows the "mark" fragment and hides "home"; tab 0 reverses that.
        Fragment mark = main.getSupportFragmentManager().findFragmentByTag("mark");
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("home");
        tabs.getTabAt(1).select();
        Screens.pass(10);
        assertTrue(home.isHidden());
        assertFalse(mark.isHidden());
        tabs.getTabAt(0).select();
        Screens.pass(10);
        assertTrue(mark.isHidden());

        WebActivity web = start(WebActivity.class, new Intent().putExtra("url", "http://127.0.0.1:9/chapter1"));
        WebView page = Book.page(web);
        // The page finish is called by hand, because the shadowed WebView loads nothing, so the
        // browser takes the url as visited.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://127.0.0.1:9/chapter1");
        web.openMenu();
        // This menu entry closes the browser and brings the main screen to tab 1. There the mark
        // fragment's inner tab 1 lists the visited url.
        Book.popup().findViewById(R.id.browser_copy).performClick();
        Screens.pass(10);
        assertTrue(web.isFinishing());
        assertEquals(1, tabs.getCurrentTab());
        assertFalse(mark.isHidden());
        assertEquals(1, ((CommonTabLayout) mark.getView().findViewById(R.id.view_tab)).getCurrentTab());
        assertTrue(Screens.texts(mark.getView()).contains("http://127.0.0.1:9/chapter1"));
    }

}
