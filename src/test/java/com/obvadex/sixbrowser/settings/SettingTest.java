/*
 * Drives the settings screen under Robolectric and checks that its choices reach ParamsUtils
 * storage and DataManager's database. The first test changes every switch and row, then re-runs
 * ParamsUtils.init as a restart would. It then opens a fresh screen and reads the same values
 * back. The second test fills records, then runs the backup, clear and restore dialogs and the
 * secret-password popup against them. Dialogs are answered through pick, answer and field, and the
 * database is checked with raw SQL through count.
 */
package com.obvadex.sixbrowser.settings;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.activity.BookMainActivity;
import com.obvadex.sixbrowser.activity.SettingActivity;
import com.obvadex.sixbrowser.activity.SplashActivity;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 32: 参数设置 — each row and switch is stored and read back; clear data; backup and restore; secret password. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends SettingsTestBase {
    /**
     * Each id is clicked once in the first test, which then expects every switch checked except
     * setting_autonext_val, so that click turns autonext off and the others on.
     */
    private static final int[] SWITCHES = {R.id.setting_jumpsplash_val, R.id.setting_nopic_val,
            R.id.setting_revisetitle_val, R.id.setting_refreshcatalog_val, R.id.setting_autonext_val,
            R.id.setting_hidenav_val};

    @Test
    public void rowsAndSwitchesAreStoredAndReadBackAfterRestart() {
        SettingActivity screen = fromSideMenu(R.id.side_setting);
        for (int id : SWITCHES) {
            // One click toggles each switch from its starting state.
            screen.findViewById(id).performClick();
        }
        screen.findViewById(R.id.setting_threadnum).performClick();
        // The typed 9 is not what is kept: the label and getThreadNum both read 5 afterwards.
        answer("9", AlertDialog.BUTTON_POSITIVE);
        screen.findViewById(R.id.setting_firstpage).performClick();
        // Item 2 comes back as getFirstPage() == 2, with the label 本地界面 and remember-page off.
        pick(2);
        screen.findViewById(R.id.preference_search).performClick();
        // Item 1 is stored as search engine 1 and read back by getSearchEngine.
        pick(1);
        screen.findViewById(R.id.setting_nextpage).performClick();
        answer("下一章", AlertDialog.BUTTON_POSITIVE);
        screen.findViewById(R.id.setting_sign).performClick();
        answer("本书由69书吧缓存", AlertDialog.BUTTON_POSITIVE);
        // Reopening the sign dialog shows the saved text in its field; it is dismissed with the
        // negative button and nothing typed, so the saved sign stands.
        screen.findViewById(R.id.setting_sign).performClick();
        assertEquals("本书由69书吧缓存", field().getText().toString());
        answer(null, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("5个", label(screen, R.id.setting_threadnum_val));

        // a restart reads them back from storage, for the code that uses them
        ParamsUtils.init(RuntimeEnvironment.getApplication());
        // These five are the switches turned on; autonext is checked on its own because it ends
        // off.
        assertTrue(ParamsUtils.isJumpSplash() && ParamsUtils.isAutoNopic() && ParamsUtils.isReviseTitle()
                && ParamsUtils.isRefreshCatalog() && ParamsUtils.isHideNav());
        assertFalse(ParamsUtils.isAutoNext());
        assertEquals(5, ParamsUtils.getThreadNum());
        assertEquals(2, ParamsUtils.getFirstPage());
        assertFalse(ParamsUtils.isRemember_page());
        assertEquals(1, ParamsUtils.getSearchEngine());
        // A URL whose host has no site entry falls back to the global next-page label set above.
        assertEquals("下一章", ParamsUtils.getNextPage("http://no-site-entry.example/1.html"));
        assertEquals("本书由69书吧缓存", ParamsUtils.getSign());
        // With jump-splash on, the splash screen starts BookMainActivity at once; track makes the
        // base class destroy the splash after the test.
        SplashActivity splash = track(Robolectric.buildActivity(SplashActivity.class).setup()).get();
        assertEquals(BookMainActivity.class.getName(),
                Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // A new SettingActivity fills its labels and switches from storage, not from the first
        // screen's views.
        SettingActivity again = fromSideMenu(R.id.side_setting);
        assertEquals("5个", label(again, R.id.setting_threadnum_val));
        assertEquals("本地界面", label(again, R.id.setting_firstpage_val));
        assertEquals("百度搜索", label(again, R.id.preference_search_val));
        assertEquals("下一章", label(again, R.id.setting_nextpage_val));
        for (int id : SWITCHES) {
            assertEquals(id != R.id.setting_autonext_val, ((Switch) again.findViewById(id)).isChecked());
        }
        again.findViewById(R.id.setting_firstpage).performClick();
        // Item 3 differs from item 2: it turns remember-page on and shows 上次退出界面.
        pick(3);
        assertTrue(ParamsUtils.isRemember_page());
        assertEquals("上次退出界面", label(again, R.id.setting_firstpage_val));
    }

    @Test
    public void clearBackupRestoreAndSecretPassword() throws Exception {
        DataManager dm = DataManager.getInstance();
        // The title holds an ASCII comma, which the restore at the end brings back as a full-width
        // comma.
        dm.saveHistory("http://book.example/1.html", "第一章, 开始");
        // Without the pause both records could get the same key.
        Thread.sleep(5); // records are keyed by the time they were made
        dm.addMark("http://book.example/", "书签");
        dm.searchHistory("斗破");
        SettingActivity screen = fromSideMenu(R.id.side_setting);

        screen.findViewById(R.id.setting_backup).performClick();
        // Item 0 of the backup dialog writes the CSV under getFilePath()/backup; item 1 reads it
        // back further down.
        pick(0);
        assertEquals("备份数据结束", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(ParamsUtils.getFilePath() + "/backup/record.csv").length() > 0);
        screen.findViewById(R.id.setting_clear).performClick();
        // Clear items 1 and 0 run in turn; the counts below expect the type 1 record and the 斗破
        // search entry gone, while the type 0 mark and four history rows remain.
        pick(1);
        screen.findViewById(R.id.setting_clear).performClick();
        pick(0);
        assertEquals("已清除数据", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("select * from record where type=1"));
        assertEquals(1, count("select * from record where type=0"));
        assertEquals(0, count("select * from history where text='斗破'"));
        assertEquals(4, count("select * from history"));
        File cached = new File(screen.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        CookieManager.getInstance().setCookie("http://book.example/", "uid=1");
        screen.findViewById(R.id.setting_clear).performClick();
        // Items 2 and 3 are expected to remove the cache file and the cookie made just above.
        pick(2);
        screen.findViewById(R.id.setting_clear).performClick();
        pick(3);
        assertFalse(cached.exists());
        assertNull(CookieManager.getInstance().getCookie("http://book.example/"));

        screen.findViewById(R.id.setting_backup).performClick();
        // Restore brings back the type 1 record from the CSV but still leaves one type 0 row, so
        // the mark is not doubled.
        pick(1);
        assertEquals("恢复数据结束", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("select * from record where type=1 and title='第一章， 开始'"));
        assertEquals(1, count("select * from record where type=0"));

        // The first change passes an empty old password and succeeds; the next three check a wrong
        // old password, a repeat that differs, and a valid change.
        assertEquals("密码修改成功", password(screen, "", "123456", "123456"));
        assertEquals("原密码输入错误", password(screen, "000000", "654321", "654321"));
        assertEquals("密码长度不符或两次输入不一致", password(screen, "123456", "654321", "654320"));
        assertEquals("密码修改成功", password(screen, "123456", "654321", "654321"));
        ParamsUtils.init(RuntimeEnvironment.getApplication());
        // init rereads storage, so the new password must have been persisted, not only held in
        // memory.
        assertEquals("654321", ParamsUtils.getSecretPwd());
    }

    /**
     * Opens the password popup, fills the old, new and repeat fields, taps finish and returns the
     * latest toast, which carries the outcome.
     */
    private static String password(SettingActivity screen, String old, String pwd, String repeat) {
        screen.findViewById(R.id.setting_secretpwd).performClick();
        View popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.secretpwd_old)).setText(old);
        ((EditText) popup.findViewById(R.id.secretpwd_new)).setText(pwd);
        ((EditText) popup.findViewById(R.id.secretpwd_repeat)).setText(repeat);
        popup.findViewById(R.id.secretpwd_finish).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static int count(String sql) {
        // Row count of the query; try-with-resources closes the cursor even if getCount throws.
        try (Cursor c = DataManager.getInstance().database.rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    private static void pick(int item) {
        // Clicks entry item of the latest AlertDialog, then idles the main looper so work the
        // click posted runs before the caller asserts.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private static EditText field() {
        // The latest dialog's custom view, cast to the text field it holds.
        return (EditText) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static String label(SettingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
