package com.obvadex.sixbrowser.home;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.manager.DataManager;

import android.webkit.WebView;

import com.obvadex.sixbrowser.activity.WebActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** What the user does on the book screens: tap, long-press, read rows; and a fresh DataManager per test. */
final class Book {

    private Book() {
    }

    /** DataManager keeps the database of the test before: open this test's one. */
    static void freshData() throws Exception {
        Field f = DataManager.class.getDeclaredField("dataManager");
        f.setAccessible(true);
        f.set(null, null);
        // ButterKnife ignores taps until the frame after the last one; a test before may have ended first
        Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
    }

    /** A tap, and the next frame (ButterKnife takes one tap a frame). */
    static void tap(View view) {
        if (!view.performClick()) {
            throw new AssertionError("nothing listens to " + view);
        }
        Screens.pass(20);
    }

    /** A cached web book: its info row and its chapters. */
    static void shelve(String id, String uri, String name, int position, String... chapters) {
        com.obvadex.sixbrowser.bean.InfoBean info = new com.obvadex.sixbrowser.bean.InfoBean();
        info.setId(id);
        info.setUri(uri);
        info.setName(name);
        info.setAuthor("某");
        DataManager.getInstance().putInfo(info, position);
        java.util.List<com.obvadex.sixbrowser.bean.ChapterBean> list = new java.util.ArrayList<>();
        for (int i = 0; i < chapters.length; i++) {
            com.obvadex.sixbrowser.bean.ChapterBean c = new com.obvadex.sixbrowser.bean.ChapterBean();
            c.setUrl(info.getUri() + i);
            c.setTitle(chapters[i]);
            c.setPosition(i);
            list.add(c);
        }
        DataManager.getInstance().putCatalog(id, list);
    }

    /** A finger held down on the view for {@code ms}, then lifted (as the touch system delivers it). */
    static void press(View view, long ms) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Screens.pass(ms);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Screens.pass(10);
    }

    static void longPress(View view) {
        press(view, 1000);
    }

    /** The page WebActivity shows now. */
    static WebView page(WebActivity web) {
        try {
            Method m = WebActivity.class.getDeclaredMethod("getCurrentWebView");
            m.setAccessible(true);
            return (WebView) m.invoke(web);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A pull released past the trigger: the layout tells its listener at once (the stand-in's spinner animation
     * never ends under Robolectric, which draws nothing).
     */
    static void pull(View layout) {
        try {
            Field f = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The page MainActivity's browser page shows now. */
    static WebView browserPage(com.obvadex.sixbrowser.activity.MainActivity main) {
        try {
            Method m = com.obvadex.sixbrowser.fragment.BrowserFragment.class.getDeclaredMethod("getCurrentWebView");
            m.setAccessible(true);
            return (WebView) m.invoke(main.browserFragment);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The page has loaded: the client hears of it, its rule script runs (Robolectric takes a javascript: URL for the
     * page's own, so the page's URL is put back as a device keeps it).
     */
    static void finish(WebView page, String url) {
        Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, url);
        Screens.pass(150);
        restore(page, url);
    }

    /** After a javascript: run: the page keeps its URL (Robolectric's WebView would report the script's). */
    static void restore(WebView page, String url) {
        if (!Shadows.shadowOf(page).getLastLoadedUrl().startsWith("javascript:")) {
            throw new AssertionError("no script ran: " + Shadows.shadowOf(page).getLastLoadedUrl());
        }
        page.loadUrl(url);
    }

    /** What the page's script calls: the WebView's local_obj. */
    @SuppressWarnings("unchecked")
    static <T> T bridge(WebView page) {
        return (T) Shadows.shadowOf(page).getJavascriptInterface("local_obj");
    }

    /** Lets background tasks run and their results reach the screen, until {@code done} or 10 s. */
    static void await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Screens.pass(50);
        }
        Screens.pass(50);
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static View popupOrNull() {
        android.widget.PopupWindow w = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return w == null ? null : w.getContentView();
    }

    /** The content of the popup shown last (WebActivity's menu, window list, hint). */
    static View popup() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Row i of a list, laid out. */
    static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
        if (holder == null) {
            throw new AssertionError("no row " + i);
        }
        return holder.itemView;
    }
}
