/*
 * Covers the web-book reader. Books.webBook sets up a book whose chapters the rig's server can
 * serve; its last argument is how many leading chapters are already stored as files, named by the
 * hash of each chapter URL, inside the book's folder, which is the info id. The open helper goes
 * through OpenRead from a bare host activity and builds ReadActivity from the intent the host
 * started. Tests drive taps, drags, menus, sliders, dialogs and the JavaScript bridges. They check
 * the page text, the saved chapter index and byte offset, ParamsUtils settings, the stored chapter
 * files, the server's request log and the toasts.
 */
package com.obvadex.sixbrowser.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.obvadex.sixbrowser.MyApplication;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.activity.ReadActivity;
import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.model.OpenRead;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 25-28 and 31: the web-book reader, opened as CatalogActivity and the shelf open it (OpenRead). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebReaderTest extends ReaderRig {

    /**
     * Holds the reader opened last; open overwrites it, so a test destroys one reader before
     * opening the next.
     */
    private ActivityController<ReadActivity> controller;

    private ReadActivity open(InfoBean info, boolean saved) throws Exception {
        Activity host = Books.host();
        // The flag tells whether the book is already on the shelf: with false, the add button
        // shows and leaving asks to shelve.
        new OpenRead(host).openBook(info.getId(), saved);
        controller = Robolectric.buildActivity(ReadActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        Books.settle();
        return controller.get();
    }

    /**
     * Gives the UTF-8 byte offset of the first occurrence of text, the unit saved positions use;
     * in "ab城x", "x" is character 3 but byte 5.
     */
    private static int offset(File file, String text) throws Exception {
        String s = Books.read(file);
        return s.substring(0, s.indexOf(text)).getBytes("UTF-8").length;
    }

    private boolean cached(InfoBean info, int c) {
        // A chapter counts as stored when a file named by the hash code of its URL exists inside
        // the book's folder.
        return new File(info.getId() + "/" + (base + "/c" + c).hashCode()).exists();
    }

    private static boolean downloading(ReadActivity reader) {
        // Reads the reader's private isDownload flag through the rig's reflection helper, so waits
        // can tell when a caching run has finished.
        return (boolean) field(reader, "isDownload");
    }

    @Test
    public void job25_opensAtSavedPlacePagesChaptersAndSavesPosition() throws Exception {
        InfoBean info = Books.webBook(base + "/book", base, 3, 3);
        File ch2 = new File(info.getId() + "/" + (base + "/c2").hashCode());
        // Saves chapter index 1, the second chapter, with the byte offset of its paragraph 20, so
        // opening must land there.
        DataManager.getInstance().updateBookInfo(1, offset(ch2, Books.para(2, 20)), info.getId());
        ReadActivity reader = open(info, true);
        Screens.screenshot(reader, "reader-web");
        assertTrue(Books.page(reader).contains(Books.para(2, 20)));
        // tap right side and drag: next pages; the page start is saved
        Books.next(reader);
        Books.drag(reader, true);
        String page = Books.page(reader);
        int[] saved = Books.saved(info.getId());
        assertEquals(1, saved[0]);
        byte[] bytes = java.nio.file.Files.readAllBytes(ch2.toPath());
        // Decoding the chapter file from the saved offset must start with the page's first ten
        // characters.
        assertTrue(new String(bytes, saved[1], bytes.length - saved[1], "UTF-8").startsWith(page.substring(0, 10)));
        Books.prev(reader);
        // Going back one page must change the text, so the page shown after the drag was not the
        // first one.
        assertFalse(Books.page(reader).equals(page));
        // dragging the settings button moves it and opens nothing; a centre tap shows the bars
        View fab = reader.findViewById(R.id.circle_shezhi);
        float x = fab.getX();
        long t = android.os.SystemClock.uptimeMillis();
        // Action codes 0, 2 and 1 are ACTION_DOWN, ACTION_MOVE and ACTION_UP; the finger moves 100
        // pixels left, from x 10 to -90.
        fab.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 10, 10, 0));
        fab.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, 2, -90, 10, 0));
        fab.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, 1, -90, 10, 0));
        Screens.pass(50);
        // The drag must not count as a click, so the top bar stays hidden while the button itself
        // moves left.
        assertEquals(View.GONE, reader.findViewById(R.id.txt_top).getVisibility());
        assertTrue(fab.getX() < x);
        Books.centre(reader);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.txt_top).getVisibility());
        reader.findViewById(R.id.bottom_catalog).performClick();
        ListView list = reader.findViewById(R.id.txt_list);
        // Catalog rows carry bare "第N章" titles, while pages open with the longer heading line from
        // the chapter text.
        assertEquals("第3章", ((ChapterBean) list.getAdapter().getItem(2)).getTitle());
        list.performItemClick(null, 0, 0);
        Books.settle();
        assertTrue(Books.page(reader).startsWith("第1章 标题1"));
        // next / previous chapter buttons
        reader.findViewById(R.id.range_next).performClick();
        Books.settle();
        assertTrue(Books.page(reader).startsWith("第2章 标题2"));
        // the position slider: line 30 of the chapter file
        SeekBar range = reader.findViewById(R.id.range_seekbar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(range).getOnSeekBarChangeListener();
        // Progress 30 is sent as a user change and then the drag ends; the page must then hold
        // chapter 2's paragraph 30.
        l.onProgressChanged(range, 30, true);
        l.onStopTrackingTouch(range);
        Books.settle();
        String at = Books.page(reader);
        assertTrue(at.contains(Books.para(2, 30)));
        destroy(controller);
        // opened again from the shelf: the same page
        ReadActivity again = open(info, true);
        assertEquals(at, Books.page(again));
        destroy(controller);
        // fetched again on opening (other mode), the chapter still opens at the saved place
        ParamsUtils.setDynamicMode(false);
        ch2.delete();
        servePage(2, 40, "");
        assertTrue(Books.page(open(info, true)).contains(Books.para(2, 30)));
        destroy(controller);
    }

    @Test
    public void job26_readerSettingsAreAppliedAndKept() throws Exception {
        InfoBean info = Books.webBook(base + "/book", base, 2, 2);
        ReadActivity reader = open(info, true);
        int before = Books.page(reader).length();
        // One size step up must store 20px, and fewer characters then fit on a page.
        reader.findViewById(R.id.size_plus).performClick();
        Books.settle();
        assertEquals("20px", ParamsUtils.getFontSize());
        assertTrue(Books.page(reader).length() < before);
        // The largest line spacing is stored as 2.0; the third color stores #d5efd2 and marks its
        // own swatch with √.
        reader.findViewById(R.id.space_max).performClick();
        Books.settle();
        assertEquals("2.0", ParamsUtils.getLineHeight());
        reader.findViewById(R.id.color_3).performClick();
        Books.settle();
        assertEquals("#d5efd2", ParamsUtils.getBackgroundColor());
        assertEquals("√", ((TextView) reader.findViewById(R.id.color_3)).getText().toString());
        // Night mode relabels its button 白天 and paints the page area 0xff111111.
        reader.findViewById(R.id.bottom_night).performClick();
        Books.settle();
        assertEquals("白天", ((TextView) reader.findViewById(R.id.night_text)).getText().toString());
        assertEquals(0xff111111, ((ColorDrawable) reader.findViewById(R.id.txt_reader).getBackground()).getColor());
        // brightness by hand
        ((android.widget.CheckBox) reader.findViewById(R.id.light_auto)).setChecked(false);
        SeekBar light = reader.findViewById(R.id.light_seekbar);
        light.setProgress(51);
        shadowOf(light).getOnSeekBarChangeListener().onProgressChanged(light, 51, true);
        assertEquals(0.2f, reader.getWindow().getAttributes().screenBrightness, 0.01f);
        assertEquals(51, ParamsUtils.getScreenLight());
        // settings panel switches
        ((Switch) reader.findViewById(R.id.setting_keepon_val)).setChecked(true);
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ((Switch) reader.findViewById(R.id.setting_dynamic_val)).setChecked(false);
        assertFalse(ParamsUtils.isDynamicMode());
        ((Switch) reader.findViewById(R.id.setting_voicenext_val)).setChecked(true);
        String page = Books.page(reader);
        // With volume paging on, volume-down must turn the page.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertNotEquals(page, Books.page(reader));
        destroy(controller);
        // a new reader uses what was saved; in the app's night mode its button offers 白天
        ParamsUtils.setIsNight(true);
        ReadActivity again = open(info, true);
        assertEquals("白天", ((TextView) again.findViewById(R.id.night_text)).getText().toString());
        // Equal page lengths show the new reader reused the stored font size and line height; the
        // first reader's last page text is still readable after it was destroyed.
        assertEquals(Books.page(reader).length(), Books.page(again).length());
        assertTrue(((Switch) again.findViewById(R.id.setting_keepon_val)).isChecked());
        destroy(controller);
        ParamsUtils.setIsNight(false);
    }

    @Test
    public void job27_cachesChaptersReloadsExportsAndAsksToShelve() throws Exception {
        // Dynamic mode is off, so chapters are fetched as server requests recorded in requests
        // rather than through the hidden page.
        ParamsUtils.setDynamicMode(false);
        // All 60 chapters are served with five paragraphs each. The first three are stored up
        // front, so opening makes no request at all.
        for (int c = 1; c <= 60; c++) servePage(c, 5, "");
        InfoBean info = Books.webBook(base + "/book", base, 60, 3);
        ReadActivity reader = open(info, true);
        assertTrue(requests.isEmpty());
        reader.findViewById(R.id.top_more).performClick();
        // From chapter 1, the first caching choice must reach chapter 11 but stop before 12, ten
        // past the current one. Chapter 1 is never requested because it is stored.
        chooseItem(0);
        assertEquals("开始缓存", ShadowToast.getTextOfLatestToast());
        assertTrue(Books.waitFor(() -> cached(info, 11) && !downloading(reader)));
        assertFalse(cached(info, 12));
        assertFalse(requests.contains("/c1"));
        reader.findViewById(R.id.top_more).performClick();
        chooseItem(1);
        assertEquals("开始缓存", ShadowToast.getTextOfLatestToast());
        // The second choice must reach chapter 51, fifty past the current one, and the third the
        // last chapter, 60; each wait also needs the download flag cleared.
        assertTrue(Books.waitFor(() -> cached(info, 51) && !downloading(reader)));
        reader.findViewById(R.id.top_more).performClick();
        chooseItem(2);
        assertTrue(Books.waitFor(() -> cached(info, 60) && !downloading(reader)));
        assertNull(field(Books.widget(reader), "info"));
        // reload this chapter: the page now comes from the site
        servePage(1, 5, "新版");
        reader.findViewById(R.id.top_more).performClick();
        chooseItem(3);
        Books.settle();
        assertTrue(Books.page(reader).contains("新版" + Books.para(1, 0)));
        // export as TXT
        reader.findViewById(R.id.top_more).performClick();
        chooseItem(4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Books.settle();
        String txt = Books.read(new File(ParamsUtils.getFilePath(), "网书.txt"));
        // The exported text must hold chapter 1's reloaded text before chapter 2 and must reach
        // chapter 60.
        assertTrue(txt.indexOf("新版" + Books.para(1, 4)) < txt.indexOf(Books.para(2, 0)));
        assertTrue(txt.contains(Books.para(60, 4)));
        assertEquals("导出TXT成功！请刷新书架后查看", ShadowToast.getTextOfLatestToast());
        destroy(controller);
        // a book not on the shelf: the float button adds it; otherwise back asks, and 取消 drops its folder
        DataManager.getInstance().updateBookInfo(1, 0, info.getId());
        ReadActivity unsaved = open(info, false);
        View shujia = unsaved.findViewById(R.id.circle_shujia);
        assertEquals(View.VISIBLE, shujia.getVisibility());
        shujia.performClick();
        assertEquals("已加入书架", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shujia.getVisibility());
        assertEquals(1, Books.saved(info.getId())[0]);
        destroy(controller);
        ReadActivity asking = open(info, false);
        // with 音量键翻页 on, the back key asks too
        ParamsUtils.setVoiceNext(true);
        // Even with volume paging on, the back key shows the shelf question instead of being taken
        // for paging.
        asking.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("是否加入书架？", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        asking.findViewById(R.id.top_back).performClick();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否加入书架？", shadowOf(exit).getMessage().toString());
        // Declining finishes the reader and deletes the book's folder, so every stored chapter is
        // gone.
        exit.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Screens.pass(50);
        assertTrue(asking.isFinishing());
        assertFalse(new File(info.getId()).exists());
        destroy(controller);
    }

    @Test
    public void job28_catalogLoadsMoreRefreshesReversesAndSorts() throws Exception {
        InfoBean info = Books.webBook(base + "/book", base, 3, 3);
        // A next catalog page makes the reader load it in the hidden catalog page as soon as it
        // opens.
        info.setNextUrl(base + "/list2");
        DataManager.getInstance().putInfo(info, 0);
        StringBuilder list2 = new StringBuilder("<html><head><title>网书</title></head><body><div id=\"list\"><ul>");
        for (int c = 4; c <= 6; c++) list2.append("<li><a href=\"/c").append(c).append("\">第").append(c).append("章</a></li>");
        String page2 = list2.append("</ul></div></body></html>").toString();
        ReadActivity reader = open(info, true);
        // the reader asks for the next catalog page at once; the page's script sends its source
        assertEquals(base + "/list2", lastLoaded(reader, "menuWebView"));
        ((ReadActivity.CatalogJavaScriptInterface) bridge(reader, "menuWebView")).showSource(page2, base + "/list2");
        Books.settle();
        ListView list = reader.findViewById(R.id.txt_list);
        assertEquals(6, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals(6, new OpenRead(reader).getCatalog(info.getId()).size());
        // refresh from the site's catalog (no next page now)
        StringBuilder all = new StringBuilder("<html><head><title>网书</title></head><body><div id=\"list\"><ul>");
        for (int c = 1; c <= 8; c++) all.append("<li><a href=\"/c").append(c).append("\">第").append(c).append("章</a></li>");
        // The book page now lists 8 chapters; the refresh toast reports 2 new, that is 8 minus the
        // 6 stored.
        pages.put("/book", all.append("</ul></div></body></html>").toString());
        reader.findViewById(R.id.txt_refresh).performClick();
        Books.settle();
        assertEquals("已刷新目录，新增2章", ShadowToast.getTextOfLatestToast());
        assertEquals(8, new OpenRead(reader).getCatalog(info.getId()).size());
        // reverse, then sort by the digits of the urls
        reader.findViewById(R.id.ly_backwards).performClick();
        Books.settle();
        assertEquals("第8章", ((ChapterBean) list.getAdapter().getItem(0)).getTitle());
        assertTrue(DataManager.getInstance().isReversalSet(info.getUri()));
        // Sorting by the URL digits brings 第1章 back to the top and records its own flag.
        reader.findViewById(R.id.ly_disorder).performClick();
        Books.settle();
        assertEquals("第1章", ((ChapterBean) list.getAdapter().getItem(0)).getTitle());
        assertTrue(DataManager.getInstance().isSortSet(info.getUri()));
        destroy(controller);
    }

    @Test
    public void job31_vipShareOfferFailsAndUnlocksNothing() throws Exception {
        // The update JSON is stored under "update" before opening, so the reader finds it in
        // preferences.
        SharedPreferencesUtil.getInstance().putString("update",
                Books.read(new File("stubs/server/update.json")));
        InfoBean info = Books.webBook(base + "/book", base, 2, 2);
        ReadActivity reader = open(info, true);
        // the widget reports page -1 when it shows the ad area (it never does while ads are closed)
        ((com.obvadex.sixbrowser.txtview.OnReadStateChangeListener) field(Books.widget(reader), "listener"))
                .onPageChanged(0, -1, 0);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.container).getVisibility());
        // Tapping the offer must open VipOpenDialog and leave it showing, while the share fails
        // with a toast.
        reader.findViewById(R.id.tv_gg_stype).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.obvadex.sixbrowser.view.VipOpenDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("分享失败了", ShadowToast.getTextOfLatestToast());
        // VIP stays off, and no share time is written under dateShar in the default preferences
        // file, named after the package plus "_preferences".
        assertFalse(MyApplication.isVip);
        assertEquals(0L, org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .getLong("dateShar", 0L));
        destroy(controller);
    }

    @Test
    public void dynamicModeCachesThroughTheHiddenPageOnceThePrefetchFoundAllCached() throws Exception {
        // With 15 chapters and three stored, the first caching choice must load chapter 4, the
        // first one not stored, into the hidden page.
        InfoBean info = Books.webBook(base + "/book", base, 15, 3);
        ReadActivity reader = open(info, true);
        reader.findViewById(R.id.top_more).performClick();
        chooseItem(0);
        assertEquals("开始缓存", ShadowToast.getTextOfLatestToast());
        assertEquals(base + "/c4", lastLoaded(reader, "webView"));
        // the page's script sends the chapter source; it is cached and the next chapter is loaded
        ((ReadActivity.TxtJavaScriptInterface) bridge(reader, "webView")).showSource(servePage(4, 5, ""), base + "/c4");
        assertTrue(Books.waitFor(() -> base.concat("/c5").equals(lastLoaded(reader, "webView"))));
        assertTrue(Books.read(new File(info.getId() + "/" + (base + "/c4").hashCode())).contains(Books.para(4, 4)));
        destroy(controller);
    }

    @Test
    public void chapterLoadFailuresShowTheErrorViewAndRetryOpensTheFailedChapter() throws Exception {
        InfoBean info = Books.webBook(base + "/book", base, 3, 2);
        // Saved chapter index 1 with offset 0, in a book with two of three chapters stored.
        DataManager.getInstance().updateBookInfo(1, 0, info.getId());
        ReadActivity reader = open(info, true);
        // dynamic mode: the last chapter is prefetched through the hidden page too
        assertEquals(base + "/c3", lastLoaded(reader, "webView"));
        // Turns pages for at most 30 steps until the reader widget is gone; chapter 3's source
        // never arrives, so the error view takes its place.
        for (int i = 0; i < 30 && Books.widget(reader) != null; i++) Books.next(reader);
        Screens.pass(50);
        assertTrue(Screens.texts(reader.findViewById(R.id.txt_reader)).startsWith("章节加载失败"));
        assertEquals("加载失败，可能无法识别，请在原网页中查看详情", ShadowToast.getTextOfLatestToast());
        // Retry loads chapter 3 in the hidden page again, and once the bridge delivers it the
        // widget returns at chapter 3's heading.
        reader.findViewById(R.id.tv_refresh).performClick();
        ((ReadActivity.TxtJavaScriptInterface) bridge(reader, "webView")).showSource(servePage(3, 5, ""), base + "/c3");
        assertTrue(Books.waitFor(() -> Books.widget(reader) != null));
        Books.settle();
        assertTrue(Books.page(reader).startsWith("第3章"));
        destroy(controller);
        // other mode: the site fails, then answers the retry
        ParamsUtils.setDynamicMode(false);
        // With nothing stored and chapter 1 not yet served, opening fails with the open toast;
        // once the chapter is served, retry must open it.
        InfoBean other = Books.webBook(base + "/other", base, 2, 0);
        ReadActivity second = open(other, true);
        assertEquals("打开失败，可能无法识别，请在原网页中查看详情", ShadowToast.getTextOfLatestToast());
        servePage(1, 5, "");
        second.findViewById(R.id.tv_refresh).performClick();
        assertTrue(Books.waitFor(() -> Books.widget(second) != null));
        Books.settle();
        assertTrue(Books.page(second).contains(Books.para(1, 0)));
        destroy(controller);
    }
}
