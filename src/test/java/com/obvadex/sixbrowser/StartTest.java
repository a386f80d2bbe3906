/*
 * Checks the app's start. The splash screen hands over to the book home screen only after its
 * two-second delay, or at once when the skip setting is on. The database the helper opens must
 * already hold rule and site rows.
 */
package com.obvadex.sixbrowser;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvadex.sixbrowser.activity.BookMainActivity;
import com.obvadex.sixbrowser.activity.SplashActivity;
import com.obvadex.sixbrowser.base.DBHelper;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start: SplashActivity → BookMainActivity, and the first start's tables. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensBookHomeAfterTwoSeconds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 1500 ms nothing has started yet. The further 600 ms brings the total to 2100 ms, past
        // the two-second mark, so the next activity appears only then.
        Screens.pass(1500);
        assertNull(Shadows.shadowOf(splash).peekNextStartedActivity());
        Screens.pass(600);
        BookMainActivity home = Screens.follow(splash);
        assertTrue(splash.isFinishing());
        assertTrue(Screens.texts(home.getWindow().getDecorView()).contains("通知公告"));
    }

    @Test
    public void jumpSplashSettingOpensBookHomeAtOnce() {
        // Set before the splash is built: with no looper time passed, the intent must already be
        // there right after setup().
        ParamsUtils.setJumpSplash(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(BookMainActivity.class.getName(),
                Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartFillsSiteAndRuleTablesFromRaw() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing in this test inserts rows, so the counts below test what the database holds when
        // the helper first opens it.
        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        try (Cursor rules = db.rawQuery("select name, url, visibility, content from rule", null);
             Cursor sites = db.rawQuery("select type, url, other from site where type = 0", null)) {
            assertTrue(rules.getCount() >= 2);
            rules.moveToFirst();
            // The first rule's script text must end by invoking its function, that is, with
            // '})()'.
            assertTrue(rules.getString(3).trim().endsWith("})()"));
            assertTrue(sites.getCount() >= 2);
            sites.moveToFirst();
            assertTrue(sites.getString(1).contains("."));
            assertTrue(sites.getString(2).length() > 0);
        }
    }
}
