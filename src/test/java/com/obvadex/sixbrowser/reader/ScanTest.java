/*
 * Checks the book scan screen end to end against an in-memory media index. The nested provider is
 * registered under the "media" authority and answers the screen's queries with plain SQLite. The
 * file helper writes each book to disk and inserts its path and real size into that index, so the
 * listed rows depend only on what the helper inserted. The test then enters the scan screen from
 * the side menu and checks which files are offered. It uses the row chooser to shelve and open a
 * book, then checks the row adapter's removal and the image loader with two downloads in flight.
 */
package com.obvadex.sixbrowser.reader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.activity.BookMainActivity;
import com.obvadex.sixbrowser.activity.ScanActivity;
import com.obvadex.sixbrowser.activity.TxtReadActivity;
import com.obvadex.sixbrowser.adapter.FileAdapter;
import com.obvadex.sixbrowser.base.ImageLoader;
import com.obvadex.sixbrowser.bean.FileBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 35: ScanActivity, from BookMainActivity's side menu (扫描书籍), on the files MediaStore knows. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest extends ReaderRig {

    /** The device's media index: rows of content://media/external/file, queried as SQL like MediaStore does. */
    public static class Media extends ContentProvider {
        /**
         * The database exists only in memory, so each run starts with an empty index, and onCreate
         * must run before any insert or query because it creates the table.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Only the id, path and size columns exist, so a projection naming any other column
            // would make the screen's query fail.
            db.execSQL("create table files(_id integer primary key, _data text, _size integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection, arguments and order go to SQLite unchanged, so the screen's
            // own filter does all the selecting; the uri is ignored because there is a single
            // table.
            return db.query("files", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each call adds one row whatever the uri; the uri passed in is handed back, which is
            // null when the file helper calls it.
            db.insert("files", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Rows are never removed or changed here; both delete and update report zero rows touched.
         */
        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Writes a small text book that starts with a chapter heading and grows to roughly the
     * requested size, then records it in the index so the scan screen can find it.
     */
    private static File file(Media media, File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        // The loop counts three bytes per character, so for a size of 300 it stops once the text
        // reaches 100 characters; the result is only close to the requested size.
        StringBuilder sb = new StringBuilder("第1章 开始\n");
        while (sb.length() * 3 < size) sb.append("城门慢慢打开。\n");
        Books.write(f, sb.toString());
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        // The index gets the file's real length rather than the requested size, so any size filter
        // sees the bytes actually written.
        v.put("_size", f.length());
        media.insert(null, v);
        return f;
    }

    @Test
    public void job35_scanListsTxtFilesThenAddsToShelfOrOpens() throws Exception {
        // The provider is built and created by hand rather than from a manifest, so onCreate is
        // called directly before it is registered.
        Media media = new Media();
        media.onCreate();
        ShadowContentResolver.registerProviderInternal("media", media);
        File sd = new File(Environment.getExternalStorageDirectory(), "Download");
        // Four files are indexed: the book, a small text file, a PDF and a text file inside the
        // app's own folder; only the first is expected in the list.
        File book = file(media, sd, "外书.txt", 4000);
        file(media, sd, "小.txt", 300);
        file(media, sd, "外书.pdf", 4000);
        // the app's own folder is never offered
        file(media, new File(FileUtils.createRootPath(org.robolectric.RuntimeEnvironment.getApplication())), "缓存.txt", 4000);
        // A fixed modification time lets the row's time be compared with the same instant
        // formatted as yyyy-MM-dd HH:mm in the default time zone.
        book.setLastModified(1700000000000L);

        ActivityController<BookMainActivity> main = Robolectric.buildActivity(BookMainActivity.class).setup();
        main.get().findViewById(R.id.side_scan).performClick();
        ScanActivity scan = Screens.follow(main.get());
        ListView list = scan.findViewById(R.id.scan_list);
        // Exactly one row means the small file, the PDF and the app-folder copy were all filtered
        // out.
        assertEquals(1, list.getAdapter().getCount());
        String row = Screens.texts(list.getAdapter().getView(0, null, list));
        assertTrue(row.contains("外书"));
        assertTrue(row, row.contains(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1700000000000L))));

        // Each row click opens a chooser. Item 0 shelves the book, and a second try on the same
        // path reports it already exists, because the shelf check is keyed by the file path.
        list.performItemClick(null, 0, 0);
        chooseItem(0);
        assertEquals("添加成功，请刷新书架后查看", ShadowToast.getTextOfLatestToast());
        assertTrue(DataManager.getInstance().isShelfExist(book.getPath()));
        list.performItemClick(null, 0, 0);
        chooseItem(0);
        assertEquals("已存在该书籍", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 0, 0);
        chooseItem(1);
        // Item 1 opens the reader; the intent carries an InfoBean under "KEY" whose uri is the
        // book's path.
        android.content.Intent open = shadowOf(scan).getNextStartedActivity();
        assertEquals(TxtReadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(book.getPath(), ((InfoBean) open.getSerializableExtra("KEY")).getUri());

        // removing a row moves the rows below it up with their checked state and icon url
        FileBean a = new FileBean(), b = new FileBean();
        // Only the second row has an icon, so after removal the remaining row must carry b.png.
        b.setIco("b.png");
        FileAdapter rows = new FileAdapter(scan, new ArrayList<>(Arrays.asList(a, b)), new ListView(scan));
        // The selection map is static on FileAdapter, so position 1 is marked directly. After row
        // 0 is removed, that mark must have moved to position 0.
        FileAdapter.getIsSelected().put(1, true);
        rows.removeView(0);
        assertTrue(((FileAdapter.ViewHolder) rows.getView(0, null, list).getTag()).cb_select.isChecked());
        // The loader's URL array must shift with the rows, leaving b.png at index 0.
        assertEquals("b.png", ((ImageLoader) field(rows, "imageLoader")).mUrls[0]);

        // two downloads in a row: each icon goes to its own view
        pages.put("/a.png", "a");
        // Both icons are served by the rig's server. Each view is tagged with its own URL, so a
        // result is accepted only by the view waiting for that URL.
        pages.put("/b.png", "b");
        ImageLoader loader = new ImageLoader(scan, list);
        ImageView ivA = new ImageView(scan), ivB = new ImageView(scan);
        ivA.setTag(base + "/a.png");
        ivB.setTag(base + "/b.png");
        loader.showImageByThread(ivA, base + "/a.png");
        loader.showImageByThread(ivB, base + "/b.png");
        // Polls for up to 100 rounds, each sleeping 20 ms so the download threads run and then
        // advancing the main looper 10 ms so their results get posted.
        for (int i = 0; i < 100 && (ivA.getDrawable() == null || ivB.getDrawable() == null); i++) {
            Thread.sleep(20);
            Screens.pass(10);
        }
        assertTrue(ivA.getDrawable() != null && ivB.getDrawable() != null);
        // The main activity is destroyed here because the test built it with its own controller.
        destroy(main);
    }
}
