/*
 * Opens a book saved from the web in ReadActivity, using the info and catalog tables of the
 * DBHelper database. openBook reads the info row whose id is the file path, fills an InfoBean of
 * type 2 and takes its chapter list from getCatalog. It starts the activity only when that list is
 * non-empty. The sqlStr field is shared scratch space that each method overwrites before its
 * query.
 */
package com.obvadex.sixbrowser.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Toast;

import com.obvadex.sixbrowser.activity.ReadActivity;
import com.obvadex.sixbrowser.base.DBHelper;
import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.manager.ConnManager;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OpenRead {
    private Context context;
    private SQLiteDatabase database;
    /**
     * Holds the query text most recently set by either method.
     */
    private String sqlStr;

    public OpenRead(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        this.database = dbHelper.getWritableDatabase();
        this.context = context;
    }

    /**
     * 通过书籍路径打开书籍
     */
    public void openBook(String path, boolean isSaved) {
        // Fails before any query when the path is null or the file is gone, so no cursor is
        // opened.
        if (path == null || !(new File(path).exists())) {
            Toast.makeText(context, "打开失败，书籍不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        sqlStr = "select * from info where id=?";
        Cursor cursor = database.rawQuery(sqlStr, new String[]{path});
        if (cursor.moveToFirst()) {
            InfoBean infoBean = new InfoBean();
            infoBean.setId(path);
            infoBean.setType(2);
            infoBean.setSaved(isSaved);
            infoBean.setUri(cursor.getString(cursor.getColumnIndex("uri")));
            infoBean.setName(cursor.getString(cursor.getColumnIndex("name")));
            infoBean.setList(getCatalog(path));
            infoBean.setAddress(cursor.getInt(cursor.getColumnIndex("address")));
            infoBean.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
            infoBean.setImage(cursor.getString(cursor.getColumnIndex("image")));
            infoBean.setNextUrl(cursor.getString(cursor.getColumnIndex("nexturl")));
            int position = cursor.getInt(cursor.getColumnIndex("position"));
            // A stored position of -1 is treated as the start of the book.
            if (position == -1) position = 0;
            infoBean.setPosition(position);
            ParamsUtils.addReadTimes();
            // Reading is counted and recorded even when the catalog turns out empty and the
            // activity is not started.
            ConnManager.getInstance().bookRecords(ConnManager.READ_CACHE, infoBean.getList().size(), infoBean.getName(), infoBean.getAuthor(), infoBean.getUri());
            // An empty chapter list means no catalog rows exist under this path's hash.
            if (infoBean.getList().size() != 0) {
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("KEY", infoBean);
                Intent mIntent = new Intent(context, ReadActivity.class);
                mIntent.putExtras(mBundle);
                context.startActivity(mIntent);
                ParamsUtils.setIsRead(true);
            } else {
                Toast.makeText(context, "打开失败，未能获取到书籍目录", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "打开失败，未能获取到书籍信息", Toast.LENGTH_SHORT).show();
        }
        // Reached on both the found and not-found branches, so the cursor is always closed after
        // the query.
        cursor.close();
    }

    /**
     * 获取书籍目录
     */
    public List<ChapterBean> getCatalog(String path) {
        List<ChapterBean> list = new ArrayList<>();
        sqlStr = "select * from catalog where catalogurl=?";
        // Catalog rows are keyed by the decimal string of path.hashCode(), which can be negative,
        // not by the path itself. The query has no ORDER BY, so the list keeps the order the rows
        // are returned in.
        Cursor cursor = database.rawQuery(sqlStr, new String[]{path.hashCode() + ""});
        while (cursor.moveToNext()) {
            ChapterBean chapterBean = new ChapterBean();
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            int position = cursor.getInt(cursor.getColumnIndex("position"));
            chapterBean.setUrl(url);
            chapterBean.setTitle(title);
            chapterBean.setPosition(position);
            list.add(chapterBean);
        }
        cursor.close();
        return list;
    }
}
