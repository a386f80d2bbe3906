/*
 * Checks two network paths of the browser screens. Opening MainActivity asks the server for an
 * update, stores the reply under "update" and shows a 发现新版本 dialog whose positive button opens the
 * download URL. A page's WebViewClient answers requests to ad hosts with an empty response and
 * lets other requests load.
 */
package com.obvadex.sixbrowser.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.activity.MainActivity;
import com.obvadex.sixbrowser.activity.UrlActivity;
import com.obvadex.sixbrowser.bean.VersionCodeBean;
import com.obvadex.sixbrowser.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 37: the update check as MainActivity makes it; job 38: the ad filter in a page's WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAdTest extends SettingsTestBase {

    @Test
    public void browserStartStoresTheUpdateAndAnnouncesTheNewerVersion() throws Exception {
        MainActivity browser = fromSideMenu(R.id.side_browser);
        // The check sends only the version parameter, so the whole request line is compared.
        assertTrue(request("/Downloader/Update").equals("/Downloader/Update?version=1"));
        until(() -> updateDialog() != null);
        // The stored reply is VersionCodeBean JSON, parsed back with Gson to get the share and
        // download URLs.
        VersionCodeBean stored = new Gson().fromJson(SharedPreferencesUtil.getInstance().getString("update"),
                VersionCodeBean.class);
        assertEquals("http://share.example/app", stored.getData().getAdkey().getShareurl());
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent download = Shadows.shadowOf(browser).getNextStartedActivity();
        // Started intents that are not view intents, such as a permission request, are skipped
        // until a view intent or none is left.
        while (download != null && !Intent.ACTION_VIEW.equals(download.getAction())) {
            download = Shadows.shadowOf(browser).getNextStartedActivity(); // past the permission request
        }
        // The view intent opens the download URL taken from the stored reply.
        assertEquals(Uri.parse(stored.getData().getUrl()), download.getData());
    }

    private static AlertDialog updateDialog() {
        // Returns null until the dialog is shown, which until polls for; String.valueOf keeps a
        // null title from throwing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && "发现新版本".equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void pageRequestsToAdHostsGetAnEmptyResponse() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UrlActivity.class);
        intent.putExtra("KEY", "http://127.0.0.1:9/book/1.html");
        UrlActivity page = track(Robolectric.buildActivity(UrlActivity.class, intent).setup()).get();
        WebView web = page.findViewById(R.id.url_content);
        WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
        // The host is matched regardless of case: the upper-case URL still gets a response, one
        // with no data, so nothing loads.
        WebResourceResponse ad = client.shouldInterceptRequest(web, "https://POS.baidu.com/s?hei=250");
        assertNotNull(ad);
        assertNull(ad.getData());
        assertNotNull(client.shouldInterceptRequest(web, "http://cpro.baidustatic.com/cpro/ui/c.js"));
        // A null result lets the WebView load the page itself.
        assertNull(client.shouldInterceptRequest(web, "http://127.0.0.1:9/book/1.html"));
        // Only the host counts, so an ad host inside the query string does not block the URL.
        assertNull(client.shouldInterceptRequest(web, "https://m.baidu.com/s?word=pos.baidu.com"));
    }
}
