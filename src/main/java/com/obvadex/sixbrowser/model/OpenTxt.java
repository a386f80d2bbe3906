/*
 * Opens a local .txt file in TxtReadActivity and keeps its reading state in the info table.
 * openBook takes the book name from the file name and loads the saved address, position, author
 * and cover from the info row. When there is no such row it inserts one with zero positions and a
 * default author and cover. The chapter list comes from catalog rows keyed by the path's hash,
 * each marked as saved. With isOpen false the row is only ensured and nothing is launched.
 */
package com.obvadex.sixbrowser.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.obvadex.sixbrowser.activity.TxtReadActivity;
import com.obvadex.sixbrowser.base.DBHelper;
import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.manager.ConnManager;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OpenTxt {
    private Context context;
    private SQLiteDatabase database;
    private DBHelper dbHelper;

    public OpenTxt(Context context) {
        this.dbHelper = new DBHelper(context);
        this.database = dbHelper.getWritableDatabase();
        this.context = context;
    }

    public void openBook(String path, boolean isOpen) {
        if (path == null || !(new File(path).exists())) {
            ToastUtils.shortToast("打开失败，书籍不存在");
            return;
        }
        // The name is the last /-separated segment with ".txt" removed, so "/sdcard/books/abc.txt"
        // gives "abc".
        int length = path.split("/").length;
        String name = path.split("/")[length - 1].replace(".txt", "");
        InfoBean infoBean = new InfoBean();
        String sqlStr = "select * from info where id=?";
        Cursor cursor = database.rawQuery(sqlStr, new String[]{path});
        infoBean.setId(path);
        infoBean.setType(1);
        infoBean.setUri(path);
        infoBean.setName(name);
        // Loaded whether or not an info row exists, so a new book gets any catalog rows already
        // stored under its path hash, possibly none.
        infoBean.setList(getCatalog(path));
        if (cursor.moveToFirst()) {
            infoBean.setAddress(cursor.getInt(cursor.getColumnIndex("address")));
            infoBean.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
            infoBean.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
            infoBean.setImage(cursor.getString(cursor.getColumnIndex("image")));
        } else {
            sqlStr = "insert into info(id,uri,name,position,address,author,image) values(?,?,?,?,?,?,?)";
            // The inserted defaults equal the bean values set below, so a first open and later
            // opens start from the same state.
            database.execSQL(sqlStr, new Object[]{path, path, name, 0, 0, "未知", "file:///android_asset/resource/book_cover_default.png"});
            infoBean.setAddress(0);
            infoBean.setPosition(0);
            infoBean.setAuthor("未知");
            infoBean.setImage("file:///android_asset/resource/book_cover_default.png");
        }
        cursor.close();
        if (isOpen) {
            ParamsUtils.addReadTimes();
            // The file size in bytes is cast to int and passed where OpenRead passes the chapter
            // count.
            ConnManager.getInstance().bookRecords(ConnManager.READ_LOCAL, (int) new File(infoBean.getUri()).length(), infoBean.getName(), "未知", "0");
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("KEY", infoBean);
            Intent mIntent = new Intent(context, TxtReadActivity.class);
            mIntent.putExtras(mBundle);
            context.startActivity(mIntent);
            ParamsUtils.setIsRead(true);
        }
    }

    /**
     * 获取书籍目录
     */
    private List<ChapterBean> getCatalog(String path) {
        List<ChapterBean> list = new ArrayList<>();
        String sqlStr = "select * from catalog where catalogurl=?";
        // Same key as in OpenRead: the decimal string of path.hashCode().
        Cursor cursor = database.rawQuery(sqlStr, new String[]{path.hashCode() + ""});
        while (cursor.moveToNext()) {
            ChapterBean chapterBean = new ChapterBean();
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            int position = cursor.getInt(cursor.getColumnIndex("position"));
            chapterBean.setUrl(url);
            chapterBean.setTitle(title);
            chapterBean.setPosition(position);
            // Every chapter of a local file is marked as saved.
            chapterBean.setIssaved(true);
            list.add(chapterBean);
        }
        cursor.close();
        return list;
    }
}
