package com.obvadex.sixbrowser.home;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.activity.SearchBookActivity;
import com.obvadex.sixbrowser.bean.FileBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.bean.RecordBean;
import com.obvadex.sixbrowser.bean.SearchBean;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.model.GetSearch;
import com.obvadex.sixbrowser.utils.JSUtils;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the book jobs rest on: DataManager's shelf, record and tile tables; search2Url; GetSearch's filter. */
@RunWith(RobolectricTestRunner.class)
public class BookRulesTest {

    private DataManager data;

    @Before
    public void setUp() throws Exception {
        Book.freshData();
        data = DataManager.getInstance();
    }

    @After
    public void tearDown() {
        GetSearch.getResultMap().clear();
    }

    private static File txt(String name, long age) throws Exception {
        File f = new File(ParamsUtils.getFilePath(), name);
        try (FileWriter w = new FileWriter(f)) {
            w.write("正文");
        }
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    @Test
    public void shelfListJoinsTheInfoTableWithTheTxtFilesOfTheBookFolder() throws Exception {
        File old = txt("旧书.txt", 3600000);
        File read = txt("在读.txt", 60000);
        File folder = new File(ParamsUtils.getFilePath(), "123");
        folder.mkdirs();
        Book.shelve(folder.getAbsolutePath(), "http://127.0.0.1:9/缓存书/", "缓存书", 1, "第1章", "第2章", "第3章");
        Book.shelve(read.getAbsolutePath(), "http://127.0.0.1:9/在读/", "在读", 0, "开头");
        Book.shelve(new File(ParamsUtils.getFilePath(), "gone").getAbsolutePath(), "http://127.0.0.1:9/x/", "已删", 0, "x");

        List<FileBean> shelf = data.getBookList();
        List<String> names = new ArrayList<>();
        for (FileBean b : shelf) {
            names.add(b.getName());
        }
        assertEquals("newest first, each book once, missing files left out", java.util.Arrays.asList("缓存书", "在读", "旧书"), names);
        assertEquals(-1, shelf.get(0).getSize());
        assertEquals("上次阅读：第2章", shelf.get(0).getChapter());
        assertEquals("最新章节：第3章", shelf.get(0).getLast());
        assertEquals("上次阅读：开头", shelf.get(1).getChapter());
        assertEquals("暂无阅读记录", shelf.get(2).getChapter());
        assertEquals(old.length(), shelf.get(2).getSize());

        data.renameBook("改名", folder.getAbsolutePath());
        data.changeCover("http://127.0.0.1:9/c.png", folder.getAbsolutePath());
        InfoBean info = data.getInfo(folder.getAbsolutePath(), null);
        assertEquals("改名", info.getName());
        assertEquals("http://127.0.0.1:9/c.png", info.getImage());
        data.deleteBook(folder.getAbsolutePath());
        assertEquals(null, data.getInfo(folder.getAbsolutePath(), null));
        assertTrue(data.getChapterList(folder.getAbsolutePath()).isEmpty());
    }

    @Test
    public void recordTableKeepsOneHistoryRowPerUrlAndSkipsReadPagesAndOldHistory() throws Exception {
        data.database.execSQL("insert into record(time,type,url,title,ico) values(?,?,?,?,?)",
                new Object[]{System.currentTimeMillis() - 6L * 24 * 3600 * 1000, 1, "http://127.0.0.1:9/old", "旧", ""});
        data.database.execSQL("insert into record(time,type,url,title,ico) values(?,?,?,?,?)",
                new Object[]{System.currentTimeMillis() - 7L * 24 * 3600 * 1000, 0, "http://127.0.0.1:9/fav", "藏", ""});
        Book.freshData();
        data = DataManager.getInstance();
        assertTrue("history over 5 days old is dropped at start", data.getRecordList(1).isEmpty());
        assertEquals(1, data.getRecordList(0).size());

        data.saveHistory("http://127.0.0.1:9/a", "甲");
        Thread.sleep(3);
        data.saveHistory("http://127.0.0.1:9/b", "乙");
        Thread.sleep(3);
        data.saveHistory("http://127.0.0.1:9/a", "甲二");
        data.saveHistory("http://127.0.0.1:9/c", "[阅读]第一章");
        data.saveHistory("http://127.0.0.1:9/d", "");
        data.saveHistory("http://www.lkong.cn/", "搜索");
        List<RecordBean> history = data.getRecordList(1);
        assertEquals(2, history.size());
        assertEquals("甲二", history.get(0).getTitle());
        assertEquals("乙", history.get(1).getTitle());

        data.renameRecord("新名", history.get(1).getTime());
        data.deleteRecord(history.get(0).getTime());
        history = data.getRecordList(1);
        assertEquals(1, history.size());
        assertEquals("新名", history.get(0).getTitle());
    }

    @Test
    public void tileTableSeedsTheDefaultsOnceAndAddsAndDeletesSingleTiles() {
        List<RecordBean> first = data.initHome();
        assertEquals(12, first.size());
        assertEquals("添加", first.get(11).getTitle());
        assertEquals("", first.get(11).getUrl());
        List<RecordBean> again = data.initHome();
        assertEquals("the stored defaults read back whole", 12, again.size());

        data.addHomeTuijian("甲", "http://127.0.0.1:9/a", 1);
        data.addHomeTuijian("乙", "http://127.0.0.1:9/b", 2);
        List<RecordBean> tiles = data.initHome();
        assertEquals(14, tiles.size());
        assertEquals("添加", tiles.get(13).getTitle());
        data.deleteHomeTuijian(tiles.get(11).getTime());
        tiles = data.initHome();
        assertEquals(13, tiles.size());
        assertEquals("乙", tiles.get(11).getTitle());
    }

    @Test
    public void search2UrlTurnsAWordIntoTheBookSearchAndAnAddressIntoAUrl() {
        assertEquals("javascript:local_obj.searchBook('斗破');", JSUtils.search2Url("search://?value=%E6%96%97%E7%A0%B4"));
        assertEquals("javascript:local_obj.searchBook('a\\u0027b\\u0029\\u003b');", JSUtils.search2Url("search://?value=a'b);"));
        assertEquals("http://m.qidian.com/book", JSUtils.search2Url("search://?value=m.qidian.com/book"));
        assertEquals("https://a.example/x", JSUtils.search2Url("search://?value=https://a.example/x"));
    }

    @Test
    public void searchResultsKeepOneNovelPerSiteRecommendedFirstWithoutComicsOrShieldedSites() throws Exception {
        Pages pages = new Pages();
        try {
            data.addSite(DataManager.SITE_SEARCH, "rec.example", "");
            data.addSite(DataManager.SITE_SHIELD, "shield.example", "");
            String rows = Pages.soRow("http://novel.example/1/", "斗破苍穹", "novel.example", "天蚕土豆", "少年萧炎")
                    + Pages.soRow("http://novel.example/2/", "斗破苍穹全本", "novel.example", "天蚕土豆", "又一个")
                    + Pages.soRow("http://comic.example/1/", "斗破苍穹漫画", "comic.example", "改编社", "漫画版")
                    + Pages.soRow("http://shield.example/1/", "斗破苍穹", "shield.example", "天蚕土豆", "屏蔽")
                    + Pages.soRow("http://other.example/1/", "武动乾坤", "other.example", "天蚕土豆二", "别的书")
                    + Pages.soRow("http://rec.example/1/", "斗破苍穹", "rec.example", "天蚕土豆", "推荐站");
            rows += "<li class=\"res-list\"><h3><a data-url=\"http://plain.example/1/\">斗破苍穹</a></h3>"
                    + "<p class=\"res-desc\">没有作者信息</p><cite>plain.example</cite></li>";
            pages.pages.put("www.so.com/s", Pages.page("斗破", "<ul>" + rows + "</ul>"));
            List<SearchBean> found = new GetSearch().execute("斗破", "http://www.so.com/s?q=x");
            List<String> urls = new ArrayList<>();
            for (SearchBean b : found) {
                urls.add(b.getUrl());
            }
            assertEquals(java.util.Arrays.asList("http://rec.example/1/", "http://novel.example/1/"), urls);
            assertEquals("天蚕土豆", found.get(1).getAuthor());
            assertEquals("第1000章大结局", found.get(1).getRecent());
            assertTrue(found.get(1).isNovel());
        } finally {
            pages.stop();
        }
    }

    @Test
    public void appendedResultsKeepQuotesBackslashesLineBreaksAndTagsAsPlainText() {
        SearchBean bean = new SearchBean();
        bean.setUrl("http://novel.example/1/?a=1&b=2");
        bean.setTitle("斗破苍穹\"三年之约\"");
        bean.setAuthor("天蚕\\土豆");
        bean.setContent("少年<萧炎>\n出场");
        bean.setRecent("第1章");
        bean.setSuburl("novel.example");
        bean.setImage("http://img.example/1.jpg");
        bean.setNovel(true);
        String js = JSUtils.nextSearchHtml(java.util.Collections.singletonList(bean), true);
        String html = new Gson().fromJson(js.substring(js.indexOf("+\"") + 1, js.lastIndexOf(';')), String.class);
        assertTrue(html, html.contains("<a href='http://novel.example/1/?a=1&amp;b=2'>") && html.contains("斗破苍穹&quot;三年之约&quot;")
                && html.contains("作者：天蚕\\土豆") && html.contains("少年&lt;萧炎&gt;\n出场"));
    }

    @Test
    public void aResultLinkAnsweredWithoutLocationOpensAsItIs() throws Exception {
        Pages pages = new Pages();
        String link = "http://www.baidu.com/link?url=1";
        pages.pages.put("www.so.com/s", Pages.page("斗破", "<ul>" + Pages.soRow(link, "斗破苍穹", "novel.example", "天蚕土豆", "少年") + "</ul>"));
        ActivityController<SearchBookActivity> c = Robolectric.buildActivity(SearchBookActivity.class,
                new Intent().putExtra("key", "斗破").putExtra("title", "斗破")).setup();
        try {
            RecyclerView list = c.get().findViewById(R.id.recyclerview);
            Book.await(() -> list.getAdapter().getItemCount() > 0);
            Book.row(list, 0).performClick();
            Book.await(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
            InfoBean info = (InfoBean) shadowOf(c.get()).getNextStartedActivity().getSerializableExtra("PREINFO");
            assertEquals(link, info.getUri());
        } finally {
            c.pause().stop().destroy();
            pages.stop();
        }
    }
}
