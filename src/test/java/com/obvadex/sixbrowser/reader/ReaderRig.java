/*
 * Base for the reader tests. Before each test it starts a local novel site and StubServer, and
 * resets the DataManager singleton by reflection. The site answers each path from pages and
 * records it in requests. StubServer becomes the JVM's HTTP proxy. Helpers read activities'
 * private fields to reach their web views, pick list-dialog items, and wire ReadAloudService. Call
 * aloudService before the reader binds; deliverStarts then hands the service what the reader
 * started.
 */
package com.obvadex.sixbrowser.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.service.ReadAloudService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** A novel site on 127.0.0.1, the app's server stand-in, and the device's part for the readers. */
public abstract class ReaderRig {
    /**
     * Concurrent map and synchronized list, because the server's handler thread uses them while
     * the test thread writes and reads.
     */
    protected final Map<String, String> pages = new ConcurrentHashMap<>();
    protected final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Known only after start, since port 0 lets the system pick a free port.
     */
    protected String base;
    private HttpServer site;
    private HttpServer stub;
    private ServiceController<ReadAloudService> aloud;

    @Before
    public void startServers() throws Exception {
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", ex -> {
            requests.add(ex.getRequestURI().getPath());
            String page = pages.get(ex.getRequestURI().getPath());
            byte[] body = (page == null ? "<html></html>" : page).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // An unknown path answers 404 with an empty page, so tests can tell served chapters
            // from missing ones.
            ex.sendResponseHeaders(page == null ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        site.start();
        base = "http://127.0.0.1:" + site.getAddress().getPort();
        stub = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.getAddress().getPort()));
        Field dm = DataManager.class.getDeclaredField("dataManager");
        dm.setAccessible(true);
        // Clears the static dataManager field so the previous test's instance is not carried over.
        dm.set(null, null);
    }

    @After
    public void stopServers() {
        // Set only when a test called aloudService.
        if (aloud != null) aloud.destroy();
        site.stop(0);
        stub.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A chapter page of the site: title and paragraphs para(c, 0..n-1). */
    protected String servePage(int c, int n, String extra) {
        StringBuilder sb = new StringBuilder("<html><head><title>第" + c + "章</title></head><body><div id=\"content\">");
        for (int p = 0; p < n; p++) sb.append("<p>").append(extra).append(Books.para(c, p)).append("</p>");
        String html = sb.append("</div></body></html>").toString();
        // Keyed "/c" + c to match chapter urls {base}/c{n}; servePage(3, 2, "") stores para(3, 0)
        // and para(3, 1) under "/c3".
        pages.put("/c" + c, html);
        return html;
    }

    protected static void destroy(org.robolectric.android.controller.ActivityController<?> c) {
        c.pause().stop().destroy();
    }

    protected static Object field(Object target, String name) {
        // Walks up the superclasses so inherited private fields are found; AssertionError names
        // the field when none has it.
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        throw new AssertionError(name);
    }

    /** What the page script would send for the page last loaded in the reader's web view {@code name}. */
    protected static String lastLoaded(Activity a, String name) {
        return shadowOf((WebView) field(a, name)).getLastLoadedUrl();
    }

    protected static Object bridge(Activity a, String name) {
        // The interface the reader registered under "local_obj" on that web view.
        return shadowOf((WebView) field(a, name)).getJavascriptInterface("local_obj");
    }

    /** Taps item {@code which} of the list dialog shown last. */
    protected static void chooseItem(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Handles both the framework and the support AlertDialog.
        ListView list = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : ((android.support.v7.app.AlertDialog) d).getListView();
        list.performItemClick(list.getChildAt(which), which, which);
        Screens.pass(50);
    }

    /** The device's speech service: built here, bound when the reader binds, its start intents handed on. */
    protected ReadAloudService aloudService(Activity reader) {
        // Kept in aloud so stopServers can destroy it.
        aloud = Robolectric.buildService(ReadAloudService.class).create();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindService(new ComponentName(reader, ReadAloudService.class),
                aloud.get().onBind(null));
        return aloud.get();
    }

    /** Hands the service what the reader started; the engine then speaks it (the shadow finishes at once). */
    protected void deliverStarts() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        while ((next = app.getNextStartedService()) != null) aloud.get().onStartCommand(next, 0, 1);
        Screens.pass(50);
    }
}
