/*
 * Opens the app's SQLite database file "data". When that file is first created, it builds seven
 * tables, seeds four history rows and then hands the new database to InitData for further setup.
 * Callers get the database through the SQLiteOpenHelper accessors, and onCreate runs only when the
 * file does not yet exist.
 */
package com.obvadex.sixbrowser.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvadex.sixbrowser.manager.InitData;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_FILENAME = "data";

    public DBHelper(Context context) {
        super(context, DATABASE_FILENAME, null, Constants.DATA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //(id,type,url,other,time)
        db.execSQL("CREATE TABLE site(id integer NOT NULL PRIMARY KEY,type integer NOT NULL,url varchar NOT NULL,other varchar NOT NULL,time integer NOT NULL)");
        //(name,visibility,url,content)
        db.execSQL("CREATE TABLE rule(name varchar NOT NULL,visibility integer NOT NULL,url varchar NOT NULL,content varchar NOT NULL)");
        //(time,text)
        db.execSQL("CREATE TABLE history(time integer NOT NULL,text varchar NOT NULL,PRIMARY KEY(time))");
        //(time,type,url,title,ico)
        db.execSQL("CREATE TABLE record(time integer NOT NULL,type integer NOT NULL,url varchar NOT NULL,title varchar NOT NULL,ico varchar NOT NULL,PRIMARY KEY(time))");
        // The history table's primary key is time, so the seed rows use the distinct times 0 to 3;
        // a repeated time would make execSQL throw and abort onCreate.
        db.execSQL("insert into history(time, text) values(0,'http://m.baidu.com')");
        db.execSQL("insert into history(time, text) values(1,'http://3g.qq.com')");
        db.execSQL("insert into history(time, text) values(2,'http://m.qidian.com')");
        db.execSQL("insert into history(time, text) values(3,'http://m.taobao.com')");
        //(id,catalogurl,url,title,issaved,position)
        db.execSQL("CREATE TABLE catalog(id integer NOT NULL PRIMARY KEY AUTOINCREMENT,catalogurl integer NOT NULL,url varchar NOT NULL,title varchar NOT NULL,issaved integer NOT NULL,position integer NOT NULL)");
        //(id,uri,name,position,address,author,image,nexturl)
        db.execSQL("CREATE TABLE info(id varchar NOT NULL,uri varchar NOT NULL,name varchar NOT NULL,position integer NOT NULL,address integer NOT NULL,author varchar NOT NULL,image varchar,nexturl varchar,PRIMARY KEY(id))");
        // This is the table named by Constants.TB_HOME_TUIJIAN. Like history and record, it is
        // keyed by time, so two rows with the same time cannot coexist.
        db.execSQL("CREATE TABLE tuijian(time integer NOT NULL,name varchar NOT NULL,url varchar NOT NULL," +
                "imageid integer NOT NULL,PRIMARY KEY(time))");
        // Runs last, after every table exists, within the same creation pass on the same db
        // handle.
        new InitData().init(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
