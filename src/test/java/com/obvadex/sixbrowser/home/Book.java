package com.obvadex.sixbrowser.home;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.activity.MainActivity;
import com.obvadex.sixbrowser.activity.WebActivity;
import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.fragment.BrowserFragment;
import com.obvadex.sixbrowser.manager.DataManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the user and the device do on the book screens, for the tests of this package. */
final class Book {

    private Book() {
    }

    /** A fresh DataManager on this test's database; ButterKnife taking taps again (a test before may end mid-frame). */
    static void freshData() {
        ReflectionHelpers.setStaticField(DataManager.class, "dataManager", null);
        ReflectionHelpers.setStaticField(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
    }

    /** A tap, and the next frame (ButterKnife takes one tap a frame). */
    static void tap(View view) {
        if (!view.performClick()) {
            throw new AssertionError("nothing listens to " + view);
        }
        Screens.pass(20);
    }

    /** A finger held on the view for a second, then lifted. */
    static void longPress(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Screens.pass(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Screens.pass(10);
    }

    /** A pull released past the trigger (the stand-in's spinner animation never ends where nothing is drawn). */
    static void pull(View layout) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    /** A cached web book: its info row and its chapters. */
    static void shelve(String id, String uri, String name, int position, String... chapters) {
        InfoBean info = new InfoBean();
        info.setId(id);
        info.setUri(uri);
        info.setName(name);
        info.setAuthor("某");
        DataManager.getInstance().putInfo(info, position);
        List<ChapterBean> list = new ArrayList<>();
        for (int i = 0; i < chapters.length; i++) {
            ChapterBean c = new ChapterBean();
            c.setUrl(uri + i);
            c.setTitle(chapters[i]);
            c.setPosition(i);
            list.add(c);
        }
        DataManager.getInstance().putCatalog(id, list);
    }

    /** The page WebActivity shows now. */
    static WebView page(WebActivity web) {
        return ReflectionHelpers.callInstanceMethod(web, "getCurrentWebView");
    }

    /** The page MainActivity's browser page shows now. */
    static WebView browserPage(MainActivity main) {
        return ReflectionHelpers.callInstanceMethod(BrowserFragment.class, main.browserFragment, "getCurrentWebView");
    }

    /** The page has loaded: the client hears of it and its rule script runs. */
    static void finish(WebView page, String url) {
        Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, url);
        Screens.pass(150);
        restore(page, url);
    }

    /** After a javascript: run the page keeps its URL on a device (Robolectric's WebView reports the script). */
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
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Screens.pass(50);
        }
        Screens.pass(50);
    }

    static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /** The content of the popup shown last (WebActivity's menu, window list, hint, long-press menus), or null. */
    static View popup() {
        PopupWindow w = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return w == null ? null : w.getContentView();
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
