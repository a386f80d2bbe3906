/*
 * Covers local TXT reading and reading aloud. The open helper asks OpenTxt to open a file from a
 * bare host activity, then builds TxtReadActivity from the intent the host started, so each reader
 * gets the extras the app itself would send. The controller is kept in a field so each test can
 * destroy the reader it opened. The tests page and drag through the reader and compare the saved
 * chapter and byte offset with the file's bytes. They check ChapterFactory's title rules in two
 * encodings and drive the text-to-speech shadow through start, pause, speed, timer, failure and
 * unbinding.
 */
package com.obvadex.sixbrowser.reader;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.activity.TxtReadActivity;
import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.model.OpenTxt;
import com.obvadex.sixbrowser.txtview.ChapterFactory;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 29 (local TXT) and job 30 (read aloud), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TxtReaderTest extends ReaderRig {

    /**
     * Holds the reader opened last; open overwrites it, so a test destroys one reader before
     * opening the next.
     */
    private ActivityController<TxtReadActivity> controller;

    private TxtReadActivity open(File book) {
        Activity host = Books.host();
        // Every reader in this file is opened with true, and job29 expects the add-to-shelf button
        // to be hidden.
        new OpenTxt(host).openBook(book.getPath(), true);
        controller = Robolectric.buildActivity(TxtReadActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // Settling lets chapter parsing and page layout finish before callers read the page text.
        Books.settle();
        return controller.get();
    }

    @Test
    public void job29_openTxtDetectsChaptersPagesAndSavesPosition() throws Exception {
        File book = Books.txtBook("本地书", 3);
        TxtReadActivity reader = open(book);
        Screens.screenshot(reader, "reader-txt");
        ListView list = reader.findViewById(R.id.txt_list);
        // The three-chapter book must be split into exactly three catalog rows, the third being
        // chapter 3's heading line.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("第3章 标题3", ((ChapterBean) list.getAdapter().getItem(2)).getTitle());
        assertTrue(Books.page(reader).startsWith("第1章 标题1\n" + Books.para(1, 0)));
        assertEquals(android.view.View.GONE, reader.findViewById(R.id.circle_shujia).getVisibility());
        reader.findViewById(R.id.circle_shezhi).performClick();
        assertEquals(android.view.View.VISIBLE, reader.findViewById(R.id.txt_top).getVisibility());
        Books.centre(reader);
        // Four page turns and a forward drag move well past the first page before the saved
        // position is read.
        for (int i = 0; i < 4; i++) Books.next(reader);
        Books.drag(reader, true);
        String page = Books.page(reader);
        // The saved pair is the chapter index and then a byte offset into the file; index 0 means
        // the page is still in the first chapter.
        int[] saved = Books.saved(book.getPath());
        assertEquals(0, saved[0]);
        // Thirty bytes cover the first eight characters even if each takes three UTF-8 bytes (24
        // bytes). A character cut at the end of the buffer never reaches the eight compared
        // characters, as long as the saved offset starts on a character boundary.
        byte[] at = new byte[30];
        try (RandomAccessFile f = new RandomAccessFile(book, "r")) {
            f.seek(saved[1]);
            f.readFully(at);
        }
        assertTrue(page.startsWith(new String(at, "UTF-8").substring(0, 8)));
        // the drawer opens chapter 3; the slider moves within it
        list.performItemClick(null, 2, 2);
        Books.settle();
        assertTrue(Books.page(reader).startsWith("第3章 标题3"));
        Books.centre(reader);
        SeekBar range = reader.findViewById(R.id.range_seekbar);
        // Progress 20 is sent as a user change and then the drag ends. Either paragraph 19 or 20
        // is accepted, so the slider may land one paragraph early.
        shadowOf(range).getOnSeekBarChangeListener().onProgressChanged(range, 20, true);
        shadowOf(range).getOnSeekBarChangeListener().onStopTrackingTouch(range);
        Books.settle();
        page = Books.page(reader);
        assertTrue(page.contains(Books.para(3, 19)) || page.contains(Books.para(3, 20)));
        destroy(controller);
        // opened again: the catalog comes from the table and the same page shows
        TxtReadActivity again = open(book);
        // Comparing the whole page text checks that both the chapter and the offset were restored
        // on the second opening.
        assertEquals(page, Books.page(again));
        destroy(controller);
    }

    @Test
    public void pagingAtChapterEndsShowsEachTitleOnceAndStopsAtTheBookEnds() throws Exception {
        TxtReadActivity reader = open(Books.txtBook("翻页", 2));
        // Going back from the very first page only shows a toast.
        Books.prev(reader);
        assertEquals("已经是第一页了", ShadowToast.getTextOfLatestToast());
        String last = null;
        // Turns pages until a page opens with chapter 2's heading, keeping the page before it in
        // last; if the heading never appeared, the loop would not end.
        while (!Books.page(reader).startsWith("第2章")) {
            last = Books.page(reader);
            Books.next(reader);
        }
        // Chapter 1's last page ends with its paragraph 39, and chapter 2's heading must not spill
        // onto it.
        assertTrue(last.endsWith(Books.para(1, 39)));
        assertFalse(last.contains("第2章"));
        Books.prev(reader);
        // Going back from chapter 2's first page must return exactly to that last page of chapter
        // 1.
        assertEquals(last, Books.page(reader));
        // Thirty turns are more than the pages left, so the extra turns hit the end, leaving the
        // last page shown and the last-page toast.
        for (int i = 0; i < 30; i++) Books.next(reader);
        assertTrue(Books.page(reader).endsWith(Books.para(2, 39)));
        assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
        destroy(controller);
    }

    @Test
    public void chapterFactoryFindsTitlesByItsRules() throws Exception {
        File file = new File(ParamsUtils.getFilePath(), "rules.txt");
        file.getParentFile().mkdirs();
        // Only three lines may count as titles. 前言 and the body lines must not, and the long line
        // holds 第 and 章 but is over 25 characters, so it must not count either.
        String text = "前言\nChapter 1 Start\n正文一\n这一行里有第一个字和章字但是它已经远远超过了二十五个字符的长度限制\n"
                + "分卷阅读 二\n正文二\n第三回 夜雨\n正文三\n";
        String[] titles = {"Chapter 1 Start", "分卷阅读 二", "第三回 夜雨"};
        // The same text is written first in UTF-8 and then in GBK, so the byte offsets differ
        // between the two runs, and the factory has to report ranges in whichever encoding the
        // file uses.
        for (String charset : new String[]{"UTF-8", "GBK"}) {
            byte[] bytes = text.getBytes(charset);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                out.write(bytes);
            }
            List<ChapterBean> list = new ChapterFactory(file.getPath()).getChapterList();
            assertEquals(3, list.size());
            for (int i = 0; i < 3; i++) {
                assertEquals(titles[i], list.get(i).getTitle());
                assertEquals(i, list.get(i).getPosition());
                // The url holds "start,end" byte offsets. Decoding that slice with the file's
                // charset must begin at the title and stop before the next one; the last chapter
                // (i == 2) has no next title to check.
                String[] range = list.get(i).getUrl().split(",");
                int start = Integer.parseInt(range[0]), end = Integer.parseInt(range[1]);
                String chapter = new String(bytes, start, end - start, charset);
                assertTrue(chapter.startsWith(titles[i]));
                assertTrue(i == 2 || !chapter.contains(titles[i + 1]));
            }
        }
        // With no line matching a title rule, the whole file becomes a single chapter named 正文.
        Books.write(file, "没有标题的一段文字。\n又一段。\n");
        List<ChapterBean> list = new ChapterFactory(file.getPath()).getChapterList();
        assertEquals(1, list.size());
        assertEquals("正文", list.get(0).getTitle());
        // a title on the file's first line starts chapter 1 at byte 0
        Books.write(file, "第一节 开头\n正文一\n第二节 后来\n正文二\n");
        list = new ChapterFactory(file.getPath()).getChapterList();
        // The first range must begin at byte 0, so no text before the first title is skipped.
        assertTrue(list.get(0).getUrl().startsWith("0,"));
        // a file that cannot be opened has no chapters
        assertEquals(0, new ChapterFactory(file.getPath() + ".gone").getChapterList().size());
    }

    @Test
    public void job30_readAloudSpeaksPagesPausesResumesTimesAndStops() throws Exception {
        TxtReadActivity reader = open(Books.txtBook("朗读", 2));
        // The rig prepares the read-aloud service before the speech button is clicked; the 50 ms
        // pass lets the bind happen so a TextToSpeech instance exists.
        aloudService(reader);
        reader.findViewById(R.id.bottom_speech).performClick();
        Screens.pass(50);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine's init callback is fired by hand with SUCCESS, and speaking starts only after
        // it.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String page1 = Books.page(reader);
        // Once queued utterances run, the heading must be among the spoken texts. The last spoken
        // text must be the page's final line, the part after its last newline.
        deliverStarts();
        // the engine spoke the page: its last paragraph was the last text, and the next page follows
        assertTrue(tts.getSpokenTextList().contains("第1章 标题1"));
        assertEquals(page1.substring(page1.lastIndexOf('\n') + 1), tts.getLastSpokenText());
        // The reader turns to the next page by itself after finishing the first, and the same
        // last-line check holds there.
        String page2 = Books.page(reader);
        assertFalse(page1.equals(page2));
        deliverStarts();
        assertEquals(page2.substring(page2.lastIndexOf('\n') + 1), tts.getLastSpokenText());
        // pause and resume from the speech panel
        Books.centre(reader);
        TextView pause = reader.findViewById(R.id.speech_pause);
        // Pausing stops the engine and relabels the button 继续朗读. Resuming relabels it 暂停朗读 and
        // speaks again, so the spoken list grows.
        pause.performClick();
        deliverStarts();
        assertEquals("继续朗读", pause.getText().toString());
        assertTrue(tts.isStopped());
        int spoken = tts.getSpokenTextList().size();
        pause.performClick();
        deliverStarts();
        assertEquals("暂停朗读", pause.getText().toString());
        assertTrue(tts.getSpokenTextList().size() > spoken);
        // speed: progress 2 = 2.0x
        SeekBar speed = reader.findViewById(R.id.speech_speed);
        speed.setProgress(2);
        // Progress 2 must give a rate of 2.0, kept in ParamsUtils and shown as 2.0倍.
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 2, true);
        deliverStarts();
        assertEquals(2.0f, ParamsUtils.getSpeedRate(), 0.01f);
        assertEquals("2.0倍", ((TextView) reader.findViewById(R.id.speech_speed_val)).getText().toString());
        // timer: 10 minutes, counted down each minute; at 0 the reading stops
        SeekBar timer = reader.findViewById(R.id.speech_timer);
        // a timer dragged back to 0 is off
        shadowOf(timer).getOnSeekBarChangeListener().onProgressChanged(timer, 1, true);
        // Moving the timer to 1 and back to 0 must leave it off: a full minute later the label
        // still reads 关闭.
        shadowOf(timer).getOnSeekBarChangeListener().onProgressChanged(timer, 0, true);
        deliverStarts();
        Screens.pass(60_000);
        assertEquals("关闭", ((TextView) reader.findViewById(R.id.speech_timer_val)).getText().toString());
        timer.setProgress(1);
        // The timer starts at progress 1; one minute later the label shows 9分钟. Nine more minutes
        // bring it to zero, the label returns to 关闭 and aloudStatus drops to 0.
        shadowOf(timer).getOnSeekBarChangeListener().onProgressChanged(timer, 1, true);
        deliverStarts();
        Screens.pass(60_000);
        assertEquals("9分钟", ((TextView) reader.findViewById(R.id.speech_timer_val)).getText().toString());
        Screens.pass(9 * 60_000);
        deliverStarts();
        assertEquals("关闭", ((TextView) reader.findViewById(R.id.speech_timer_val)).getText().toString());
        assertEquals(0, (int) field(reader, "aloudStatus"));
        spoken = tts.getSpokenTextList().size();
        // With reading stopped, turning a page must add nothing to the spoken list.
        Books.next(reader);
        deliverStarts();
        assertEquals(spoken, tts.getSpokenTextList().size());
        // an engine that fails to start is reported
        aloudService(reader);
        reader.findViewById(R.id.bottom_speech).performClick();
        Screens.pass(50);
        // A fresh bind whose engine reports ERROR must produce the failure toast.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("朗读引擎初始化失败", ShadowToast.getTextOfLatestToast());
        // a reader closed while bound lets the service go
        aloudService(reader);
        reader.findViewById(R.id.bottom_speech).performClick();
        // Destroying the reader while bound must leave the application with no bound service
        // connections.
        destroy(controller);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
