/*
 * Drives the shelf fragment (MarkFragment) in Robolectric through its three tabs of books, history
 * and favourites, both inside BookMainActivity and as MainActivity's local page. setUp starts a
 * local web with Pages that serves a 20-chapter catalog. It also writes a txt book into the book
 * folder and shelves a folder book whose catalog lists two chapters. Each test finds rows by their
 * shown text, long-presses them and picks menu items, then checks the started intents, the files
 * on disk and the DataManager records. Screen destroys every started activity after each test, and
 * tearDown stops the server and clears the proxy settings.
 */
package com.obvadex.sixbrowser.home;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.facebook.drawee.view.SimpleDraweeView;
import com.flyco.tablayout.CommonTabLayout;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.activity.BookMainActivity;
import com.obvadex.sixbrowser.activity.MainActivity;
import com.obvadex.sixbrowser.activity.ReadActivity;
import com.obvadex.sixbrowser.activity.TxtReadActivity;
import com.obvadex.sixbrowser.activity.WebActivity;
import com.obvadex.sixbrowser.base.Constants;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.fragment.MarkFragment;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.service.DownloadService;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7-10 and 20: the shelf (书架/历史/收藏) in BookMainActivity and as MainActivity's 本地 page. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest extends Screen {

    private Pages web;
    /**
     * The two shelved books: a plain text file, and the folder that holds a web book's chapters.
     */
    private File txt, folder;
    private String catalogUrl;

    @Before
    public void setUp() throws Exception {
        // The Pages constructor also points the JVM's HTTP proxy at this server, so it must run
        // before anything fetches a page.
        web = new Pages();
        catalogUrl = web.url("/book/");
        web.pages.put("127.0.0.1/book/", Pages.catalog());
        Book.freshData();
        txt = new File(ParamsUtils.getFilePath(), "三体.txt");
        try (FileWriter w = new FileWriter(txt)) {
            w.write("第一章 科学边界\n汪淼觉得……\n");
        }
        txt.setLastModified(System.currentTimeMillis() - 60000);
        // The folder is named by catalogUrl.hashCode(), the same getFilePath()/uri.hashCode()
        // layout that web books use elsewhere in these tests.
        folder = new File(ParamsUtils.getFilePath(), String.valueOf(catalogUrl.hashCode()));
        folder.mkdirs();
        // Position 0 and the two titles are what job7 expects back: "上次阅读：第1章" on the row and a
        // two-chapter list in the reader's InfoBean.
        Book.shelve(folder.getAbsolutePath(), catalogUrl, "雪中", 0, "第1章", "第2章");
    }

    @After
    public void tearDown() {
        // Clears the proxy properties too, so later tests do not send requests to a stopped port.
        web.stop();
    }

    /** BookMainActivity with its 书架 tab tapped. */
    private MarkFragment shelf() {
        // Started through Screen so the activity is destroyed after the test; tab 1 is 书架, and the
        // pass lets the fragment transaction run before the lookup by tag "mark".
        BookMainActivity main = start(BookMainActivity.class, null);
        ((CommonTabLayout) main.findViewById(R.id.book_main_tab)).getTabAt(1).select();
        Screens.pass(10);
        return (MarkFragment) main.getSupportFragmentManager().findFragmentByTag("mark");
    }

    private static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.recyclerview);
    }

    /** The row showing {@code text}. */
    private static View row(Fragment f, String text) {
        // The looper is passed first so the adapter reflects the last action; null means no row
        // shows the text, which the tests use to assert a removal.
        Screens.pass(10);
        RecyclerView list = list(f);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Book.row(list, i);
            if (Screens.texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    private static AlertDialog longPress(View row) {
        Book.longPress(row);
        // Only works because the row's menu is an AlertDialog; the newest one shown is taken as
        // the menu.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(AlertDialog menu, String item) {
        // Picks the entry by its label rather than by position.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(item));
        Screens.pass(10);
    }

    /** Types into the dialog's field (if any) and presses 确定. */
    private static void confirm(String typed) {
        // Acts on the newest dialog, so it must follow the choose that opened it; pass null for a
        // plain confirmation that has no field.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (typed != null) {
            ((EditText) shadowOf(d).getView()).setText(typed);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.pass(10);
    }

    private static Intent next(Fragment f) {
        // Each call consumes one started intent, so consecutive calls see consecutive starts; null
        // when nothing new was started.
        return shadowOf(f.getActivity()).getNextStartedActivity();
    }

    @Test
    public void job7_shelfListsTableAndTxtBooksAndOpensEachInItsReader() {
        // Set before the shelf opens, so the row's image controller is expected to carry this
        // cover's uri.
        DataManager.getInstance().changeCover(Constants.DEFAULT_COVER, folder.getAbsolutePath());
        MarkFragment shelf = shelf();
        String shown = Screens.texts(list(shelf));
        assertTrue(shown, shown.contains("三体") && shown.contains("雪中") && shown.contains("上次阅读：第1章"));
        String cover = ((SimpleDraweeView) row(shelf, "雪中").findViewById(R.id.local_ico)).getController().toString();
        assertTrue(cover, cover.contains("uri=" + Constants.DEFAULT_COVER));

        // A txt row opens TxtReadActivity with the file path as the InfoBean uri, while the folder
        // row opens ReadActivity with the two shelved chapters.
        row(shelf, "三体").performClick();
        Intent open = next(shelf);
        assertEquals(TxtReadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(txt.getAbsolutePath(), ((InfoBean) open.getSerializableExtra("KEY")).getUri());

        row(shelf, "雪中").performClick();
        open = next(shelf);
        assertEquals(ReadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, ((InfoBean) open.getSerializableExtra("KEY")).getList().size());

        // the view is rebuilt while the fragment is kept: still three tabs
        shelf.getFragmentManager().beginTransaction().detach(shelf).commitNow();
        shelf.getFragmentManager().beginTransaction().attach(shelf).commitNow();
        assertEquals(3, ((CommonTabLayout) shelf.getView().findViewById(R.id.view_tab)).getTabCount());
    }

    @Test
    public void job8_longPressActionsOnBooks() throws Exception {
        MarkFragment shelf = shelf();
        AlertDialog menu = longPress(row(shelf, "三体"));
        // The txt menu has five entries; the folder book's menu below swaps 其他方式打开 and 发送 for
        // 缓存全本.
        assertEquals(Arrays.asList("其他方式打开", "更换封面", "重命名", "删除", "发送"), Arrays.asList(shadowOf(menu).getItems()));
        assertTrue("a long press does not also open the book", next(shelf) == null);
        choose(menu, "其他方式打开");
        Intent view = next(shelf);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is handed to other apps as a content uri, not a file path.
        assertEquals("content", view.getData().getScheme());
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().getPath().endsWith("/三体.txt"));

        choose(longPress(row(shelf, "三体")), "发送");
        // 发送 starts a chooser; the real ACTION_SEND intent sits in its EXTRA_INTENT.
        Intent send = next(shelf).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());

        choose(longPress(row(shelf, "三体")), "重命名");
        confirm("三体全集");
        // Renaming moves the file on disk, so the old name must be gone.
        assertFalse(txt.exists());
        assertTrue(new File(ParamsUtils.getFilePath(), "三体全集.txt").exists());
        assertNotNull(row(shelf, "三体全集"));

        choose(longPress(row(shelf, "三体全集")), "删除");
        confirm(null);
        assertFalse(new File(ParamsUtils.getFilePath(), "三体全集.txt").exists());
        // row() matches by contains, so this null also proves no "三体全集" row remains.
        assertEquals(null, row(shelf, "三体"));

        menu = longPress(row(shelf, "雪中"));
        assertEquals(Arrays.asList("缓存全本", "更换封面", "重命名", "删除"), Arrays.asList(shadowOf(menu).getItems()));
        choose(menu, "更换封面");
        confirm("http://127.0.0.1/new.png");
        // The new cover is stored in the folder book's info record, keyed by the folder path.
        assertEquals("http://127.0.0.1/new.png", DataManager.getInstance().getInfo(folder.getAbsolutePath(), null).getImage());
        choose(longPress(row(shelf, "雪中")), "重命名");
        confirm("雪中悍刀行");
        assertNotNull(row(shelf, "雪中悍刀行"));
        choose(longPress(row(shelf, "雪中悍刀行")), "删除");
        confirm(null);
        assertFalse(folder.exists());
        // Deleting the folder book removes both the folder and its info record.
        assertEquals(null, DataManager.getInstance().getInfo(folder.getAbsolutePath(), null));
    }

    @Test
    public void job8_continueCachingAFolderBookStartsItsDownload() {
        // The service is built here and registered with the shadow application, so the fragment's
        // bind gets this service's binder.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
        MainActivity browser = start(MainActivity.class, null);
        MarkFragment local = browser.localsFragment;
        choose(longPress(row(local, "雪中")), "缓存全本");
        Intent start;
        // Other service starts may come first; the loop skips them until one carries the "bean"
        // extra.
        do {
            start = shadowOf(browser).getNextStartedService();
        } while (start.getSerializableExtra("bean") == null);
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        InfoBean bean = (InfoBean) start.getSerializableExtra("bean");
        assertEquals(catalogUrl, bean.getUri());
        // The bean holds the two shelved chapters, because no refresh has fetched the 20-chapter
        // catalog yet.
        assertEquals(2, bean.getList().size());
    }

    @Test
    public void job9_pullToRefreshFetchesCatalogsAndRowsShowTheLatestChapter() throws Exception {
        MarkFragment shelf = shelf();
        Book.pull(shelf.getView().findViewById(R.id.smart_refresh_layout));
        // Bounded wait of at most 100 rounds, each a 50 ms sleep plus a looper pass, until the
        // refresh has stored all 20 chapters.
        for (int i = 0; i < 100 && DataManager.getInstance().getChapterList(folder.getAbsolutePath()).size() < 20; i++) {
            Thread.sleep(50);
            Screens.pass(50);
        }
        // Extra time after the data lands, so the row can rebind and show the new latest chapter.
        Thread.sleep(200);
        Screens.pass(500);
        assertEquals(20, DataManager.getInstance().getChapterList(folder.getAbsolutePath()).size());
        String shown = Screens.texts(row(shelf, "雪中"));
        assertTrue(shown, shown.contains("第20章"));
    }

    @Test
    public void job10_historyAndFavouritesOpenAndTheirLongPressActions() throws Exception {
        DataManager.getInstance().saveHistory("http://127.0.0.1:9/a.html", "第一页历史");
        Thread.sleep(5);
        DataManager.getInstance().addMark("http://127.0.0.1:9/b.html", "一本收藏的好书");
        BookMainActivity main = start(BookMainActivity.class, null);
        main.findViewById(R.id.side_browser).performClick();
        // Starting the browser is needed later: 添加到主页 loads its result into this MainActivity's
        // page.
        MainActivity browser = follow(main);
        ((CommonTabLayout) main.findViewById(R.id.book_main_tab)).getTabAt(1).select();
        MarkFragment shelf = (MarkFragment) main.getSupportFragmentManager().findFragmentByTag("mark");
        CommonTabLayout tabs = shelf.getView().findViewById(R.id.view_tab);

        // Tab 1 is history and tab 2 favourites.
        tabs.getTabAt(1).select();
        row(shelf, "第一页历史").performClick();
        assertEquals(WebActivity.class.getName(), next(shelf).getComponent().getClassName());
        choose(longPress(row(shelf, "第一页历史")), "重命名");
        confirm("改过的名字");
        assertNotNull(row(shelf, "改过的名字"));
        // Deleting a history row asks for no confirmation, so no confirm() follows.
        choose(longPress(row(shelf, "改过的名字")), "删除");
        assertEquals(null, row(shelf, "改过的名字"));
        assertTrue(DataManager.getInstance().getRecordList(DataManager.RECORD_HISTORY).isEmpty());

        tabs.getTabAt(2).select();
        row(shelf, "一本收藏的好书").performClick();
        assertEquals("http://127.0.0.1:9/b.html", next(shelf).getStringExtra("url"));
        choose(longPress(row(shelf, "一本收藏的好书")), "复制网址");
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1:9/b.html", cm.getText().toString());
        choose(longPress(row(shelf, "一本收藏的好书")), "添加到主页");
        WebView page = Book.browserPage(browser);
        // The title "一本收藏的好书" (seven characters) goes in cut to its first five, "一本收藏的", then a
        // bar and the address.
        assertEquals("http://home.example/?value=一本收藏的|http://127.0.0.1:9/b.html",
                shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void job20_localPageRadioButtonsSwitchShelfHistoryFavourites() {
        DataManager.getInstance().saveHistory("http://127.0.0.1:9/a.html", "第一页历史");
        MainActivity browser = start(MainActivity.class, null);
        MarkFragment local = browser.localsFragment;
        CommonTabLayout tabs = local.getView().findViewById(R.id.view_tab);
        ((RadioButton) browser.findViewById(R.id.record_history)).performClick();
        // record_history selects tab 1, record_mark tab 2 and record_file tab 0.
        assertEquals(1, tabs.getCurrentTab());
        assertNotNull(row(local, "第一页历史"));
        ((RadioButton) browser.findViewById(R.id.record_mark)).performClick();
        assertEquals(2, tabs.getCurrentTab());
        assertEquals(null, row(local, "第一页历史"));
        ((RadioButton) browser.findViewById(R.id.record_file)).performClick();
        assertEquals(0, tabs.getCurrentTab());
        assertNotNull(row(local, "三体"));
    }
}
