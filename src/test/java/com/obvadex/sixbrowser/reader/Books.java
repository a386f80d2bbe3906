package com.obvadex.sixbrowser.reader;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.txtview.OverlappedWidget;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Books as the app stores them, and the touches a reader gets. */
final class Books {

    private Books() {
    }

    /** Paragraph p of chapter c, as the test books hold it. */
    static String para(int c, int p) {
        return "甲" + c + "乙" + p + "：风从北方吹来，城门慢慢打开，街上的人们都走出家门看热闹。";
    }

    static String chapterText(int c, int paragraphs) {
        StringBuilder sb = new StringBuilder("第" + c + "章 标题" + c + "\n");
        for (int p = 0; p < paragraphs; p++) sb.append(para(c, p)).append('\n');
        return sb.toString();
    }

    /** A .txt book in the book folder with chapters 1..n of 40 paragraphs each. */
    static File txtBook(String name, int n) throws Exception {
        File file = new File(ParamsUtils.getFilePath(), name + ".txt");
        file.getParentFile().mkdirs();
        StringBuilder sb = new StringBuilder("作者的话\n");
        for (int c = 1; c <= n; c++) sb.append(chapterText(c, 40));
        write(file, sb.toString());
        return file;
    }

    /**
     * A web book as CatalogActivity and GetDetail leave it: info and catalog rows, and the files of chapters
     * 1..cached in folder getFilePath()/uri.hashCode(). Chapter urls are {base}/c{n}.
     */
    static InfoBean webBook(String uri, String base, int chapters, int cached) throws Exception {
        InfoBean info = new InfoBean();
        String id = ParamsUtils.getFilePath() + "/" + uri.hashCode();
        new File(id).mkdirs();
        info.setId(id);
        info.setUri(uri);
        info.setName("网书");
        info.setAuthor("某人");
        List<ChapterBean> list = new ArrayList<>();
        for (int c = 1; c <= chapters; c++) {
            ChapterBean bean = new ChapterBean();
            bean.setTitle("第" + c + "章");
            bean.setUrl(base + "/c" + c);
            bean.setPosition(c - 1);
            list.add(bean);
            if (c <= cached) write(new File(id + "/" + bean.getUrl().hashCode()), chapterText(c, 40));
        }
        info.setList(list);
        DataManager.getInstance().putInfo(info, 0);
        DataManager.getInstance().putCatalog(id, list);
        return info;
    }

    static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** An activity to open books from, as CatalogActivity or the shelf does. */
    static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static OverlappedWidget widget(Activity reader) {
        FrameLayout fl = reader.findViewById(R.id.txt_reader);
        View child = fl.getChildAt(0);
        return child instanceof OverlappedWidget ? (OverlappedWidget) child : null;
    }

    /** The text the widget draws on its current page. */
    static String page(Activity reader) throws Exception {
        Method m = OverlappedWidget.class.getDeclaredMethod("getPageText");
        m.setAccessible(true);
        return (String) m.invoke(widget(reader));
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screens.pass(50);
    }

    static void next(Activity reader) {
        View w = widget(reader);
        tap(w, w.getWidth() - 5, w.getHeight() / 2f);
    }

    static void prev(Activity reader) {
        View w = widget(reader);
        tap(w, 5, w.getHeight() / 2f);
    }

    static void centre(Activity reader) {
        View w = widget(reader);
        tap(w, w.getWidth() / 2f, w.getHeight() / 2f);
    }

    /** Drags across the page from right to left (next page) or left to right. */
    static void drag(Activity reader, boolean toNext) {
        View w = widget(reader);
        long t = SystemClock.uptimeMillis();
        float a = w.getWidth() * 0.8f, b = w.getWidth() * 0.2f, y = w.getHeight() / 2f;
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, toNext ? a : b, y, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, w.getWidth() / 2f, y, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toNext ? b : a, y, 0));
        Screens.pass(50);
    }

    /** Waits (bounded) for the background tasks and the main looper. */
    static void settle() {
        for (int i = 0; i < 30; i++) {
            Screens.pass(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Waits (at most 30 s) until {@code done} holds, letting the main looper run. */
    static boolean waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Screens.pass(10);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
        return done.getAsBoolean();
    }

    /** The info row: position and address. */
    static int[] saved(String id) {
        android.database.sqlite.SQLiteDatabase db =
                new com.obvadex.sixbrowser.base.DBHelper(org.robolectric.RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (android.database.Cursor c = db.rawQuery("select position, address from info where id=?", new String[]{id})) {
            return c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1)} : null;
        }
    }
}
