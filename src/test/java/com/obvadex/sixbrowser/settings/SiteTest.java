/*
 * Exercises the site screen, its per-type site lists, and DataManager's site and rule tables. Site
 * files come over HTTP, either the one the refresh button asks the stub server for or one served
 * by a local HttpServer. Each line becomes a typed row that is also loaded into in-memory sets and
 * the next-page map. Tests add and delete rows on SiteListActivity and check that the list, the
 * table, and lookups such as getNextMap and isSearchSet agree. The last test checks that seeded
 * rows, rules and home tiles fit the forms those lookups expect.
 */
package com.obvadex.sixbrowser.settings;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.activity.SiteActivity;
import com.obvadex.sixbrowser.activity.SiteListActivity;
import com.obvadex.sixbrowser.bean.RecordBean;
import com.obvadex.sixbrowser.bean.SiteBean;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.utils.StaticUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 33: 网站管理 and its site lists; the site table, its keys and the site/rule files it is filled from. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest extends SettingsTestBase {

    @Test
    public void sideMenuSitesImportAddAndDeleteNextPageLabel() throws Exception {
        SiteActivity sites = fromSideMenu(R.id.side_site);
        sites.findViewById(R.id.img_refresh).performClick();
        // The refresh runs in the background, so the test idles the looper until the 更新结束 toast
        // appears.
        until(() -> "更新结束".equals(ShadowToast.getTextOfLatestToast()));
        // Waits up to 10 s for the stub to log the sites.txt request, which arrives through the
        // proxy the base class sets.
        assertTrue(request("/sites.txt").length() > 0);

        sites.findViewById(R.id.site_next).performClick();
        SiteListActivity list = follow(sites);
        Toolbar toolbar = list.findViewById(R.id.sitelist_toolbar);
        assertEquals("翻页标识列表", toolbar.getTitle().toString());
        ListView lv = list.findViewById(R.id.sitelist_list);
        // Screens.texts puts each text of a row on its own line, so a row reads host, newline,
        // label, newline.
        assertEquals("m.booktxt.example\n下一页\n", Screens.texts(lv.getAdapter().getView(0, null, lv)));

        toolbar.getMenu().performIdentifierAction(R.id.sitelist_add, 0);
        // The add dialog asks for host and label separated by an ASCII comma.
        assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("英文逗号"));
        answer("m.book.example,下一章", AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, lv.getAdapter().getCount());
        // The new row is listed first, ahead of the one from the refresh.
        assertEquals("m.book.example\n下一章\n", Screens.texts(lv.getAdapter().getView(0, null, lv)));
        // getNextMap takes a full URL and finds the label by its host.
        assertEquals("下一章", DataManager.getInstance().getNextMap("http://m.book.example/1/2.html"));
        // Adding also reports the row to the server, with type 6 for this list and the host and
        // label as host and other.
        assertTrue(request("/Downloader/Sites").endsWith("&type=6&host=m.book.example&other=下一章"));

        lv.getAdapter().getView(0, null, lv).findViewById(R.id.site_delete).performClick();
        assertEquals(1, lv.getAdapter().getCount());
        // Only the refreshed type 6 row is left, and the deleted host no longer resolves to a
        // label.
        assertEquals(1, DataManager.getInstance().getSiteList(6).size());
        assertNull(DataManager.getInstance().getNextMap("http://m.book.example/1/2.html"));
    }

    /** The add menu's import of a site file: line format, and the keys a row added on the list screen is kept by. */
    @Test
    public void importLineFormatAndListKeys() throws Exception {
        // Serves, on a free local port, a file of type,host[,label] lines, including one with no
        // comma and one with an extra field.
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/my-sites.txt", exchange -> {
            byte[] body = ("6,m.a.example,下一章\n4,m.b.example\n1,x.example,\nbad line\n0,a.example,b,c\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        pages.start();
        SiteActivity sites = fromSideMenu(R.id.side_site);
        try {
            assertTrue(Screens.texts(sites.getWindow().getDecorView()).contains("更新配置"));
            int[] at = new int[2];
            sites.findViewById(R.id.img_back).getLocationInWindow(at);
            // The back image's y in the window must be at least the action bar's height, so the
            // bar does not cover the content.
            assertTrue("the content is below the bar", at[1] >= sites.getSupportActionBar().getHeight());
            Shadows.shadowOf(sites).clickMenuItem(R.id.site_add);
            EditText field = (EditText) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            // The import dialog starts filled with the default site-file URL.
            assertEquals("http://config.example/sites.txt", field.getText().toString());
            answer("http://127.0.0.1:" + pages.getAddress().getPort() + "/my-sites.txt", AlertDialog.BUTTON_POSITIVE);
            until(() -> "更新结束".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Stopped in finally so that a failed assertion still frees the port.
            pages.stop(0);
        }
        DataManager dm = DataManager.getInstance();
        // The type 6 line keeps its label and the type 4 line has only a host; the trailing comma
        // on the type 1 line yields an empty label rather than none.
        SiteBean next = dm.getSiteList(6).get(0);
        assertEquals("m.a.example", next.getUrl());
        assertEquals("下一章", next.getOther());
        assertEquals("m.b.example", dm.getSiteList(4).get(0).getUrl());
        assertEquals("", dm.getSiteList(1).get(0).getOther());
        assertEquals("x.example", dm.getSiteList(1).get(0).getUrl());
        // The type 0 list holds five rows once the file has been read.
        assertEquals(5, dm.getSiteList(0).size());
        assertEquals("下一章", dm.getNextMap("http://m.a.example/1.html"));

        // a row typed on the list screen as a full host is kept under the key the lookups use, and deletes
        sites.findViewById(R.id.site_search).performClick();
        // follow opens the search-site list that the site_search tap asked for.
        SiteListActivity list = follow(sites);
        Toolbar toolbar = list.findViewById(R.id.sitelist_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.sitelist_add, 0);
        // Typed with www, the host is stored and looked up without it.
        answer("www.novel.example", AlertDialog.BUTTON_POSITIVE);
        assertTrue(dm.isSearchSet("novel.example"));
        ListView lv = list.findViewById(R.id.sitelist_list);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.site_delete).performClick();
        // Deletion clears both the search set and the table, which the like query checks for any
        // url ending in the host.
        assertFalse(dm.isSearchSet("novel.example"));
        try (Cursor c = dm.database.rawQuery("select * from site where url like ?", new String[]{"%novel.example"})) {
            assertEquals(0, c.getCount());
        }
    }

    /** The first start's rows are loaded into the sets under the keys the lookups and deleteSite build. */
    @Test
    public void seededSitesAndRulesFitTheirLookups() {
        DataManager dm = DataManager.getInstance();
        // Seeded rows are checked through getHost(url, true), the same key the lookups build from
        // a page URL.
        assertTrue(dm.isSearchSet(StaticUtils.getHost("https://www.qidian.com/search?kw=x", true)));
        assertTrue(dm.isShieldSet(StaticUtils.getHost("http://www.zhihu.com/q/1", true)));
        try (Cursor c = dm.database.rawQuery("select id, type, url from site", null)) {
            assertTrue(c.getCount() > 5);
            while (c.moveToNext()) {
                int type = c.getInt(1);
                String url = c.getString(2);
                // Each row's id is the Java hash of type and url joined as a string; for example,
                // type 1 with url h gives ("1" + "h").hashCode(). The url names a failing row.
                assertEquals(url, (type + url).hashCode(), c.getInt(0));
                // Every stored url is already in key form, so getHost leaves it unchanged; true is
                // passed for types up to 2 and false above.
                assertEquals(url, StaticUtils.getHost(url, type <= 2), url);
            }
        }
        // deleteSite must take the row out of both the search set and the table.
        dm.deleteSite(1, "qidian.com");
        assertFalse(dm.isSearchSet("qidian.com"));
        assertEquals(0, dm.database.rawQuery("select * from site where type=1 and url='qidian.com'", null).getCount());

        try (Cursor c = dm.database.rawQuery("select name, url, visibility, content from rule", null)) {
            assertTrue(c.getCount() >= 2);
            while (c.moveToNext()) {
                // Each rule's url must compile as a regex; Pattern.compile throws otherwise and
                // fails the test.
                Pattern.compile(c.getString(1));
                // Each content must declare result and end with "})()"; the rule name is the
                // failure message.
                assertTrue(c.getString(0), c.getString(3).contains("var result") && c.getString(3).endsWith("})()"));
            }
        }
        for (RecordBean tile : dm.getIndexList()) { // the home page's links (one had an empty host)
            // Any tile URL starting with http must parse to a non-empty host.
            assertFalse(tile.getUrl(), tile.getUrl().startsWith("http") && TextUtils.isEmpty(Uri.parse(tile.getUrl()).getHost()));
        }
        String script = StaticUtils.getScriptWithUrl("https://m.qidian.com/book/123/catalog");
        // The script picked for this catalog URL must contain /chapter/ and pass '<html>'+result
        // to replaceScript on the local_obj bridge.
        assertTrue(script.contains("/chapter/") && script.contains("window.local_obj.replaceScript('<html>'+result"));
    }
}
