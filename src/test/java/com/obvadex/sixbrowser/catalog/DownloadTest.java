/*
 * Drives the cache page of MainActivity, CatalogActivity's batch-cache flow and DownloadService
 * end to end under Robolectric, with BookSite supplying the catalog and chapter pages and
 * recording requests. setUp builds MainActivity, creates the one DownloadService and maps its
 * binder to the service's component, so DownloadFragment's bind reaches that same instance, then
 * selects the cache tab. A test queues books through the UI or the fragment, and startService()
 * then hands the fragment's start intent to the service controller by hand. Assertions read the
 * cache page's text through cachePage() and the chapter files on disk. tearDown destroys the
 * service before closing the site.
 */
package com.obvadex.sixbrowser.catalog;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.activity.CatalogActivity;
import com.obvadex.sixbrowser.activity.MainActivity;
import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.service.DownloadService;
import com.obvadex.sixbrowser.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.obvadex.sixbrowser.catalog.BookSite.range;
import static com.obvadex.sixbrowser.catalog.BookSite.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19 and 24: MainActivity's 缓存 page, CatalogActivity's 批量缓存 and DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private BookSite site;
    private MainActivity main;
    /**
     * One controller for the only DownloadService instance; setUp, startService() and tearDown all
     * act on it, and its onBind result is what the app's bind receives.
     */
    private ServiceController<DownloadService> service;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        site = new BookSite();
        // Granted before the activity is built, so its setup already holds the phone-state and
        // storage permissions.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = site.keep(Robolectric.buildActivity(MainActivity.class).setup());
        // The system's part: the service DownloadFragment binds to and starts.
        service = Robolectric.buildService(DownloadService.class).create();
        // Without this mapping Robolectric has no binder to return when DownloadFragment binds;
        // onBind(null) on the created service makes the bind and the later start reach one object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.get().onBind(null));
        ((TabLayout) main.findViewById(R.id.main_tablayout)).getTabAt(1).select();
        Screens.pass(300);
    }

    @After
    public void tearDown() {
        service.destroy();
        site.close();
    }

    private String cachePage() {
        // Joins all texts of the fragment's view with newlines, so assertions match runs such as
        // name, progress, status on consecutive lines.
        return Screens.texts(main.downloadFragment.getView());
    }

    /** DownloadFragment has bound the service and sent it the book: the system delivers the start. */
    private Intent startService() {
        // Gives DownloadFragment time to bind and ask for the service start.
        Screens.pass(100);
        Intent intent = null;
        // Keeps the last recorded start that carries a "bean" extra, since other starts hold no
        // book; if none does, intent stays null.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (started.hasExtra("bean")) {
                intent = started;
            }
        }
        // Robolectric only records started services, so the intent is delivered here with flags 0
        // and start id 1.
        service.withIntent(intent).startCommand(0, 1);
        return intent;
    }

    private static void tap(ListView list, int position) {
        // Scrolls first because getChildAt counts only visible children; the child index is
        // position minus the first visible position, e.g. row 26 with row 20 first visible is
        // child 6.
        list.setSelection(position);
        Screens.pass(100);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /** Job 24: 新建 → catalog → select chapters → 批量缓存 with 2 threads writes one file per selected chapter. */
    @Test
    public void batchCacheOfSelectedChaptersWritesTheirFiles() throws Exception {
        // A catalog of chapters 1–30 under /book/6/; chapter n lives at /book/6/(1000+n).html, so
        // chapter 2 is 1002.html.
        String url = site.catalog("/book/6/index.html", "/book/6/", range(1, 30), null);
        main.findViewById(R.id.download_new).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(url);
        // The positive button opens the URL typed into the dialog's EditText.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.pass(100);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(url, ((InfoBean) open.getSerializableExtra("PREINFO")).getUri());
        // CatalogActivity is built from the very intent MainActivity started, so it receives the
        // same PREINFO.
        CatalogActivity catalog = site.keep(Robolectric.buildActivity(CatalogActivity.class, open).setup());
        site.deliver(catalog);
        assertEquals(titles(range(1, 30)), titles(catalog));

        ListView list = catalog.findViewById(R.id.preload_list);
        // A long press on row 24, then item 0 of its dialog, switches to batch mode and ticks rows
        // 24 onward, chapters 25–30; the label reading 批量缓存 confirms the mode.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 24, 24);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Screens.pass(100);
        assertEquals("批量缓存", ((TextView) catalog.findViewById(R.id.tv_refresh)).getText().toString());
        // Row 26 (chapter 27) is unticked and row 1 (chapter 2) ticked, leaving {2, 25, 26, 28,
        // 29, 30}.
        tap(list, 26);
        tap(list, 1);
        catalog.findViewById(R.id.ly_refresh).performClick();
        PopupWindow popup = (PopupWindow) BookSite.field(catalog, "pw_start");
        assertTrue(popup.isShowing());
        View panel = popup.getContentView();
        // The start panel is prefilled with the book name.
        assertEquals("测试书", ((EditText) panel.findViewById(R.id.start_name)).getText().toString());
        ((EditText) panel.findViewById(R.id.start_thread)).setText("2");
        // Chapter 2 is cached already: the batch keeps its file as it is.
        File cached = BookSite.chapterFile(url, site.base + "/book/6/1002.html");
        // A cached chapter file holds the title, a newline, the text and a newline.
        String before = BookSite.title(2) + "\n" + BookSite.text(2) + "\n";
        cached.getParentFile().mkdirs();
        FileUtils.writeFile(cached.getPath(), before, false);
        panel.findViewById(R.id.start_finish).performClick();

        Intent start = startService();
        // The thread count typed into the panel reaches the service as the threadNum extra.
        assertEquals(2, start.getIntExtra("threadNum", 0));
        // Both workers finish before the main thread hears from either: the run still reports once.
        BookSite.waitFor(() -> BookSite.field(service.get(), "threadResultList") != null);
        List<?> results = (List<?>) BookSite.field(service.get(), "threadResultList");
        for (int i = 0; i < 1000 && results.size() < 2; i++) Thread.sleep(10);
        BookSite.waitFor(() -> cachePage().contains("已缓存全部章节"));
        // Two entries in taskList, the same count as threadNum here.
        assertEquals(2, ((List<?>) BookSite.field(service.get(), "taskList")).size());
        // 6/6 and 全文共计6章 count the six ticked chapters only, not the 30 of the catalog.
        assertTrue(cachePage(), cachePage().contains("测试书\n6/6\n全文共计6章\n已缓存全部章节\n"));
        int[] selected = {2, 25, 26, 28, 29, 30};
        for (int n : selected) {
            File file = BookSite.chapterFile(url, site.base + "/book/6/" + (1000 + n) + ".html");
            // Each ticked chapter's file starts with its title and text.
            assertTrue(BookSite.read(file).startsWith(BookSite.title(n) + "\n" + BookSite.text(n)));
        }
        // The book folder holds exactly six files, so no unticked chapter was written.
        assertEquals(selected.length, BookSite.chapterFile(url, "x").getParentFile().list().length);
        // The pre-written chapter 2 file still holds exactly what was written before the batch.
        assertEquals(before, BookSite.read(cached));

        // Nothing ticked (全部选择, 取消选择), 批量缓存, 取消, 批量缓存 again: the whole catalog is queued.
        catalog.findViewById(R.id.ly_disorder).performClick();
        Screens.pass(100);
        catalog.findViewById(R.id.ly_disorder).performClick();
        Screens.pass(100);
        catalog.findViewById(R.id.ly_refresh).performClick();
        // start_cancel closes the panel; the same content view is used again when 批量缓存 reopens it.
        panel.findViewById(R.id.start_cancel).performClick();
        Screens.pass(100);
        catalog.findViewById(R.id.ly_refresh).performClick();
        panel.findViewById(R.id.start_finish).performClick();
        Screens.pass(100);
        // The denominator 30 shows that with nothing ticked the whole catalog was queued.
        assertTrue(cachePage(), cachePage().contains("测试书\n0/30\n"));
        // The batch numbered its own copies: 选中后面全部 on row 28 picks rows 28 and 29.
        catalog.findViewById(R.id.ly_backwards).performClick();
        // With 30 rows, selecting from row 28 onward covers rows 28 and 29 only, hence 0/2.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 28, 28);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Screens.pass(100);
        catalog.findViewById(R.id.ly_refresh).performClick();
        panel.findViewById(R.id.start_finish).performClick();
        Screens.pass(100);
        assertTrue(cachePage(), cachePage().contains("测试书\n0/2\n"));
    }

    /** Job 19: 新建 refuses an empty URL; the 缓存 page shows each book's progress; 停止 stops the workers. */
    @Test
    public void cachePageShowsProgressAndStopStopsTheWorkers() throws Exception {
        main.findViewById(R.id.download_new).performClick();
        // The dialog is confirmed with its field left empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.pass(100);
        assertEquals("网址不能为空", ShadowToast.getTextOfLatestToast());
        // An empty URL starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // The request for 书甲's second chapter waits until site.hold is counted down, which pins 书甲
        // at 2/4 below.
        site.holdPath = "/book/5/1002.html";
        // Both books are queued before one start is delivered, so the second shows as waiting
        // behind the first.
        main.downloadFragment.startDownload(book("书甲", "/book/5/", 4), 0, false);
        main.downloadFragment.startDownload(book("书乙", "/book/7/", 3), 0, false);
        startService();
        BookSite.waitFor(() -> cachePage().contains("书甲\n2/4\n正在缓存\n书乙\n0/3\n等待缓存"));

        main.findViewById(R.id.download_stop).performClick();
        assertEquals("已停止缓存", ShadowToast.getTextOfLatestToast());
        // Releasing the held request lets that chapter finish and write its file.
        site.hold.countDown();
        File second = BookSite.chapterFile(site.base + "/book/5/", site.base + "/book/5/1002.html");
        BookSite.waitFor(second::exists);
        // A pause long enough for a worker that had not stopped to ask for the third chapter.
        Thread.sleep(500);
        Screens.pass(100);
        // No request for chapter 3: after the stop the workers start no new chapter.
        assertFalse(site.requests.contains("/book/5/1003.html"));
        // Both books read 已停止, and 书甲 keeps the progress it had.
        assertTrue(cachePage(), cachePage().contains("书甲\n2/4\n已停止\n书乙\n0/3\n已停止"));
        // The system restarts the sticky service after the process died: no intent, nothing to cache.
        service.get().onStartCommand(null, 0, 2);
    }

    /** A book as MarkFragment's 继续缓存 hands it over: its catalog URL, name and chapter list. */
    private InfoBean book(String name, String dir, int chapters) {
        // For n = 1 the page is served at dir + "1001.html", the chapter URL is that path on
        // site.base, and its position is 0.
        List<ChapterBean> list = new ArrayList<>();
        for (int n = 1; n <= chapters; n++) {
            site.pages.put(dir + (1000 + n) + ".html", BookSite.chapter(n));
            ChapterBean chapter = new ChapterBean();
            chapter.setUrl(site.base + dir + (1000 + n) + ".html");
            chapter.setTitle(BookSite.title(n));
            chapter.setPosition(n - 1);
            list.add(chapter);
        }
        InfoBean infoBean = new InfoBean();
        // The book's URI is its directory, the place its chapter files are keyed to.
        infoBean.setUri(site.base + dir);
        infoBean.setName(name);
        infoBean.setAuthor("未知");
        infoBean.setList(list);
        return infoBean;
    }
}
