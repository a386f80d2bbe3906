/*
 * Keeps the app's settings and usage counters in static fields and mirrors them into a preference
 * store through `SPHelper`. `init` must run first, because it creates that store and every
 * persisting setter and counter writes through it. `init` reads package and device data, seeds
 * first-run defaults, migrates stored data from older versions, then loads settings and counters
 * into memory with fallbacks for missing or out-of-range values. Later reads come from memory;
 * setters update memory and mostly also the store. `getBaseInfo` and `getAdInfo` turn the device
 * id, version and counters into `key=value&...` query strings.
 */
package com.obvadex.sixbrowser.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.obvadex.sixbrowser.base.Constants;
import com.obvadex.sixbrowser.base.SPHelper;
import com.obvadex.sixbrowser.manager.DataManager;

import java.io.File;

/**
 * Every member is static, so all callers share one set of values for the whole process.
 */
public class ParamsUtils {

    /**
     * Preference keys, one per persisted value; a setter and its loader in init must use the same
     * key, or a saved value will not come back after restart.
     */
    private static final String SP_SIGN = "SP_SIGN";
    private static final String SP_SPEED_RATE = "SP_SPEED_RATE";
    private static final String SP_SCREEN_LIGHT = "SP_SCREEN_LIGHT";
    private static final String SP_SET_LIGHT = "SP_SET_LIGHT";
    private static final String SP_FAIL_TIMES = "SP_FAIL_TIMES";
    private static final String SP_SHARE_TIME = "SP_SHARE_TIME";
    private static final String SP_USE_TIMES = "SP_USE_TIMES";
    private static final String SP_SHARE_TIMES = "SP_SHARE_TIMES";
    private static final String SP_CLICK_TIMES = "SP_CLICK_TIMES";
    private static final String SP_SPLASH_TIMES = "SP_SPLASH_TIMES";
    private static final String SP_SHOW_TIMES = "SP_SHOW_TIMES";
    private static final String SP_ACTION_TIMES = "SP_ACTION_TIMES";
    private static final String SP_BOOK_NUM = "SP_BOOK_NUM";
    private static final String SP_BOOK_LENGTH = "SP_BOOK_LENGTH";
    private static final String SP_READ_TIMES = "SP_READ_TIMES";
    private static final String SP_IS_INITED = "SP_IS_INITED";
    private static final String SP_NEED_POINT = "SP_NEED_POINT";
    private static final String SP_CLOSE_AD = "SP_CLOSE_AD";
    private static final String SP_THREAD_NUM = "SP_THREAD_NUM";
    private static final String SP_AUTO_NEXT = "SP_AUTO_NEXT";
    private static final String SP_AUTO_SORT = "SP_AUTO_SORT";
    private static final String SP_NEXT_PAGE = "SP_NEXT_PAGE";
    private static final String SP_USER_AGENT = "SP_USER_AGENT";
    private static final String SP_SEARCH_ENGINE = "SP_SEARCH_ENGINE";
    private static final String SP_FIRST_PAGE = "SP_FIRST_PAGE";
    private static final String SP_JUMP_SPLASH = "SP_JUMP_SPLASH";
    private static final String SP_REFRESH_CATALOG = "SP_REFRESH_CATALOG";
    private static final String SP_ALWAYS_NEXT = "SP_ALWAYS_NEXT";
    private static final String SP_REVISE_TITLE = "SP_REVISE_TITLE";
    private static final String SP_SECRET_PSW = "SP_SECRET_PSW";
    private static final String SP_LINE_HEIGHT = "SP_LINE_HEIGHT";
    private static final String SP_BACKGROUND_COLOR = "SP_BACKGROUND_COLOR";
    private static final String SP_FONT_SIZE = "SP_FONT_SIZE";
    private static final String SP_IS_NIGHT = "SP_IS_NIGHT";
    private static final String SP_AUTO_NOPIC = "SP_AUTO_NOPIC";
    private static final String SP_REMEMBER_PAGE = "SP_REMEMBER_PAGE";
    private static final String SP_HID_NAV = "SP_HID_NAV";
    private static final String SP_KEEP_ON = "SP_KEEP_ON";
    private static final String SP_DYNAMIC_MODE = "SP_DYNAMIC_MODE";
    private static final String SP_FILE_PATH = "SP_FILE_PATH";
    private static final String SP_VOICE_NEXT = "SP_VOICE_NEXT";
    private static final String SP_VERSION = "SP_VERSION";
    /**
     * Null until init runs; any setter or add method called before that fails on this field.
     */
    @SuppressLint("StaticFieldLeak")
    private static SPHelper spHelper;
    /**
     * Stays as this initial value unless getDeviceInfo reads a non-null device id.
     */
    private static String imei = "";
    /**
     * Package version code, 0 until getDeviceInfo succeeds; initApp and updateApp compare it with
     * the stored SP_VERSION.
     */
    private static int version = 0;
    /**
     * Set only by refreshNetStatus, so it reflects the network type at the last refresh, not the
     * current one.
     */
    private static int netStatus;
    private static long installTime = 0;
    /**
     * Kept as this default when the package lookup in getDeviceInfo throws.
     */
    private static String versionName = "未知";
    /**
     * Screen size is read once in initSettingInfo and not refreshed afterwards.
     */
    private static float screenWidth;
    private static float screenHeight;
    private static boolean showBanner = true;
    private static boolean setLight;
    private static int screenLight;
    private static int failTimes;
    private static int useTimes;
    private static int shareTimes;
    private static int clickTimes;
    private static int splashTimes;
    private static int showTimes;
    private static int actionTimes;
    private static int bookNum;
    /**
     * A long, because addBookLength adds arbitrary lengths rather than counting by one.
     */
    private static long bookLength;
    private static int readTimes;
    private static String fontSize;
    private static String secretPwd;
    private static String lineHeight;
    private static String backgroundColor;
    private static long shareTime;
    private static String filePath;
    private static boolean needPoint;
    /**
     * update, isRead, toast and showBanner are never written to the store, so they reset to their
     * initial values each time the process starts.
     */
    private static boolean update = false;
    private static boolean isRead = false;
    private static boolean keepOn;
    private static boolean hideNav;
    private static boolean dynamicMode;
    private static boolean isNight;
    private static boolean autoNopic;
    private static boolean remember_page;
    private static String nextPage;
    private static boolean autoNext;
    private static int threadNum;
    private static boolean closeAd;
    private static String toast = null;
    private static boolean jumpSplash;
    private static boolean refreshCatalog;
    private static boolean alwaysNext;
    private static boolean reviseTitle;
    private static int firstPage;
    private static int searchEngine;
    private static String userAgent;
    private static boolean voiceNext;
    /**
     * Held only in memory; init never loads it, so it is 0 after each start until setDeadLine is
     * called.
     */
    private static long deadLine = 0;
    private static String sign;
    private static float speedRate;

    public static String getSign() {
        return sign;
    }

    /**
     * Setters of this shape assign the static field first and then store the same value under its
     * key, so the next init restores it.
     */
    public static void setSign(String sign) {
        ParamsUtils.sign = sign;
        spHelper.putString(SP_SIGN, sign);
    }

    public static float getSpeedRate() {
        return speedRate;
    }

    public static void setSpeedRate(float speedRate) {
        ParamsUtils.speedRate = speedRate;
        spHelper.putFloat(SP_SPEED_RATE, speedRate);
    }

    public static int getScreenLight() {
        return screenLight;
    }

    public static void setScreenLight(int screenLight) {
        ParamsUtils.screenLight = screenLight;
        spHelper.putInt(SP_SCREEN_LIGHT, screenLight);
    }

    public static boolean isSetLight() {
        return setLight;
    }

    public static void setSetLight(boolean setLight) {
        ParamsUtils.setLight = setLight;
        spHelper.putBoolean(SP_SET_LIGHT, setLight);
    }

    public static long getDeadLine() {
        return deadLine;
    }

    /**
     * Unlike most setters, this does not write to the store.
     */
    public static void setDeadLine(long deadLine) {
        ParamsUtils.deadLine = deadLine;
    }

    public static boolean isDynamicMode() {
        return dynamicMode;
    }

    public static void setDynamicMode(boolean dynamicMode) {
        ParamsUtils.dynamicMode = dynamicMode;
        spHelper.putBoolean(SP_DYNAMIC_MODE, dynamicMode);
    }

    public static boolean isKeepOn() {
        return keepOn;
    }

    public static void setKeepOn(boolean keepOn) {
        ParamsUtils.keepOn = keepOn;
        spHelper.putBoolean(SP_KEEP_ON, keepOn);
    }

    public static boolean isHideNav() {
        return hideNav;
    }

    public static void setHideNav(boolean hideNav) {
        ParamsUtils.hideNav = hideNav;
        spHelper.putBoolean(SP_HID_NAV, hideNav);
    }

    public static boolean isNeedPoint() {
        return needPoint;
    }

    /**
     * Only the in-memory flag changes; the value that initUserInfo reads under SP_NEED_POINT stays
     * as it was stored.
     */
    public static void setNeedPoint(boolean needPoint) {
        ParamsUtils.needPoint = needPoint;
    }

    public static String getFontSize() {
        return fontSize;
    }

    public static void setFontSize(String fontSize) {
        ParamsUtils.fontSize = fontSize;
        spHelper.putString(SP_FONT_SIZE, fontSize);
    }

    public static String getBackgroundColor() {
        return backgroundColor;
    }

    public static void setBackgroundColor(String backgroundColor) {
        ParamsUtils.backgroundColor = backgroundColor;
        spHelper.putString(SP_BACKGROUND_COLOR, backgroundColor);
    }

    public static String getLineHeight() {
        return lineHeight;
    }

    public static void setLineHeight(String lineHeight) {
        ParamsUtils.lineHeight = lineHeight;
        spHelper.putString(SP_LINE_HEIGHT, lineHeight);
    }

    public static String getSecretPwd() {
        return secretPwd;
    }

    public static void setSecretPwd(String secretPwd) {
        ParamsUtils.secretPwd = secretPwd;
        spHelper.putString(SP_SECRET_PSW, secretPwd);
    }

    public static boolean isAlwaysNext() {
        return alwaysNext;
    }

    public static void setAlwaysNext(boolean alwaysNext) {
        ParamsUtils.alwaysNext = alwaysNext;
        spHelper.putBoolean(SP_ALWAYS_NEXT, alwaysNext);
    }

    public static boolean isVoiceNext() {
        return voiceNext;
    }

    public static void setVoiceNext(boolean voiceNext) {
        ParamsUtils.voiceNext = voiceNext;
        spHelper.putBoolean(SP_VOICE_NEXT, voiceNext);
    }

    public static boolean isReviseTitle() {
        return reviseTitle;
    }

    public static void setReviseTitle(boolean reviseTitle) {
        ParamsUtils.reviseTitle = reviseTitle;
        spHelper.putBoolean(SP_REVISE_TITLE, reviseTitle);
    }

    public static boolean isRefreshCatalog() {
        return refreshCatalog;
    }

    public static void setRefreshCatalog(boolean refreshCatalog) {
        ParamsUtils.refreshCatalog = refreshCatalog;
        spHelper.putBoolean(SP_REFRESH_CATALOG, refreshCatalog);
    }

    public static boolean isJumpSplash() {
        return jumpSplash;
    }

    public static void setJumpSplash(boolean jumpSplash) {
        ParamsUtils.jumpSplash = jumpSplash;
        spHelper.putBoolean(SP_JUMP_SPLASH, jumpSplash);
    }

    public static int getFirstPage() {
        return firstPage;
    }

    /**
     * Any int is stored as given, but initSettingInfo clamps it on the next start: a stored 5 is
     * read back as 2, and a stored -1 as 0.
     */
    public static void setFirstPage(int firstPage) {
        ParamsUtils.firstPage = firstPage;
        spHelper.putInt(SP_FIRST_PAGE, firstPage);
    }

    public static int getSearchEngine() {
        return searchEngine;
    }

    public static void setSearchEngine(int searchEngine) {
        ParamsUtils.searchEngine = searchEngine;
        spHelper.putInt(SP_SEARCH_ENGINE, searchEngine);
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String userAgent) {
        ParamsUtils.userAgent = userAgent;
        spHelper.putString(SP_USER_AGENT, userAgent);
    }

    public static boolean isRemember_page() {
        return remember_page;
    }

    public static void setRemember_page(boolean remember_page) {
        ParamsUtils.remember_page = remember_page;
        spHelper.putBoolean(SP_REMEMBER_PAGE, remember_page);
    }

    public static boolean isAutoNopic() {
        return autoNopic;
    }

    public static void setAutoNopic(boolean autoNopic) {
        ParamsUtils.autoNopic = autoNopic;
        spHelper.putBoolean(SP_AUTO_NOPIC, autoNopic);
    }

    public static boolean isIsNight() {
        return isNight;
    }

    public static void setIsNight(boolean isNight) {
        ParamsUtils.isNight = isNight;
        spHelper.putBoolean(SP_IS_NIGHT, isNight);
    }

    /**
     * 获取该地址的下一页，若无，则获取默认值
     */
    public static String getNextPage(String url) {
        // A per-URL entry from DataManager takes precedence; only a null result falls back to the
        // global nextPage text loaded at init, default "下一页".
        String next = DataManager.getInstance().getNextMap(url);
        if (next == null) {
            next = nextPage;
        }
        return next;
    }

    public static void setNextPage(String nextPage) {
        ParamsUtils.nextPage = nextPage;
        spHelper.putString(SP_NEXT_PAGE, nextPage);
    }

    public static boolean isAutoNext() {
        return autoNext;
    }

    public static void setAutoNext(boolean autoNext) {
        ParamsUtils.autoNext = autoNext;
        spHelper.putBoolean(SP_AUTO_NEXT, autoNext);
    }

    public static int getThreadNum() {
        return threadNum;
    }

    public static void setThreadNum(int threadNum) {
        ParamsUtils.threadNum = threadNum;
        spHelper.putInt(SP_THREAD_NUM, threadNum);
    }

    public static float getScreenWidth() {
        return screenWidth;
    }

    public static float getScreenHeight() {
        return screenHeight;
    }

    public static String getFilePath() {
        return filePath;
    }

    public static boolean isShowBanner() {
        return showBanner;
    }

    /**
     * Memory only; initSettingInfo sets this back to true on every init.
     */
    public static void setShowBanner(boolean showBanner) {
        ParamsUtils.showBanner = showBanner;
    }

    public static boolean isUpdate() {
        return update;
    }

    public static void setUpdate(boolean update) {
        ParamsUtils.update = update;
    }

    public static boolean isIsRead() {
        return isRead;
    }

    public static void setIsRead(boolean isRead) {
        ParamsUtils.isRead = isRead;
    }

    public static String getToast() {
        return toast;
    }

    public static void setToast(String toast) {
        ParamsUtils.toast = toast;
    }

    /**
     * The order matters: the store must exist before anything reads it, and version must be known
     * before initApp and updateApp compare against it.
     */
    public static void init(Context context) {
        spHelper = new SPHelper(context);

        getDeviceInfo(context);
        // initApp runs before the loaders, so on a first run the defaults it seeds (remember page,
        // auto next, dynamic mode all true) are what initSettingInfo reads back.
        initApp();
        // On a first run initApp has just stored the current version, so updateApp finds nothing
        // older and skips the migration.
        updateApp();
        initSettingInfo();
        initUserInfo();
    }


    /**
     * 获取设备信息
     */
    public static void getDeviceInfo(Context context) {
        // The TelephonyManager is fetched outside the try; only the package lookup and the
        // device-id read are covered by the catch.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionCode;
            versionName = info.versionName;
            installTime = info.firstInstallTime;
            // Read last: before READ_PHONE_STATE is granted this throws and imei keeps its value;
            // a device without an id (null) keeps it too.
            String deviceId = telephonyManager.getDeviceId();
            if (deviceId != null) {
                imei = deviceId;
            }
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            // On either exception the remaining fields keep their previous values: a
            // NameNotFoundException also skips the device-id read, and a SecurityException leaves
            // the version fields already set above.
            e.printStackTrace();
        }
    }

    private static void initUserInfo() {
        setLight = spHelper.getBoolean(SP_SET_LIGHT);
        // A negative stored value is replaced: screen light falls back to 0x7f, and the counters
        // below fall back to 0.
        screenLight = spHelper.getInt(SP_SCREEN_LIGHT) >= 0 ?
                spHelper.getInt(SP_SCREEN_LIGHT) : 0x7f;
        failTimes = spHelper.getInt(SP_FAIL_TIMES) >= 0 ?
                spHelper.getInt(SP_FAIL_TIMES) : 0;

        needPoint = spHelper.getBoolean(SP_NEED_POINT);
        closeAd = spHelper.getBoolean(SP_CLOSE_AD);

        // The long values use > 0 rather than >= 0, but both forms map a negative or zero stored
        // value to 0.
        shareTime = spHelper.getLong(SP_SHARE_TIME) > 0 ?
                spHelper.getLong(SP_SHARE_TIME) : 0;
        useTimes = spHelper.getInt(SP_USE_TIMES) >= 0 ?
                spHelper.getInt(SP_USE_TIMES) : 0;
        shareTimes = spHelper.getInt(SP_SHARE_TIMES) >= 0 ?
                spHelper.getInt(SP_SHARE_TIMES) : 0;
        clickTimes = spHelper.getInt(SP_CLICK_TIMES) >= 0 ?
                spHelper.getInt(SP_CLICK_TIMES) : 0;
        splashTimes = spHelper.getInt(SP_SPLASH_TIMES) >= 0 ?
                spHelper.getInt(SP_SPLASH_TIMES) : 0;
        showTimes = spHelper.getInt(SP_SHOW_TIMES) >= 0 ?
                spHelper.getInt(SP_SHOW_TIMES) : 0;
        actionTimes = spHelper.getInt(SP_ACTION_TIMES) >= 0 ?
                spHelper.getInt(SP_ACTION_TIMES) : 0;
        bookNum = spHelper.getInt(SP_BOOK_NUM) >= 0 ?
                spHelper.getInt(SP_BOOK_NUM) : 0;
        bookLength = spHelper.getLong(SP_BOOK_LENGTH) > 0 ?
                spHelper.getLong(SP_BOOK_LENGTH) : 0;
        readTimes = spHelper.getInt(SP_READ_TIMES) >= 0 ?
                spHelper.getInt(SP_READ_TIMES) : 0;
    }

    /**
     * Loads display and reading settings, substituting a default for each value that is missing or
     * out of range.
     */
    private static void initSettingInfo() {
        // Reset on each init regardless of the previous in-memory value.
        showBanner = true;
        screenWidth = ScreenUtils.getScreenWidth();
        screenHeight = ScreenUtils.getScreenHeight();
        // The app's folder under external storage is created if it does not exist; the result of
        // mkdirs is not checked.
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/小说";
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // A stored speed of 0 or less, for example one that was never saved, becomes 1.0f.
        speedRate = spHelper.getFloat(SP_SPEED_RATE) > 0 ? spHelper.getFloat(SP_SPEED_RATE) : 1.0f;
        // Values of 0 or less become 0, and the check below caps values at 2, so firstPage always
        // ends in the range 0..2.
        firstPage = spHelper.getInt(SP_FIRST_PAGE) > 0 ?
                spHelper.getInt(SP_FIRST_PAGE) : 0;
        if (firstPage > 2) {
            firstPage = 2;
        }
        // A thread count of 0 or less becomes 3, so callers never receive a non-positive count
        // from here.
        threadNum = spHelper.getInt(SP_THREAD_NUM) > 0 ?
                spHelper.getInt(SP_THREAD_NUM) : 3;

        // Negative stored indexes are normalised to 0; there is no upper bound check here.
        searchEngine = spHelper.getInt(SP_SEARCH_ENGINE) > 0 ?
                spHelper.getInt(SP_SEARCH_ENGINE) : 0;

        voiceNext = spHelper.getBoolean(SP_VOICE_NEXT);
        autoNext = spHelper.getBoolean(SP_AUTO_NEXT);
        hideNav = spHelper.getBoolean(SP_HID_NAV);
        keepOn = spHelper.getBoolean(SP_KEEP_ON);
        dynamicMode = spHelper.getBoolean(SP_DYNAMIC_MODE);
        autoNopic = spHelper.getBoolean(SP_AUTO_NOPIC);
        remember_page = spHelper.getBoolean(SP_REMEMBER_PAGE);
        isNight = spHelper.getBoolean(SP_IS_NIGHT);
        jumpSplash = spHelper.getBoolean(SP_JUMP_SPLASH);
        refreshCatalog = spHelper.getBoolean(SP_REFRESH_CATALOG);
        alwaysNext = spHelper.getBoolean(SP_ALWAYS_NEXT);
        reviseTitle = spHelper.getBoolean(SP_REVISE_TITLE);

        // Strings fall back only when the store returns null; a stored empty string is kept as it
        // is.
        fontSize = spHelper.getString(SP_FONT_SIZE) != null ?
                spHelper.getString(SP_FONT_SIZE) : "18px";
        lineHeight = spHelper.getString(SP_LINE_HEIGHT) != null ?
                spHelper.getString(SP_LINE_HEIGHT) : "1.7";
        backgroundColor = spHelper.getString(SP_BACKGROUND_COLOR) != null ?
                spHelper.getString(SP_BACKGROUND_COLOR) : "#fafafa";
        secretPwd = spHelper.getString(SP_SECRET_PSW) != null ?
                spHelper.getString(SP_SECRET_PSW) : "0";
        nextPage = spHelper.getString(SP_NEXT_PAGE) != null ?
                spHelper.getString(SP_NEXT_PAGE) : "下一页";
        // Without a saved agent, the desktop agent from Constants is used.
        userAgent = spHelper.getString(SP_USER_AGENT) != null ?
                spHelper.getString(SP_USER_AGENT) : Constants.DESKTOP_USER_AGENT;
        sign = spHelper.getString(SP_SIGN) != null ?
                spHelper.getString(SP_SIGN) : "";
    }

    private static void initApp() {
        // Runs once per installation: after SP_IS_INITED is written, later inits skip the whole
        // block.
        if (!spHelper.getBoolean(SP_IS_INITED)) {
            spHelper.putBoolean(SP_REMEMBER_PAGE, true);
            spHelper.putBoolean(SP_AUTO_SORT, true);
            spHelper.putBoolean(SP_AUTO_NEXT, true);
            spHelper.putBoolean(SP_DYNAMIC_MODE, true);

            // Recording the current version here keeps updateApp from treating a fresh install as
            // an upgrade.
            spHelper.putInt(SP_VERSION, version);
            spHelper.putBoolean(SP_IS_INITED, true);
        }
    }

    private static void updateApp() {
        // Example: stored 20 and current 30 means 20 < 30 and 20 < 26, so the file path and
        // remember-page flag are rewritten and 30 is stored; with stored 26, only 30 is stored.
        if (spHelper.getInt(SP_VERSION) < version) {
            // The inner step applies only when upgrading from a version below 26; the outer step
            // applies to any upgrade.
            if (spHelper.getInt(SP_VERSION) < 26) {
                spHelper.putString(SP_FILE_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + "/小说");
                spHelper.putBoolean(SP_REMEMBER_PAGE, true);
            }

            // Stored last, so the migration above runs at most once per upgrade.
            spHelper.putInt(SP_VERSION, version);
        }
    }

    public static void refreshNetStatus(Context context) {
        // Callers must invoke this to refresh getNetStatus; the value is not updated on its own.
        ParamsUtils.netStatus = NetworkUtils.getAPNType(context);
    }

    public static void setCloseAd(int mode) {
        // Mode 0 sets the flag to true and any other mode sets it to false; the result is stored.
        closeAd = (0 == mode);
        spHelper.putBoolean(SP_CLOSE_AD, closeAd);
    }

    public static void setShareTime(long time) {
        shareTime = time;
        spHelper.putLong(SP_SHARE_TIME, shareTime);
    }

    public static boolean canShare() {
        // 12 * 3600 * 1000 = 43,200,000 ms, twelve hours, computed in int without overflow. With
        // shareTime still 0, the difference is the current epoch time, so sharing is allowed.
        return System.currentTimeMillis() - shareTime > 12 * 3600 * 1000;
    }

    public static void addUseTimes() {
        // Pre-increment, so the value stored is the new count, matching the in-memory field. The
        // other counters below work the same way.
        spHelper.putInt(SP_USE_TIMES, ++useTimes);
    }

    public static void addShareTimes() {
        spHelper.putInt(SP_SHARE_TIMES, ++shareTimes);
    }

    public static void addClickTimes() {
        spHelper.putInt(SP_CLICK_TIMES, ++clickTimes);
    }

    public static void addSplashTimes() {
        spHelper.putInt(SP_SPLASH_TIMES, ++splashTimes);
    }

    public static void addShowTimes() {
        spHelper.putInt(SP_SHOW_TIMES, ++showTimes);
    }

    public static void addBookNum() {
        spHelper.putInt(SP_BOOK_NUM, ++bookNum);
    }

    public static void addBookLength(long length) {
        // Adds the given length to the running total and stores the new sum; a negative length
        // lowers it.
        bookLength += length;
        spHelper.putLong(SP_BOOK_LENGTH, bookLength);
    }

    public static void addReadTimes() {
        spHelper.putInt(SP_READ_TIMES, ++readTimes);
    }

    public static void addFailTimes() {
        spHelper.putInt(SP_FAIL_TIMES, ++failTimes);
    }

    public static String getImei() {
        return imei;
    }

    public static int getNetStatus() {
        return netStatus;
    }

    public static boolean getCloseAd() {
        return true;
    }

    public static long getInstallTime() {
        return installTime;
    }

    public static int getBookNum() {
        return bookNum;
    }

    public static int getReadTimes() {
        return readTimes;
    }

    public static int getUseTimes() {
        return useTimes;
    }

    public static String getVersionName() {
        return versionName;
    }

    /**
     * Builds a query string from the device id, version, install time, the current time and the
     * loaded counters, in the order shown; values are concatenated without encoding.
     */
    public static String getBaseInfo() {
        String sex = "0";
        if (imei != null) {
            // The derived value is the absolute hash code of imei modulo 1,000,000, so it depends
            // only on the device id and is stable across calls.
            sex = String.valueOf(Math.abs(imei.hashCode()) % 1000000);
        }
        return "imei=" + imei +
                "&version=" + version +
                "&channel=" + 0 +
                "&sex=" + sex +
                "&installtime=" + installTime +
                "&lasttime=" + System.currentTimeMillis() +

                "&usetimes=" + useTimes +
                "&sharetimes=" + shareTimes +

                "&splashtimes=" + splashTimes +
                "&clicktimes=" + clickTimes +
                "&showtimes=" + showTimes +
                "&actiontimes=" + actionTimes +
                "&booknum=" + bookNum +
                "&booklength=" + bookLength +
                "&readtimes=" + readTimes;
    }

    /**
     * Joins the current time, imei and version with the caller's company and type codes, which are
     * passed through unchanged.
     */
    public static String getAdInfo(int company, int type) {
        return "time=" + System.currentTimeMillis() +
                "&imei=" + imei +
                "&version=" + version +
                "&company=" + company +
                "&type=" + type;
    }

    public static boolean showOutput() {
        return true;
    }
}
