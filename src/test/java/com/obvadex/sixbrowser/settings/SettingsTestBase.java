package com.obvadex.sixbrowser.settings;

import android.app.Activity;
import android.content.Intent;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.activity.BookMainActivity;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Runs each test with the server stand-in as the JVM's HTTP proxy, starts screens as BookMainActivity's side menu
 * does, and afterwards destroys what it built, drops DataManager's instance (it holds this test's database) and
 * the device id ParamsUtils read.
 */
public abstract class SettingsTestBase {
    protected HttpServer stub;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startStandIn() throws Exception {
        stub = StubServer.start(0);
        StubServer.requests.clear();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.getAddress().getPort()));
    }

    @After
    public void stopStandIn() throws Exception {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        stub.stop(0);
        Field field = DataManager.class.getDeclaredField("dataManager");
        field.setAccessible(true);
        field.set(null, null);
        Field imei = ParamsUtils.class.getDeclaredField("imei");
        imei.setAccessible(true);
        imei.set(null, "");
    }

    /** BookMainActivity, resumed. */
    protected BookMainActivity home() {
        return track(Robolectric.buildActivity(BookMainActivity.class).setup()).get();
    }

    /** Taps side-menu entry {@code id} on a new BookMainActivity and returns the screen it starts. */
    protected <T extends Activity> T fromSideMenu(int id) {
        BookMainActivity home = home();
        home.findViewById(id).performClick();
        return follow(home);
    }

    /** Starts the activity {@code from} asked for last and returns it resumed (destroyed after the test). */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started from " + from.getClass().getSimpleName());
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return track(Robolectric.buildActivity(cls, intent).setup()).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        controllers.add(controller);
        return controller;
    }

    /** Types {@code text} into the latest dialog's field (if given) and presses its button {@code which}. */
    protected static void answer(String text, int which) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((android.widget.EditText) Shadows.shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper and background work run until {@code done} holds (at most 10 s). */
    protected static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The first request the stand-in got whose path is {@code path}, waiting for it (at most 10 s). */
    protected static String request(final String path) throws Exception {
        until(() -> find(path) != null);
        return find(path);
    }

    private static String find(String path) {
        for (String r : StubServer.requests) {
            if (r.startsWith(path + "?")) {
                return r;
            }
        }
        return null;
    }

}
