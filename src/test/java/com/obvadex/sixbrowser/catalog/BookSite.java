/*
 * Builds a local HTTP site of generated catalog and chapter pages and points the JVM's
 * http.proxyHost and http.proxyPort properties at StubServer's port. It then drives
 * CatalogActivity's off-screen WebViews by hand for Robolectric tests. The constructor starts both
 * servers and clears static app state (the DataManager singleton and the selector fields of
 * GetCatalog and GetDetail). close stops the servers, clears the proxy properties and destroys
 * kept activities, so each test pairs the two. catalog fills pages, which the server handler reads
 * on every request. open and deliver push a page through pageLoaded, which replays the page
 * lifecycle on the WebView's client and hands freshly fetched HTML to its local_obj bridge, while
 * waitFor polls the main looper until the app's asynchronous work shows.
 */
package com.obvadex.sixbrowser.catalog;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.activity.CatalogActivity;
import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.model.GetCatalog;
import com.obvadex.sixbrowser.model.GetDetail;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A novel site served on 127.0.0.1 (catalog and chapter pages), the app's own server through its stand-in, and what
 * the device does for CatalogActivity's off-screen ReadWebView.
 */
final class BookSite {
    final String base;
    /**
     * Maps a request path to its HTML body; concurrent because the server's pool threads read it
     * while the test thread writes it.
     */
    final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Each requested path in arrival order, synchronized because handler threads append to it
     * concurrently.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** A request for this path waits for the latch (a slow chapter). */
    volatile String holdPath;
    /**
     * Count of one: once the test or close releases it, every later request for holdPath goes
     * straight through.
     */
    final CountDownLatch hold = new CountDownLatch(1);
    private final HttpServer server;
    private final HttpServer stub;
    /**
     * Activities handed to keep, torn down in close.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Wall-clock time of the last pageLoaded call for each WebView, used to space page-finished
     * events apart.
     */
    private final Map<WebView, Long> finished = new java.util.HashMap<>();

    BookSite() throws Exception {
        // Port 0 lets the OS choose a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a held request block without stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            // A request for the held path waits up to 10 s for the latch, then answers normally
            // whether or not it was released.
            if (path.equals(holdPath)) {
                try {
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            String page = pages.get(path);
            // Unknown paths still get a small HTML body, sent with status 404.
            byte[] body = (page == null ? "<html><body>404</body></html>" : page).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length is counted in bytes of the UTF-8 encoding, not characters, which matters
            // for the Chinese titles.
            ex.sendResponseHeaders(page == null ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        stub = StubServer.start(0);
        // These properties are JVM-wide and stay set until close clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.getAddress().getPort()));
        resetDataManager();
        // The places GetCatalog and GetDetail learned on other sites.
        for (Class<?> model : new Class<?>[]{GetCatalog.class, GetDetail.class}) {
            // Each model keeps this state in a static field named selector; nulling it keeps one
            // test's learned result from reaching the next.
            Field selector = model.getDeclaredField("selector");
            selector.setAccessible(true);
            selector.set(null, null);
        }
    }

    /** Drops the DataManager singleton (as a new start of the app does); the next use reads the database again. */
    static void resetDataManager() throws Exception {
        Field dm = DataManager.class.getDeclaredField("dataManager");
        dm.setAccessible(true);
        dm.set(null, null);
    }

    void close() {
        // Each kept activity runs pause, stop and destroy in that order.
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
        // Releases any request still waiting on hold so no handler thread sits out its 10 s wait
        // after the test.
        hold.countDown();
        server.stop(0);
        stub.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    <T extends android.app.Activity> T keep(ActivityController<T> controller) {
        // Registers the controller so close tears it down, and returns its activity.
        controllers.add(controller);
        return controller.get();
    }

    /** A catalog page: chapter n links to dir+(1000+n)+".html" and is titled 第n章 风起n, listed in the given order. */
    String catalog(String path, String dir, int[] order, String next) {
        StringBuilder sb = new StringBuilder("<html><head><title>测试书_小站</title></head><body>")
                .append("<div class=\"top\"><a href=\"/\">首页</a> <a href=\"/rank.html\">排行榜单</a></div>");
        // The next-page link is written only when next is non-null.
        if (next != null) {
            sb.append("<div class=\"page\"><a href=\"").append(next).append("\">下一页</a></div>");
        }
        sb.append("<div id=\"list\"><ul>");
        for (int n : order) {
            sb.append("<li><a href=\"").append(dir).append(1000 + n).append(".html\">").append(title(n)).append("</a></li>");
            // Each chapter page is registered with its link; with dir "/book/2/" and order 1..20
            // this adds /book/2/1001.html to /book/2/1020.html.
            pages.put(dir + (1000 + n) + ".html", chapter(n));
        }
        // The catalog page is stored only after all its chapters are.
        pages.put(path, sb.append("</ul></div></body></html>").toString());
        return base + path;
    }

    static String title(int n) {
        return "第" + n + "章 风起" + n;
    }

    static String text(int n) {
        return "甲" + n + "：风从北方吹来，城门慢慢打开。";
    }

    static String chapter(int n) {
        return "<html><head><title>" + title(n) + "_测试书</title></head><body>"
                + "<div class=\"nav\"><a href=\"/a.html\">上一页</a> <a href=\"/b.html\">返回列表</a></div>"
                + "<div id=\"content\"><p>" + text(n) + "</p><p>乙" + n + "：他走进城里，看见满街的灯火。</p>"
                + "<p>丙" + n + "：夜深了，雨还在下，远处有人在唱歌。</p></div></body></html>";
    }

    static int[] range(int from, int to) {
        // Inclusive at both ends: range(21, 30) gives the 10 values 21..30; to equal to from - 1
        // gives an empty array.
        int[] r = new int[to - from + 1];
        for (int i = 0; i < r.length; i++) {
            r[i] = from + i;
        }
        return r;
    }

    /** The intent WebActivity.goToCatalog and BrowserFragment.goToCatalog build for a catalog URL. */
    static Intent preinfo(String url) {
        // Fields are set as the browsing screens set them, including a null name and html and an
        // empty chapter list.
        InfoBean infoBean = new InfoBean();
        infoBean.setUa(ParamsUtils.getUserAgent());
        infoBean.setUri(url);
        infoBean.setName(null);
        infoBean.setAuthor("未知");
        infoBean.setImage("file:///android_asset/resource/book_cover_default.png");
        infoBean.setHtml(null);
        infoBean.setList(new ArrayList<>());
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CatalogActivity.class);
        intent.putExtra("PREINFO", infoBean);
        return intent;
    }

    CatalogActivity open(String url) throws Exception {
        // setup runs create, start and resume, and the first catalog page is then delivered at
        // once.
        CatalogActivity activity = keep(Robolectric.buildActivity(CatalogActivity.class, preinfo(url)).setup());
        deliver(activity);
        return activity;
    }

    /**
     * The device's part once an off-screen ReadWebView of CatalogActivity ("webView" for catalog pages, "readView" for
     * chapters in dynamic mode) has loaded the URL it was given: ReadWebViewClient's page-finished handler injects its
     * script, and the script sends the page source to local_obj.showSource.
     */
    void pageLoaded(CatalogActivity activity, String webViewField) throws Exception {
        // Looks up the WebView by field name, so a renamed field fails with the AssertionError
        // thrown by field.
        WebView webView = (WebView) field(activity, webViewField);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        // ReadWebViewClient handles one page finish a second (by the wall clock).
        Long last = finished.get(webView);
        // If the last finish on this view was 300 ms ago, it sleeps 800 ms, so at least 1.1 s
        // separates two finishes.
        if (last != null && System.currentTimeMillis() - last < 1100) {
            Thread.sleep(1100 - (System.currentTimeMillis() - last));
        }
        finished.put(webView, System.currentTimeMillis());
        WebViewClient client = shadow.getWebViewClient();
        // Fires started, progress 100, then finished, in that order.
        client.onPageStarted(webView, url, null);
        if (shadow.getWebChromeClient() != null) {
            shadow.getWebChromeClient().onProgressChanged(webView, 100);
        }
        client.onPageFinished(webView, url);
        Screens.pass(600);
        // Page-finished must have loaded a javascript: URL that sends the page source to
        // showSource; otherwise the test fails here.
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:")
                && shadow.getLastLoadedUrl().contains("window.local_obj.showSource('<html>'+result+'</html>'"));
        Object bridge = shadow.getJavascriptInterface("local_obj");
        // The bridge receives the page's HTML, fetched again from the server, together with its
        // URL.
        bridge.getClass().getMethod("showSource", String.class, String.class).invoke(bridge, get(url), url);
    }

    /** A catalog page arrives in CatalogActivity and its list is built. */
    void deliver(CatalogActivity activity) throws Exception {
        // Reading loadCatalogNum first makes the wait below end only after one more catalog page
        // has been counted.
        int before = (int) field(activity, "loadCatalogNum");
        pageLoaded(activity, "webView");
        waitFor(() -> (int) field(activity, "loadCatalogNum") > before);
    }

    /** The chapter titles the catalog list shows, top to bottom. */
    static List<String> titles(CatalogActivity activity) {
        ListView list = activity.findViewById(R.id.preload_list);
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        // Footer rows are left out of the count, so only chapter items are cast and listed.
        for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            titles.add(((ChapterBean) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    static List<String> titles(int... numbers) {
        List<String> titles = new ArrayList<>();
        for (int n : numbers) {
            titles.add(title(n));
        }
        return titles;
    }

    /** The cached chapter file GetDetail writes: book folder by catalog URL, file by chapter URL. */
    static File chapterFile(String catalogUrl, String chapterUrl) {
        // Folder and file names are the hashCode of each URL, so the same pair of URLs always maps
        // to the same file.
        return new File(ParamsUtils.getFilePath() + "/" + catalogUrl.hashCode() + "/" + chapterUrl.hashCode());
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String get(String url) throws Exception {
        // Fetches over HTTP on the calling thread and decodes the body as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so callers, lambdas included, need no
            // checked handling.
            throw new AssertionError(e);
        }
    }

    /** Lets background tasks finish and their results reach the main thread, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // Up to 1000 rounds of a 10 ms sleep plus idling the main looper, about 10 s; the
        // condition is checked once more afterwards, so a success in the last round still passes.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
