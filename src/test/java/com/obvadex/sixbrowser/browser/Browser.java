package com.obvadex.sixbrowser.browser;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.activity.BookMainActivity;
import com.obvadex.sixbrowser.activity.MainActivity;
import com.obvadex.sixbrowser.manager.DataManager;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import stubserver.StubServer;

/**
 * The browser screen as a test reaches it: MainActivity started from BookMainActivity's side menu, the app's server
 * stand-in behind the JVM proxy setting, and the test's own pages on 127.0.0.1 (search engines included, reached
 * through a proxy selector that sends every host but the app's own to the test's server).
 */
final class Browser {
    final ActivityController<BookMainActivity> book;
    final ActivityController<MainActivity> controller;
    final MainActivity main;
    private final HttpServer stub;
    private final HttpServer pages;
    private final ProxySelector oldSelector = ProxySelector.getDefault();

    /** {@code site} answers a request by its absolute URI (null: 404). */
    Browser(Function<URI, String> site) {
        // the app's data layer is a singleton: open it on this test's database
        DataManager.getInstance().onDestroy();
        try {
            stub = StubServer.start(0);
            pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.getAddress().getPort()));
        pages.createContext("/", exchange -> {
            String body = site.apply(exchange.getRequestURI().isAbsolute() ? exchange.getRequestURI()
                    : URI.create("http://127.0.0.1:" + port() + exchange.getRequestURI()));
            byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        pages.start();
        final Proxy toPages = new Proxy(Proxy.Type.HTTP, pages.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.getHost() != null && (uri.getHost().endsWith(".example") || uri.getHost().equals("127.0.0.1"))) {
                    return oldSelector.select(uri);
                }
                return Collections.singletonList(toPages);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        book = Robolectric.buildActivity(BookMainActivity.class).setup();
        book.get().findViewById(R.id.side_browser).performClick();
        controller = Robolectric.buildActivity(MainActivity.class,
                Shadows.shadowOf(book.get()).getNextStartedActivity()).setup();
        main = controller.get();
        // the permission request is looked at through getLastRequestedPermission
        while (Shadows.shadowOf(main).getNextStartedActivity() != null
                || Shadows.shadowOf(main).getNextStartedActivityForResult() != null) {
            continue;
        }
    }

    int port() {
        return pages.getAddress().getPort();
    }

    void close() {
        controller.pause().stop().destroy();
        book.pause().stop().destroy();
        ProxySelector.setDefault(oldSelector);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        pages.stop(0);
        DeviceWebView.TITLES.clear();
        stub.stop(0);
    }

    /** The WebView the browser shows now. */
    WebView current() {
        return (WebView) call(main.browserFragment, "getCurrentWebView");
    }

    /** The view of the browser's popup (tab list and menu), after the bottom bar's 窗口 or 菜单 opened it. */
    android.view.View popup(int id) {
        return ((android.widget.PopupWindow) field(main.browserFragment, "popup_toast")).getContentView().findViewById(id);
    }

    /** Taps the tab list row {@code row}'s view {@code id} (title selects, close icon closes). */
    void tapTab(int row, int id) {
        main.findViewById(R.id.browser_window).performClick();
        android.widget.ListView list = (android.widget.ListView) popup(R.id.tab_list);
        list.getAdapter().getView(row, null, list).findViewById(id).performClick();
        Screens.pass(100);
    }

    /** What index.js sends to local_obj.completeIndex: the home page's tile list, {@code change} applied. */
    static String tiles(WebView home, java.util.function.Consumer<org.jsoup.nodes.Element> change) {
        org.jsoup.nodes.Element list = org.jsoup.Jsoup.parse(device(home).getLastLoadDataWithBaseURL().data)
                .select("ul").first();
        change.accept(list);
        return "<ul>" + list.html() + "</ul>";
    }

    static DeviceWebView device(WebView view) {
        return Shadow.extract(view);
    }

    /** What the page's script would reach as {@code local_obj}. */
    static <T> T bridge(WebView view) {
        @SuppressWarnings("unchecked")
        T t = (T) Shadows.shadowOf(view).getJavascriptInterface("local_obj");
        return t;
    }

    /** Opens the box with the search icon, types {@code text} and presses Enter as the soft keyboard does. */
    void enter(String text) {
        EditText box = main.findViewById(R.id.main_input);
        if (box.getVisibility() != android.view.View.VISIBLE) {
            main.findViewById(R.id.main_search).performClick();
        }
        box.setText(text);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Screens.pass(100);
    }

    /** Lets the main looper and background tasks run until {@code done} holds (at most 20 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Screens.pass(50);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Lets the AsyncTasks started so far (run one after another) finish and their results reach the screen. */
    static void settle() throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(20, java.util.concurrent.TimeUnit.SECONDS);
        Screens.pass(100);
    }

    static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name) {
        try {
            Method m = target.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
