/*
 * Drives the app from its launcher entry through three screens: the first screen, then its side
 * menu and shelf tab, then the browser that the side menu opens. For each one it prints the
 * activity class and visible texts and saves screenshots. Each step goes through Screens: follow
 * starts whatever activity the previous one asked for, pass advances the main looper so posted and
 * delayed work runs, and screenshot draws the decor view. The proxy properties are set first, so
 * the app's HTTP traffic reaches the local StubServer.
 */
package com.obvadex.sixbrowser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.flyco.tablayout.CommonTabLayout;
import com.obvadex.sixbrowser.activity.BookMainActivity;
import com.obvadex.sixbrowser.webview.DragLayoutView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import stubserver.StubServer;

/**
 * The start command (README): starts the app as the Android launcher does, lets 2 seconds pass, prints the resumed
 * activity and the texts on its screen, and writes screenshots under target/screenshots/. The app's server is the
 * stand-in in stubs/server/, reached through the JVM proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and the bound port is read back so the proxy
        // setting points at it.
        int port = StubServer.start(0).getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));

        // Resolving the MAIN/LAUNCHER intent finds the entry activity the manifest declares,
        // instead of naming a class; found.get(0) throws if none is declared.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        Class<?> cls = Class.forName(found.get(0).activityInfo.name);
        main.setClassName(found.get(0).activityInfo.packageName, cls.getName());
        @SuppressWarnings("unchecked")
        Activity splash = Robolectric.buildActivity((Class<Activity>) cls, main).setup().get();
        System.out.println("launcher activity: " + cls.getName());
        // Two seconds of looper time lets delayed work posted by the first activity, such as a
        // timed screen change, run before follow looks for the started intent.
        Screens.pass(2000);

        Activity shown = Screens.follow(splash);
        System.out.println("resumed activity: " + shown.getClass().getName());
        System.out.println("screen texts:\n" + Screens.texts(shown.getWindow().getDecorView()));
        System.out.println("screenshot: " + Screens.screenshot(shown, "start").getAbsolutePath());

        ((BookMainActivity) shown).toOpenMenu();
        Screens.pass(500);
        System.out.println("side menu screenshot: " + Screens.screenshot(shown, "side-menu").getAbsolutePath());

        ((DragLayoutView) shown.findViewById(R.id.book_main_drag)).close();
        ((CommonTabLayout) shown.findViewById(R.id.book_main_tab)).getTabAt(1).select();
        Screens.pass(500);
        System.out.println("书架 screenshot: " + Screens.screenshot(shown, "shelf").getAbsolutePath());

        shown.findViewById(R.id.side_browser).performClick();
        Activity browser = Screens.follow(shown);
        Screens.pass(500);
        System.out.println("浏览器: " + browser.getClass().getName() + "\n" + Screens.texts(browser.getWindow().getDecorView()));
        System.out.println("浏览器 screenshot: " + Screens.screenshot(browser, "browser").getAbsolutePath());
    }
}
