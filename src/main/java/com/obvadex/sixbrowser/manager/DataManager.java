/*
 * Wraps the app's SQLite database as a lazily created singleton and keeps in-memory caches loaded
 * from it. Construction opens the database, removes history rows older than five days, then loads
 * the index tiles, the rule table and the site table into lists, maps and sets. addSite,
 * deleteSite and updateSites keep those caches and the site table in step. The remaining methods
 * read and write search history, browsing records and bookmarks, the tuijian tiles, and a
 * bookshelf built from the info and catalog tables, where catalog rows are keyed by the hashCode
 * of a book's folder path. Most methods overwrite the shared sql and cursor fields on each call.
 */
package com.obvadex.sixbrowser.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.Toast;

import com.obvadex.sixbrowser.MyApplication;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.base.DBHelper;
import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.bean.FileBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.bean.RecordBean;
import com.obvadex.sixbrowser.bean.RuleBean;
import com.obvadex.sixbrowser.bean.SiteBean;
import com.obvadex.sixbrowser.model.GetCatalog;
import com.obvadex.sixbrowser.utils.FileUtils;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.utils.StaticUtils;
import com.obvadex.sixbrowser.utils.ToastUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DataManager {
    /**
     * Shared by several query methods and reassigned on each call. querySearch and initSearch hand
     * it to the caller open. onDestroy closes whatever it last points to.
     */
    private Cursor cursor;
    /**
     * Holds only the most recent statement text. Nearly every method overwrites it, so it carries
     * no state between calls.
     */
    private String sql;
    /**
     * Opened writable in init and closed in onDestroy; several methods check it for null before
     * use.
     */
    public SQLiteDatabase database;
    /**
     * Cleared by onDestroy, so the next getInstance builds a fresh manager that opens the database
     * again.
     */
    private static DataManager dataManager = null;

    /**
     * Values stored in record.type. Init's five-day prune and saveHistory use the literal 1,
     * addMark uses 0, and refreshHome and initIndexList use 2, so these numbers must stay as they
     * are.
     */
    public static final int RECORD_MARK = 0;
    public static final int RECORD_HISTORY = 1;
    public static final int RECORD_INDEX = 2;


    /**
     * Values stored in site.type. initSites, addSite and deleteSite switch on them. SITE_DYNAMIC
     * and SITE_CHARSET have no case there, so rows of those types are written but never cached.
     */
    public static final int SITE_NAME = 0;
    public static final int SITE_SEARCH = 1;
    public static final int SITE_SHIELD = 2;
    public static final int SITE_DYNAMIC = 3;
    public static final int SITE_SORT = 4;
    public static final int SITE_REVERSAL = 5;
    public static final int SITE_NEXT = 6;
    public static final int SITE_CHARSET = 7;

    /**
     * Host to display name, filled from SITE_NAME rows whose other column holds the name.
     */
    private HashMap<String, String> nameMap = new HashMap<>();
    private HashSet<String> searchSet = new HashSet<>();
    private HashSet<String> shieldSet = new HashSet<>();
    private HashSet<String> sortSet = new HashSet<>();
    private HashSet<String> reversalSet = new HashSet<>();
    private HashSet<String> dynamicSet;
    /**
     * Host to the other column of SITE_NEXT rows, read through getNextMap.
     */
    private HashMap<String,String> nextMap = new HashMap<>();
    private HashMap<String,String> charsetMap;
    /**
     * Built by initIndexList in init and rebuilt by refreshHome after it replaces the stored
     * tiles.
     */
    private List<RecordBean> indexList;
    private List<RuleBean> ruleList;

    /**
     * Each construction runs init, which opens the database and reloads every cache.
     */
    public DataManager() {
        init(MyApplication.getContext());
    }

    /**
     * Built on the first call and reused until onDestroy sets the field back to null.
     */
    public static DataManager getInstance() {
        if (dataManager == null) {
            dataManager = new DataManager();
        }
        return dataManager;
    }

    /**
     * The prune has to run after the database is opened. The five-day cutoff is 5*24*60*60*1000 =
     * 432,000,000 ms, which still fits in an int before it is subtracted from the long clock.
     * initSites adds to the sets that the field initializers create.
     */
    public void init(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        database = dbHelper.getWritableDatabase();
        //删除5天前的历史浏览数据
        sql = "delete from record where time<? and type=1";
        database.execSQL(sql, new Object[]{System.currentTimeMillis() - 5 * 24 * 60 * 60 * 1000});
        indexList = initIndexList();
        ruleList= getRules();
        initSites();
     }

    /**
     * Only the caches listed here are nulled. Both the shared cursor and the database are closed,
     * so this instance can't be used again after the call.
     */
    public void onDestroy() {
        nameMap=null;
        searchSet = null;
        shieldSet = null;
        sortSet = null;
        reversalSet = null;
        nextMap = null;
        cursor.close();
        database.close();
        dataManager = null;
    }

    /**
     * Deleting before inserting keeps one row per text. A repeated search therefore moves to the
     * top of the time-ordered lists instead of appearing twice.
     */
    public void searchHistory(String str) {
        if (database != null) {
            long time = System.currentTimeMillis();
            sql = "delete from history where text=?";
            database.execSQL(sql, new Object[]{str});
            sql = "insert into history(time,text) values(?,?)";
            database.execSQL(sql, new Object[]{time, str});
        }
    }

    /**
     * Wrapping the text in % makes LIKE match it anywhere in the stored text. The column is
     * aliased to _id because Android's CursorAdapter requires a column with that name. The
     * returned cursor is the shared field and stays open for the caller.
     */
    public Cursor querySearch(Editable s) {
        if (database != null) {
            String str = "%" + s.toString() + "%";
            sql = "select text as _id from history where text like ? order by time desc";
            cursor = database.rawQuery(sql, new String[]{str});
        }
        return cursor;
    }

    /**
     * Returns searches from the last 24 hours (86,400,000 ms), newest first, again as an _id
     * column in the shared cursor.
     */
    public Cursor initSearch() {
        if (database != null) {
            sql = "select text as _id from history where time>? order by time desc";
            cursor = database.rawQuery(sql, new String[]{String.valueOf(System.currentTimeMillis() - 1000 * 60 * 60 * 24)});
        }
        return cursor;
    }

    //获取特定类型站点
    public List<SiteBean> getSiteList(int type) {
        // The type is set on each bean from the argument, because all the rows share it.
        List<SiteBean> list = new ArrayList<>();
        sql = "select * from site where type=?";
        cursor = database.rawQuery(sql, new String[]{type + ""});
        while (cursor.moveToNext()) {
            SiteBean siteBean = new SiteBean();
            siteBean.setType(type);
            siteBean.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            siteBean.setOther(cursor.getString(cursor.getColumnIndex("other")));
            siteBean.setTime(cursor.getLong(cursor.getColumnIndex("time")));
            list.add(siteBean);
        }
        cursor.close();
        //降序排序
        Collections.sort(list, new Comparator<SiteBean>() {
            @Override
            public int compare(SiteBean o1, SiteBean o2) {
                // Compares instead of subtracting, so large long differences can't overflow an
                // int. Times 200 and 100 give -1, which puts 200 first, so the list runs newest to
                // oldest.
                return o1.getTime() > o2.getTime() ? -1 : (o1.getTime() == o2.getTime() ? 0 : 1);
            }
        });
        return list;
    }

    /**
     * Reads every site row into the cache that matches its type. Entries are added to the existing
     * maps and sets without clearing them, so calling it again (as updateSites does) merges new
     * rows in, and an entry leaves memory only through deleteSite.
     */
    private void initSites() {
        sql = "select * from site";
        cursor = database.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String other = cursor.getString(cursor.getColumnIndex("other"));
            switch (type) {
                case SITE_NAME:
                    nameMap.put(url, other);
                    break;
                case SITE_SEARCH:
                    searchSet.add(url);
                    break;
                case SITE_SHIELD:
                    shieldSet.add(url);
                    break;
                case SITE_SORT:
                    sortSet.add(url);
                    break;
                case SITE_REVERSAL:
                    reversalSet.add(url);
                    break;
                case SITE_NEXT:
                    nextMap.put(url, other);
                    break;
            }
        }
        cursor.close();
    }

    //获得站点名称
    public String getNameMap(String host) {
        String name = nameMap.get(host);
        if (name == null) {
            name = host;
        }
        return name;
    }

    public HashSet<String> getSearchSet() {
        return searchSet;
    }

    /**
     * The host is looked up exactly as given. addSite stores search and shield hosts through
     * getHost(url, true), so callers must pass that same form.
     */
    public boolean isSearchSet(String host) {
        return searchSet.contains(host);
    }


    public boolean isShieldSet(String host) {
        return shieldSet.contains(host);
    }

    /**
     * Unlike isSearchSet and isShieldSet, this takes a full url and normalizes it with
     * getHost(url, false), the same form addSite uses for sort, reversal and next entries.
     */
    public boolean isSortSet(String url) {
        return sortSet.contains(StaticUtils.getHost(url,false));
    }

    public boolean isReversalSet(String url) {
        return reversalSet.contains(StaticUtils.getHost(url,false));
    }

    public String getNextMap(String url) {
        return nextMap.get(StaticUtils.getHost(url,false));
    }

    public List<RecordBean> getIndexList(){
        return indexList;
    }

    public List<RuleBean> getRuleList(){
        return ruleList;
    }

    /**
     * Uses a local cursor, so it doesn't disturb the shared field. It runs once from init, and
     * getRuleList returns this same list.
     */
    private List<RuleBean> getRules(){
        List<RuleBean> ruleList = new ArrayList<>();
        Cursor cursor = database.rawQuery("select * from rule", new String[]{});
        while (cursor.moveToNext()) {
            RuleBean ruleBean = new RuleBean();
            ruleBean.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            ruleBean.setContent(cursor.getString(cursor.getColumnIndex("content")));
            ruleList.add(ruleBean);
        }
        cursor.close();
        return ruleList;
    }

    /**
     * Does nothing when other is null. Each type normalizes the url with the getHost flag that its
     * lookup method expects. An unknown type skips the switch but is still stored with the url as
     * passed.
     */
    public void addSite(int type, String url, String other) {
        if (other != null) {
            switch (type) {
                case SITE_NAME:
                    url = StaticUtils.getHost(url,true);
                    nameMap.put(url, other);
                    break;
                case SITE_SEARCH:
                    url = StaticUtils.getHost(url,true);
                    searchSet.add(url);
                    break;
                case SITE_SHIELD:
                    url = StaticUtils.getHost(url,true);
                    shieldSet.add(url);
                    break;
                case SITE_SORT:
                    url = StaticUtils.getHost(url,false);
                    sortSet.add(url);
                    break;
                case SITE_REVERSAL:
                    url = StaticUtils.getHost(url,false);
                    reversalSet.add(url);
                    break;
                case SITE_NEXT:
                    url = StaticUtils.getHost(url,false);
                    nextMap.put(url, other);
                    break;
            }
            // type+url is string concatenation, so type 2 with host "a.com" hashes "2a.com".
            // Re-adding the same type and host gives the same id, and replace into overwrites that
            // row with a fresh time.
            int id = (type+url).hashCode();
            sql = "replace into site(id,type,url,other,time) values(?,?,?,?,?)";
            database.execSQL(sql, new Object[]{id, type, url, other, System.currentTimeMillis()});
            // The same values are passed on to ConnManager's sites after the local table and cache
            // are updated.
            ConnManager.getInstance().sites(type, url, other);
        }
    }

    /**
     * The url must be the exact string addSite stored after normalizing. Both the hashed id and
     * the cache key are built from it, and no normalizing happens here.
     */
    public void deleteSite(int type, String url) {
        int id = (type+url).hashCode();
        sql = "delete from site where id=?";
        database.execSQL(sql, new Object[]{id});
        switch (type) {
            case SITE_NAME:
                nameMap.remove(url);
                break;
            case SITE_SEARCH:
                searchSet.remove(url);
                break;
            case SITE_SHIELD:
                shieldSet.remove(url);
                break;
            case SITE_SORT:
                sortSet.remove(url);
                break;
            case SITE_REVERSAL:
                reversalSet.remove(url);
                break;
            case SITE_NEXT:
                nextMap.remove(url);
                break;
        }
    }

    /**
     * Replaces the stored index tiles with the first link, its text and the first image in each
     * .img-father element of the page. The old tiles are wiped only when at least one such element
     * exists, so a page without tiles leaves the list as it was.
     */
    public void refreshHome(String html){
        if(html!=null) {
            Document doc = Jsoup.parse(html);
            if (database != null && doc != null) {
                Elements elements = doc.select(".img-father");
                if (elements.size() != 0) {
                    database.execSQL("delete from record where type=2");
                    // time is the table's key: each tile gets the next millisecond, in page order.
                    long time = System.currentTimeMillis();
                    for(Element element:elements) {
                        String url = element.select("a").get(0).attr("href");
                        String title = element.select("a").get(0).text();
                        String image = element.select("img").get(0).attr("src");
                        // Links to add.html or containing toast are not stored. They don't use up
                        // a time value, because time++ runs only on an insert: with time 1000 and
                        // the second of three tiles skipped, the rows get 1000 and 1001.
                        if (!url.contains("add.html") && !url.contains("toast")) {
                            sql = "replace into record(time,type,url,title,ico) values(?,?,?,?,?)";
                            database.execSQL(sql, new Object[]{time++, RECORD_INDEX, url, title, image});
                        }
                    }
                    indexList = initIndexList();
                }
            }
        }
    }

    /**
     * Held only in memory and starting at 0, so the first tile after construction takes the
     * current clock time.
     */
    private long lastTuijianTime;

    //添加到主页推荐
    public void addHomeTuijian(String name,String url, int imageid){
        // time is the key: a tile added in the same millisecond as the one before takes the next value
        lastTuijianTime = Math.max(System.currentTimeMillis(), lastTuijianTime + 1);
        sql = "replace into tuijian(time,name,url,imageid) values(?,?,?,?)";
        database.execSQL(sql, new Object[]{lastTuijianTime,name, url,imageid});
    }

    //删除主页推荐，参数是time字段
    public void deleteHomeTuijian(long time){
        sql = "delete from tuijian where time=?";
        database.execSQL(sql, new Object[]{time});
    }


    /**
     * Reads the tuijian rows without an ORDER BY. When the table is empty, eleven default tiles
     * are built and saved through addHomeTuijian, so later calls read them from the table. Only
     * name, url, imageid and time are stored, so the ico set on the defaults is not kept.
     */
    public List<RecordBean> initHome(){
        List<RecordBean> list = new ArrayList<>();
        Cursor cursor = database.rawQuery("select * from tuijian", new String[]{});
        while (cursor.moveToNext()) {
            RecordBean bean = new RecordBean();
            bean.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            bean.setTitle(cursor.getString(cursor.getColumnIndex("name")));
            bean.setBtmp(cursor.getInt(cursor.getColumnIndex("imageid")));
            bean.setTime(cursor.getLong(cursor.getColumnIndex("time")));
            list.add(bean);
        }
        cursor.close();
        if(list.size()==0){
            RecordBean bean1=new RecordBean();
            bean1.setUrl("http://www.meituan.com");
            bean1.setTitle("美团");
            bean1.setIco("file:///android_asset/resource/btn_meituan.png");
            bean1.setBtmp(R.mipmap.btn_meituan);

            RecordBean bean2=new RecordBean();
            bean2.setUrl("http://www.sohu.com");
            bean2.setTitle("搜狐");
            bean2.setIco("file:///android_asset/resource/btn_souhu.png");
            bean2.setBtmp(R.mipmap.btn_souhu);

            RecordBean bean3=new RecordBean();
            bean3.setUrl("https://www.ctrip.com");
            bean3.setTitle("携程");
            bean3.setIco("file:///android_asset/resource/btn_hao123.png");
            bean3.setBtmp(R.mipmap.btn_hao123);

            RecordBean bean4=new RecordBean();
            bean4.setUrl("http://notice-host.example/notice.html");
            bean4.setTitle("通知公告");
            bean4.setIco("file:///android_asset/resource/btn_tongzhi.png");
            bean4.setBtmp(R.mipmap.btn_tongzhi);

            RecordBean bean5=new RecordBean();
            bean5.setUrl("https://m.58.com");
            bean5.setTitle("58同城");
            bean5.setIco("file:///android_asset/resource/btn_58.png");
            bean5.setBtmp(R.mipmap.btn_58);

            RecordBean bean6=new RecordBean();
            bean6.setUrl("https://www.12306.cn");
            bean6.setTitle("12306");
            bean6.setIco("file:///android_asset/resource/btn_12306.png");
            bean6.setBtmp(R.mipmap.btn_12306);

            RecordBean bean7=new RecordBean();
            bean7.setUrl("https://m.bilibili.com");
            bean7.setTitle("bilibili");
            bean7.setIco("file:///android_asset/resource/btn_bilibili.png");
            bean7.setBtmp(R.mipmap.btn_bilibili);

            RecordBean bean8=new RecordBean();
            bean8.setUrl("https://m.dianping.com");
            bean8.setTitle("大众点评");
            bean8.setIco("file:///android_asset/resource/btn_dianping.png");
            bean8.setBtmp(R.mipmap.btn_dianping);

            RecordBean bean9=new RecordBean();
            bean9.setUrl("http://m.weather.com.cn");
            bean9.setTitle("天气");
            bean9.setIco("file:///android_asset/resource/btn_tianqi.png");
            bean9.setBtmp(R.mipmap.btn_tianqi);

            RecordBean bean10=new RecordBean();
            bean10.setUrl("https://m.weibo.cn");
            bean10.setTitle("微博");
            bean10.setIco("file:///android_asset/resource/btn_weibo.png");
            bean10.setBtmp(R.mipmap.btn_weibo);

            RecordBean bean11=new RecordBean();
            bean11.setUrl("https://m.vip.com");
            bean11.setTitle("唯品会");
            bean11.setIco("file:///android_asset/resource/btn_weipinhui.png");
            bean11.setBtmp(R.mipmap.btn_weipinhui);


            list.add(bean1);
            list.add(bean2);
            list.add(bean3);
            list.add(bean4);
            list.add(bean5);
            list.add(bean6);
            list.add(bean7);
            list.add(bean8);
            list.add(bean9);
            list.add(bean10);
            list.add(bean11);
            // Each save gets a distinct key through lastTuijianTime, even when the loop runs
            // within one millisecond: at clock 5000 the eleven rows take 5000 through 5010.
            for(int i=0;i<list.size();i++){
                RecordBean bean=list.get(i);
                addHomeTuijian(bean.getTitle(),bean.getUrl(),bean.getBtmp());
            }
        }

        // The add tile with an empty url is appended on every call and never stored, so it always
        // comes last.
        RecordBean bean =new RecordBean();
        bean.setUrl("");
        bean.setTitle("添加");
        bean.setBtmp(R.mipmap.btn_add);
        list.add(bean);
        return list;
    }



    //初始化首页导航数据
    private List<RecordBean> initIndexList() {
        List<RecordBean> list = new ArrayList<>();
        Cursor cursor = database.rawQuery("select * from record where type=2", new String[]{});
        while (cursor.moveToNext()) {
            RecordBean bean = new RecordBean();
            String url = cursor.getString(cursor.getColumnIndex("url"));
            if(url.equals("http://old-home.example/")){
                url="http://reader-home.example";
            }
            if(!url.contains("reader-home.example/toast")) {
                bean.setUrl(url);
                bean.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                bean.setIco(cursor.getString(cursor.getColumnIndex("ico")));
                list.add(bean);
            }
        }
        cursor.close();
        //没有就新增
        if (list.size() == 0) {
            RecordBean bean1 = new RecordBean();
            bean1.setUrl("http://reader-home.example/reader/index.html");
            bean1.setTitle("关于");
            bean1.setIco("file:///android_asset/resource/about.png");
            list.add(bean1);

            RecordBean bean5 = new RecordBean();
            bean5.setUrl("http://reader-home.example/help.html");
            bean5.setTitle("帮助");
            bean5.setIco("file:///android_asset/resource/help.png");
            list.add(bean5);

            RecordBean bean2 = new RecordBean();
            bean2.setUrl("http://reader-home.example/recommend.html");
            bean2.setTitle("推荐网站");
            bean2.setIco("file:///android_asset/resource/websites.png");
            list.add(bean2);

            RecordBean bean3 = new RecordBean();
            bean3.setUrl("http://m.qidian.com/rank/male");
            bean3.setTitle("排行榜");
            bean3.setIco("file:///android_asset/resource/rank.png");
            list.add(bean3);

            RecordBean bean4 = new RecordBean();
            bean4.setUrl("http://m.baidu.com");
            bean4.setTitle("百度搜索");
            bean4.setIco("file:///android_asset/resource/search.png");
            list.add(bean4);

            RecordBean bean7 = new RecordBean();
            bean7.setUrl("alipays://platformapi/startapp?appId=20000067&__open_alipay__=YES&url=https%3A%2F%2Frender.alipay.com%2Fp%2Ff%2Ffd-j6lzqrgm%2Fguiderofmklvtvw.html%3Fchannel%3DqrCode%26shareId%3DSHARE_ID_PLACEHOLDER%26sign%3DSIGN_PLACEHOLDER%26scene%3DofflinePaymentNewSns%26campStr%3DCAMP_STR_PLACEHOLDER%26token%3DTOKEN_PLACEHOLDER");
            bean7.setTitle("领红包");
            bean7.setIco("file:///android_asset/resource/reward.png");
            list.add(bean7);

        }
        RecordBean bean6 = new RecordBean();
        //判断给不给看广告
        if (ParamsUtils.getCloseAd()) {
            bean6.setUrl("http://reader-home.example/toast_vip.html");
        } else {
            bean6.setUrl("http://reader-home.example/toast_normal.html");
        }
        bean6.setTitle("通知公告");
        bean6.setIco("file:///android_asset/resource/toast.png");
        list.add(bean6);

        return list;

    }

    /**
     * Skips read-mode titles, empty titles and the two excluded url prefixes. Deleting first keeps
     * one history row per url with the latest time. Init removes these rows once they are five
     * days old.
     */
    public void saveHistory(String url, String title) {
        if (StaticUtils.isReadMode(title)) {
            return;
        }
        if (database != null) {
            if (!TextUtils.isEmpty(title)) {
                if (!url.contains("http://old-home.example/")&&!url.contains("http://www.lkong.cn/")) {
                    String ico = "file:///android_asset/resource/ico.png";
                    sql = "delete from record where url=? and type=1";
                    database.execSQL(sql, new Object[]{url});
                    sql = "replace into record(time,type,url,title,ico) values(?,?,?,?,?)";
                    database.execSQL(sql, new Object[]{System.currentTimeMillis(), RECORD_HISTORY, url, title, ico});
                }
            }
        }
    }

    /**
     * Like saveHistory but for bookmarks (type 0). An empty title is allowed here, while an empty
     * url is rejected. The toast confirms each stored mark.
     */
    public void addMark(String url, String title) {
        if (database != null) {
            if (!TextUtils.isEmpty(url)) {
                if (!url.contains("http://old-home.example/")&&!url.contains("http://www.lkong.cn/")) {
                    String ico = "file:///android_asset/resource/ico.png";
                    sql = "delete from record where url=? and type=0";
                    database.execSQL(sql, new Object[]{url});
                    sql = "replace into record(time,type,url,title,ico) values(?,?,?,?,?)";
                    database.execSQL(sql, new Object[]{System.currentTimeMillis(), RECORD_MARK, url, title, ico});
                    Toast.makeText(MyApplication.getContext(), "已添加收藏", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    //获取指定目录的章节
    public List<ChapterBean> getChapterList(String folderPath) {
        List<ChapterBean> chapterList = new ArrayList<>();
        sql = "select * from catalog where catalogurl=?";
        cursor = database.rawQuery(sql, new String[]{folderPath.hashCode() + ""});
        while (cursor.moveToNext()) {
            ChapterBean chapterBean = new ChapterBean();
            chapterBean.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            chapterBean.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            chapterBean.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
            chapterList.add(chapterBean);
        }
        cursor.close();
        return chapterList;
    }

    //查询info表
    public InfoBean getInfo(String folderPath, List<ChapterBean> chapterList) {
        InfoBean infoBean = null;
        sql = "select * from info where id=?";
        cursor = database.rawQuery(sql, new String[]{folderPath});
        if (cursor.moveToFirst()) {
            String uri = cursor.getString(cursor.getColumnIndex("uri"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String author = cursor.getString(cursor.getColumnIndex("author"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            infoBean = new InfoBean();
            infoBean.setUri(uri);
            infoBean.setName(name);
            infoBean.setAuthor(author);
            infoBean.setImage(image);
            infoBean.setList(chapterList);
        }
        cursor.close();
        return infoBean;
    }

    /**
     * Deletes the book's catalog rows, then inserts the new ones in a single transaction. An
     * insert failure is printed and rolls back the inserts. Rows are marked issaved=1, while
     * putCatalog and updateShelf use 0.
     */
    public void saveTxtCatalog(String id, List<ChapterBean> catalog) {
        sql = "delete from catalog where catalogurl=?";
        database.execSQL(sql, new Object[]{id.hashCode()});
        database.beginTransaction();
        try {
            for (ChapterBean bean : catalog) {
                sql = "insert into catalog(catalogurl,url,title,issaved,position) values(?,?,?,?,?)";
                database.execSQL(sql, new Object[]{id.hashCode(), bean.getUrl(), bean.getTitle(), 1, bean.getPosition()});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The chapter goes into the info column position and the position goes into address, which is
     * the mapping getBookList and getBookStatus read back.
     */
    public void updateBookInfo(int chapter, int position, String folderPath) {
        sql = "update info set position=?,address=? where id=?";
        database.execSQL(sql, new Object[]{chapter, position, folderPath});
    }

    /**
     * Both tables are cleared for the book: info by the raw path and catalog by its hashCode.
     */
    public void deleteBook(String folderPath) {
        sql = "delete from info where id=?";
        database.execSQL(sql, new Object[]{folderPath});
        sql = "delete from catalog where catalogurl=?";
        database.execSQL(sql, new Object[]{folderPath.hashCode()});
    }

    public void renameBook(String bookTitle, String folderPath) {
        sql = "update info set name=? where id=?";
        database.execSQL(sql, new Object[]{bookTitle, folderPath});
    }

    /**
     * Record rows are found by time, the column refreshHome and the add methods treat as the key.
     */
    public void renameRecord(String bookTitle, long time) {
        String sql_rename = "update record set title=? where time=?";
        database.execSQL(sql_rename, new Object[]{bookTitle, time});
    }

    public void deleteRecord(long time) {
        sql = "delete from record where time=?";
        database.execSQL(sql, new Object[]{time});
    }

    /**
     * Checks only directory books (size -1) whose chapter text contains the read-position prefix
     * that getBookList sets when a saved position matches a catalog row. Returns true if at least
     * one book's catalog was replaced.
     */
    public boolean updateShelf(List<FileBean> fileList) {
        boolean isUpdate = false;
        for (int i = 0; i < fileList.size(); i++) {
            FileBean fileBean = fileList.get(i);
            if (fileBean.getSize() == -1 && fileBean.getChapter().contains("上次阅读")) {
                String path = fileBean.getPath();
                Cursor cursor = database.rawQuery("select * from info where id=?", new String[]{path});
                if (cursor.moveToFirst()) {
                    String url = cursor.getString(cursor.getColumnIndex("uri"));
                    List<ChapterBean> oldChapter = getChapterList(path);
                    List<ChapterBean> newChapter = new ArrayList<>();
                    String nextUrl = url;
                    // Follows next-page links until there is none, a page links to itself, or
                    // 10,000 pages have been read. GetCatalog runs on the calling thread.
                    for (int j = 0; j < 10000; j++) {
                        String pageUrl = nextUrl;
                        GetCatalog getCatalog = new GetCatalog(null,nextUrl);
                        nextUrl = getCatalog.getNextUrl();
                        List<ChapterBean> list = getCatalog.getCatalog();
                        newChapter.addAll(list);
                        if (nextUrl == null || nextUrl.equals(pageUrl)) {
                            break;
                        }
                    }
                    // The catalog is replaced only when more chapters were found than are stored.
                    // A fetch that returns the same number or fewer changes nothing.
                    if (newChapter.size() > oldChapter.size()) {//更新内容
                        String sql_updateShelf = "delete from catalog where catalogurl=?";
                        database.execSQL(sql_updateShelf, new Object[]{path.hashCode()});
                        database.beginTransaction();
                        sql_updateShelf = "insert into catalog(catalogurl,url,title,issaved,position) values(?,?,?,?,?)";
                        try {
                            for (ChapterBean bean : newChapter) {
                                database.execSQL(sql_updateShelf, new Object[]{path.hashCode(), bean.getUrl(), bean.getTitle(), 0, bean.getPosition()});
                            }
                            database.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            database.endTransaction();
                        }
                        if (!isUpdate) {
                            isUpdate = true;
                        }
                    }
                }
                cursor.close();
            }
        }
        return isUpdate;
    }

    /**
     * Returns one record type sorted newest first. A NullPointerException is printed, and the list
     * gathered so far (possibly empty) is returned.
     */
    public List<RecordBean> getRecordList(int type) {
        List<RecordBean> list = new ArrayList<>();
        try {
            sql = "select * from record where type=?";
            cursor = database.rawQuery(sql, new String[]{type + ""});
            while (cursor.moveToNext()) {
                RecordBean bean = new RecordBean();
                bean.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                bean.setType(cursor.getInt(cursor.getColumnIndex("type")));
                bean.setIco(cursor.getString(cursor.getColumnIndex("ico")));
                bean.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                bean.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                list.add(bean);
            }
            cursor.close();
            Collections.sort(list, new Comparator<RecordBean>() {
                @Override
                public int compare(RecordBean o1, RecordBean o2) {
                    return o1.getTime() > o2.getTime() ? -1 : (o1.getTime() == o2.getTime() ? 0 : 1);
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Any info row with this exact path counts, whatever its position.
     */
    public boolean isShelfExist(String folderPath) {
        boolean isExist = false;
        sql = "select * from info where id=?";
        Cursor cursor = database.rawQuery(sql, new String[]{folderPath});
        if (cursor.getCount() != 0) {
            isExist = true;
        }
        cursor.close();
        return isExist;
    }

    /**
     * Builds the shelf from info rows whose path still exists on disk, then adds text files from
     * FileUtils.getTxtFiles that have no info row. Directories get size -1, and that value marks
     * them as online books in updateShelf and below. The list is sorted by file modification time,
     * newest first.
     */
    public List<FileBean> getBookList() {
        HashSet<String> shelfSet = new HashSet<>();
        List<FileBean> bookList = new ArrayList<>();
        sql = "select * from info";
        Cursor cursor = database.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            File file = new File(id);
            if (file.exists()) {
                FileBean fileBean = new FileBean();
                fileBean.setPath(id);
                fileBean.setName(cursor.getString(cursor.getColumnIndex("name")));
                fileBean.setIco(cursor.getString(cursor.getColumnIndex("image")));
                fileBean.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
                fileBean.setNextUrl(cursor.getString(cursor.getColumnIndex("nexturl")));
                fileBean.setTime(file.lastModified());
                if (file.isDirectory()) {
                    fileBean.setSize(-1);
                } else {
                    fileBean.setSize(file.length());
                }
                bookList.add(fileBean);
                shelfSet.add(id);
            }
        }
        List<FileBean> txtFileList = FileUtils.getTxtFiles();
        for (FileBean fileBean : txtFileList) {
            if (!shelfSet.contains(fileBean.getPath())) {
                bookList.add(fileBean);
            }
        }
        // The one local cursor is reused for each query, so the previous result is closed before
        // the next query runs.
        for (FileBean fileBean : bookList) {
            cursor.close();
            // A stored position that matches a catalog row gives the read-position text. Without a
            // match, both branches give the same no-record text.
            sql = "select * from catalog where catalogurl=? and position=?";
            cursor = database.rawQuery(sql, new String[]{fileBean.getPath().hashCode() + "", fileBean.getPosition() + ""});
            if (cursor.moveToFirst()) {
                String chapter = "上次阅读：" + cursor.getString(cursor.getColumnIndex("title"));
                fileBean.setChapter(chapter);
            } else if (fileBean.getSize() == -1) {//表里没数据且有目录
                fileBean.setChapter("暂无阅读记录");
            } else {//表里没数据没目录
                fileBean.setChapter("暂无阅读记录");
            }
            if (fileBean.getSize() == -1) {
                cursor.close();
                sql = "select * from catalog where catalogurl=?";
                cursor = database.rawQuery(sql, new String[]{fileBean.getPath().hashCode() + ""});
                // moveToLast takes the last row in query order as the newest chapter, since the
                // query has no ORDER BY.
                if (cursor.moveToLast()) {
                    String last = "最新章节：" + cursor.getString(cursor.getColumnIndex("title"));
                    fileBean.setLast(last);
                }
            }
        }
        cursor.close();
        Collections.sort(bookList, new Comparator<FileBean>() {
            @Override
            public int compare(FileBean o1, FileBean o2) {
                return o1.getTime() > o2.getTime() ? -1 : (o1.getTime() == o2.getTime() ? 0 : 1);
            }
        });
        return bookList;
    }

    /**
     * Stores the cover image path in the image column that getBookList reads as the book's ico.
     */
    public void changeCover(String bitmapPath, String folderPath) {
        String sql = "update info set image=? where id=?";
        database.execSQL(sql, new Object[]{bitmapPath, folderPath});
    }

    /**
     * Every row from the download goes in one transaction, so a network or read error stores none
     * of them. After a successful import the in-memory sets are loaded again from the table.
     */
    public void updateSites(String url) {
        String sql = "replace into site(id,type,url,other,time) values(?,?,?,?,?)";
        HttpURLConnection urlConn = null;
        database.beginTransaction();
        try {
            URL u = new URL(url);
            urlConn = (HttpURLConnection) u.openConnection();
            InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
            BufferedReader br = new BufferedReader(in);
            String readLine;
            // Each line reads type,url[,other]. Lines with three fields keep other and lines with
            // two store an empty string. Any other field count, including an other that contains a
            // comma, is skipped.
            while ((readLine = br.readLine()) != null) {
                String[] arr = readLine.split(",");
                if (arr.length == 3) {
                    // arr[0] is the type as text, so "4"+"a.com" hashes the same string as
                    // addSite's 4+"a.com", and deleteSite can remove imported rows.
                    int id = (arr[0]+arr[1]).hashCode();
                    database.execSQL(sql, new Object[]{id, arr[0], arr[1], arr[2], System.currentTimeMillis()});
                } else if (arr.length == 2) {
                    int id = (arr[0]+arr[1]).hashCode();
                    database.execSQL(sql, new Object[]{id, arr[0], arr[1], "", System.currentTimeMillis()});
                }
            }
            br.close();
            // Runs inside the open transaction, so on the same connection it already sees the
            // uncommitted rows and merges them into the caches before the commit.
            initSites();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
    }

    /**
     * Returns 0 when the book has no info row, 1 when it has a saved position, and -1 when its row
     * holds position -1.
     */
    public int getBookStatus(String folderPath) {
        int status = -1;
        sql = "select * from info where id=?";
        Cursor cursor = database.rawQuery(sql, new String[]{folderPath});
        if (cursor.moveToFirst()) {
            int position = cursor.getInt(cursor.getColumnIndex("position"));
            cursor.close();
            if (position != -1) {
                status = 1;
            }
        } else {
            cursor.close();
            status = 0;
        }
        return status;
    }

    /**
     * Writes the row only when id, uri and name are all non-null, and shows a toast otherwise.
     * address is reset to 0. replace into overwrites any row that clashes on a unique key, so
     * saving a book again also resets its stored reading offset.
     */
    public void putInfo(InfoBean infoBean, int position) {
        if (infoBean.getId() != null && infoBean.getUri() != null && infoBean.getName() != null) {
            sql = "replace into info(id,uri,name,position,address,author,image,nexturl) values(?,?,?,?,?,?,?,?)";
            database.execSQL(sql, new Object[]{
                    infoBean.getId(), infoBean.getUri(), infoBean.getName(),
                    position, 0, infoBean.getAuthor(), infoBean.getImage(),
                    infoBean.getNextUrl()
            });
        } else {
            ToastUtils.shortToast("书籍信息不完整，请重试");
        }
    }

    /**
     * Same steps as saveTxtCatalog, but with issaved=0. The delete runs before the transaction
     * begins, and a failing insert rolls back only the inserts.
     */
    public void putCatalog(String folderPath, List<ChapterBean> catalog) {
        sql = "delete from catalog where catalogurl=?";
        database.execSQL(sql, new Object[]{folderPath.hashCode()});
        database.beginTransaction();
        try {
            for (ChapterBean bean : catalog) {
                sql = "insert into catalog(catalogurl,url,title,issaved,position) values(?,?,?,?,?)";
                database.execSQL(sql, new Object[]{folderPath.hashCode(), bean.getUrl(), bean.getTitle(), 0, bean.getPosition()});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

}
