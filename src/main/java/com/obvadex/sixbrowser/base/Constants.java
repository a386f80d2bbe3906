/*
 * Holds the app-wide constant values: web and asset addresses, user-agent and search query
 * prefixes, integer type codes and the names of the SQLite tables. Nothing here is computed. Other
 * classes read these fields directly, and DBHelper passes DATA_VERSION as the database version.
 */
package com.obvadex.sixbrowser.base;

public class Constants {

    public static final boolean OUTPUT = true;
    public static final String INDEX_URL = "http://bookreader.example/";
    public static final String DEFAULT_COVER = "file:///android_asset/resource/book_cover_default.png";
    public static final String CACHEHELP_URL = "http://bookreader.example/cachehelp.html";
    public static final String REDIRECT_URL = "http://bookreader.example/redirect.html";
    public static final String HELP_URL = "http://bookreader.example/help.html";
    public static final String CATALOG_URL = "file:///android_asset/resource/catalog.html";
    public static final String TEXT_URL = "file:///android_asset/resource/text.html";
    public static final String ABOUT_SOFT = "全网任意小说，尽在69书吧（可将任意在线小说保存为TXT）http://bookreader.example";
    public static final String SHARE_SOFT = "我正在使用【69书吧器】，可转码阅读全网任意小说。链接http://bookreader.example/share 邀请码";

    public static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:46.0) Gecko/20100101 Firefox/46.0";
    public static final String MOBILE_USER_AGENT = "";
    public static final String SEARCH_URL = "http://www.lkong.cn/";
    /**
     * Each search prefix ends with its query parameter name and '=', so the URL-encoded search
     * term is appended directly; for example, SO_HEAD + "abc" ends in ?q=abc.
     */
    public static final String BAIDU_HEAD = "http://www.baidu.com/s?ie=UTF-8&wd=";
    public static final String SM_HEAD = "http://m.sm.cn/s?q=";
    public static final String SOGOU_HEAD = "http://www.sogou.com/web?query=";
    public static final String SO_HEAD = "http://www.so.com/s?q=";

    public static final int CHANNEL = 0;
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_READ = 1;
    public static final int TYPE_SAVE = 3;
    public static final int TYPE_CATALOG = 5;
    public static final int FREE_POINTS = 100;
    public static final long DELAY_TIME = 300000;
    public static final int MIN_LENGTH = 10;
    /**
     * Passed to SQLiteOpenHelper as the schema version; the framework compares it with the version
     * stored in the database file each time the database is opened.
     */
    public static final int DATA_VERSION = 4;
    public static final String URL_REWARD = "alipays://platformapi/startapp?appId=20000067&__open_alipay__=YES&url=https%3A%2F%2Frender.alipay.com%2Fp%2Ff%2Ffd-j6lzqrgm%2Fguiderofmklvtvw.html%3Fchannel%3DqrCode%26shareId%3DYOUR_SHARE_ID%26sign%3DYOUR_SIGN%26scene%3DofflinePaymentNewSns%26campStr%3DYOUR_CAMP_STR%26token%3DYOUR_TOKEN";

    /**
     * These names match the tables that DBHelper.onCreate creates, but the SQL there spells the
     * names out literally, so renaming a constant here does not rename its table.
     */
    public static final String TB_SITE = "site";
    public static final String TB_RULE = "rule";
    public static final String TB_HISTORY = "history";
    public static final String TB_RECORD = "record";
    public static final String TB_CATALOG = "catalog";
    public static final String TB_INFO = "info";
    public static final String TB_HOME_TUIJIAN = "tuijian";

    private static final int CHANNEL_SELF = 0;
    private static final int CHANNEL_COOKAPK = 1;
}
