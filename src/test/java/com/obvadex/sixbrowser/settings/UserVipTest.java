/*
 * Opens the user and membership screens from the side menu and checks what they show and send.
 * Counters in ParamsUtils and the package's first install time feed the user screen. The VIP
 * screen shows the device id ParamsUtils read and copies it. It sends verify, invite and
 * temporary-membership requests to the stub server, and the test expects the refusals to leave
 * membership off and the deadline at zero. The base class resets the device id after each test, so
 * the last test sees none.
 */
package com.obvadex.sixbrowser.settings;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.activity.UserActivity;
import com.obvadex.sixbrowser.activity.VipActivity;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 34: 个人中心; job 36: 会员服务 against the stand-in, which refuses. */
@RunWith(RobolectricTestRunner.class)
public class UserVipTest extends SettingsTestBase {

    @Test
    public void userScreenShowsMembershipInstallDateCountsAndVersion() throws Exception {
        // Two book downloads and one read are counted before the screen opens, so the labels below
        // read 2 and 1.
        ParamsUtils.addBookNum();
        ParamsUtils.addBookNum();
        ParamsUtils.addReadTimes();
        UserActivity user = fromSideMenu(R.id.side_user);
        long installed = user.getPackageManager().getPackageInfo(user.getPackageName(), 0).firstInstallTime;
        assertEquals("个人中心", text(user.findViewById(R.id.tv_tit)));
        assertEquals("会员内测版", text(user.findViewById(R.id.user_type_val)));
        // The install date is firstInstallTime formatted as yyyy-MM-dd in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(installed)),
                text(user.findViewById(R.id.user_install_val)));
        assertEquals("2", text(user.findViewById(R.id.user_download_val)));
        assertEquals("1", text(user.findViewById(R.id.user_read_val)));
        assertEquals("1.0", text(user.findViewById(R.id.user_version_val)));
    }

    @Test
    public void vipStatusCopyRefreshInviteAndPayAreRefused() throws Exception {
        // The shadow phone service returns this id, and getDeviceInfo copies it into ParamsUtils
        // before the VIP screen reads it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setDeviceId("860123456789012");
        ParamsUtils.getDeviceInfo(RuntimeEnvironment.getApplication()); // as MainActivity does on the grant
        VipActivity vip = fromSideMenu(R.id.side_vip);
        WebView page = vip.findViewById(R.id.vip_url);
        assertEquals("http://vip-server.example:8080/Downloader/Vip", Shadows.shadowOf(page).getLastLoadedUrl());
        assertEquals("当前版本：会员版（无广告）", text(vip.findViewById(R.id.vip_status)));
        assertEquals("本机设备号：860123456789012", text(vip.findViewById(R.id.vip_imei)));

        vip.findViewById(R.id.vip_copy).performClick();
        ClipboardManager clipboard = vip.getSystemService(ClipboardManager.class);
        // Copy puts the bare id on the clipboard, without the label's prefix.
        assertEquals("860123456789012", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        vip.findViewById(R.id.vip_refresh).performClick();
        // Verify must send the id and version first; later parameters are not checked.
        assertTrue(request("/Downloader/Verify").startsWith("/Downloader/Verify?imei=860123456789012&version=1&"));
        until(() -> "已刷新会员状态".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, points are needed again and SP_CLOSE_AD is stored false; the default
        // true in getBoolean makes the check fail if the key was never written.
        assertTrue(ParamsUtils.isNeedPoint());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("SP_CLOSE_AD", true));

        ((Toolbar) vip.findViewById(R.id.vip_toolbar)).getMenu().performIdentifierAction(R.id.vip_code, 0);
        answer("123456", AlertDialog.BUTTON_POSITIVE);
        // The request carries the code and a verify value of ("hash" + code).hashCode(), here
        // "hash123456".hashCode().
        assertTrue(request("/Downloader/Invite").endsWith("&code=123456&verify=" + ("hash123456").hashCode()));
        until(() -> "验证失败，请不要使用自身邀请码".equals(ShadowToast.getTextOfLatestToast()));
        // A refused invite adds no membership time.
        assertEquals(0, ParamsUtils.getDeadLine());

        // the page's pay button calls the bridge
        ((VipActivity.AdJavaScriptInterface) Shadows.shadowOf(page).getJavascriptInterface("local_obj")).donate();
        // donate is expected to start an alipayqr intent for the package below, ask the server for
        // temporary membership, and copy the id, as the toast reports.
        Intent pay = Shadows.shadowOf(vip).getNextStartedActivity();
        assertEquals("alipayqr", pay.getScheme());
        assertEquals("com.eg.android.AlipayGphone", pay.getPackage());
        assertEquals("/Downloader/TempVip?imei=860123456789012", request("/Downloader/TempVip"));
        assertEquals("已复制设备号，支付时请将设备号粘贴在付款备注中", ShadowToast.getTextOfLatestToast());
    }

    /** Without a device id (none on the device, or READ_PHONE_STATE not granted) there is nothing to copy. */
    @Test
    public void vipWithoutDeviceIdCopiesNothing() {
        VipActivity vip = fromSideMenu(R.id.side_vip);
        // With no id the label shows the fallback text, and copy shows a toast about the
        // permission instead of filling the clipboard.
        assertEquals("本机设备号：无法获取设备号", text(vip.findViewById(R.id.vip_imei)));
        vip.findViewById(R.id.vip_copy).performClick();
        assertEquals("无法获取设备号，请检查是否已开启相关权限", ShadowToast.getTextOfLatestToast());
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
