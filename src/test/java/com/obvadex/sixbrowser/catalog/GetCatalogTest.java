/*
 * Checks GetCatalog's parsing straight from HTML strings and a page URL: which links form the
 * chapter list, what the next catalog page is, site-specific sort and reversal, and catalogs split
 * over many blocks. page() wraps a body in a document titled 测试书_小站 with a fixed navigation bar,
 * and links() renders chapter anchors numbered 1000+n inside a given tag. The second and third
 * cases of the first test rely on the place GetCatalog remembered from a parse before, so their
 * order matters. One test registers rules in DataManager's singleton, which GetCatalog then reads
 * for the same URL.
 */
package com.obvadex.sixbrowser.catalog;

import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.model.GetCatalog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.obvadex.sixbrowser.catalog.BookSite.range;
import static com.obvadex.sixbrowser.catalog.BookSite.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** GetCatalog's rules: which links are the chapter list, the next catalog page, sort/reverse per site, long catalogs. */
@RunWith(RobolectricTestRunner.class)
public class GetCatalogTest {
    /**
     * Three site links in every page that must never count as chapters.
     */
    private static final String NAV = "<div class=\"nav\"><a href=\"/\">首页</a> <a href=\"/top.html\">排行榜单</a>"
            + " <a href=\"/login.html\">登录</a></div>";
    /**
     * Used here only for its base URL and closed after each test.
     */
    private BookSite site;

    @Before
    public void setUp() throws Exception {
        site = new BookSite();
    }

    @After
    public void tearDown() {
        site.close();
    }

    /**
     * With tag "dd", dir "/book/8/" and n = 3 this gives <dd><a href="/book/8/1003.html">, the
     * title of 3, </a></dd>.
     */
    private static String links(String tag, String dir, int[] numbers) {
        StringBuilder sb = new StringBuilder();
        for (int n : numbers) {
            sb.append('<').append(tag).append("><a href=\"").append(dir).append(1000 + n).append(".html\">")
                    .append(BookSite.title(n)).append("</a></").append(tag).append('>');
        }
        return sb.toString();
    }

    private static String page(String body) {
        return "<html><head><title>测试书_小站</title></head><body>" + NAV + body + "</body></html>";
    }

    /**
     * Titles in catalog order, so list equality checks order too.
     */
    private static List<String> titlesOf(List<ChapterBean> chapters) {
        List<String> titles = new ArrayList<>();
        for (ChapterBean chapter : chapters) {
            titles.add(chapter.getTitle());
        }
        return titles;
    }

    @Test
    public void findsTheChapterListAndRemembersWhereItWas() {
        // A dl list; the site's navigation and the "下一页" link after the chapters are not chapters.
        String dl = page("<div id=\"chapters\"><dl><dt>正文</dt>" + links("dd", "/book/8/", range(1, 25))
                + "<dd><a href=\"/book/8/index_2.html\">下一页</a></dd><dd><a href=\"/app.html\">客户端下载</a></dd></dl></div>");
        GetCatalog catalog = new GetCatalog(dl, site.base + "/book/8/");
        // The 下一页 and 客户端下载 rows in the same dl are left out, giving chapters 1–25 only.
        assertEquals(titles(range(1, 25)), titlesOf(catalog.getCatalog()));
        // From the page title 测试书_小站 only the part before the underscore is expected.
        assertEquals("测试书", catalog.getTitle());

        // A ul list of 20 with a next page is taken as the catalog and its place is remembered; on the next page the
        // remembered list wins over a larger block of other links.
        String first = page("<div class=\"page\"><a href=\"/book/9/index_2.html\">下一页</a></div><div id=\"list\"><ul>"
                + links("li", "/book/9/", range(1, 20)) + "</ul></div>");
        // 20 items with a 下一页 link on the page: enough to be taken as the catalog and remembered.
        assertEquals(titles(range(1, 20)), titlesOf(new GetCatalog(first, site.base + "/book/9/").getCatalog()));
        String second = page("<div id=\"list\"><ul>" + links("li", "/book/9/", range(21, 27)) + "</ul></div>"
                + "<div class=\"hot\">" + links("p", "/other/", range(1, 30)) + "</div>");
        // Parsed with the index_2.html URL; the 30 other links outnumber the 7 chapters, yet the
        // remembered list wins.
        assertEquals(titles(range(21, 27)), titlesOf(new GetCatalog(second, site.base + "/book/9/index_2.html").getCatalog()));
        // A page where the remembered place holds no chapter links: the list is looked for as on a new site.
        String third = page("<div id=\"list\"><p>简介</p></div><div id=\"chapters\"><dl>" + links("dd", "/book/6/", range(1, 12)) + "</dl></div>");
        assertEquals(titles(range(1, 12)), titlesOf(new GetCatalog(third, site.base + "/book/6/").getCatalog()));
    }

    @Test
    public void findsTheNextCatalogPage() {
        String url = site.base + "/book/9/";
        assertEquals(site.base + "/book/9/index_2.html",
                new GetCatalog(page("<a href=\"index_2.html\">下一页</a>"), url).getNextUrl());
        assertEquals("javascript:$('#nextp').click()",
                new GetCatalog(page("<span id=\"nextp\">下页</span>"), url).getNextUrl());
        assertEquals("javascript:load(2)",
                new GetCatalog(page("<button onclick=\"load(2)\">下一页</button>"), url).getNextUrl());
        // A select of page ranges on a page with a script gives a change to the option with value
        // 1.
        assertEquals("javascript:$('select').val(1).change()", new GetCatalog(page("<script>$(function(){});</script>"
                + "<select><option value=\"0\">1-50</option><option value=\"1\">51-100</option></select>"), url).getNextUrl());
        // 下一章 means the next chapter, not the next catalog page, so no next URL.
        assertNull(new GetCatalog(page("<a href=\"index_2.html\">下一章</a>"), url).getNextUrl());
        // The two sites that page by scrolling: only when no next link was found.
        assertEquals("javascript:document.body.scrollTop=document.body.scrollHeight",
                new GetCatalog(page(""), "http://wap.cmread.com/b/1/").getNextUrl());
        // A site that pages by scrolling still returns the 下一页 link it found.
        assertEquals("http://m.zhangyue.com/b/1/index_2.html",
                new GetCatalog(page("<a href=\"index_2.html\">下一页</a>"), "http://m.zhangyue.com/b/1/").getNextUrl());
    }

    @Test
    public void sortAndReverseFollowTheSiteLists() {
        // Chapters shuffled in groups of three, so page order and sorted order differ everywhere.
        int[] pageOrder = {3, 1, 2, 6, 4, 5, 9, 7, 8, 12, 10, 11};
        String html = page("<div id=\"toc\"><ul>" + links("li", "/book/7/", pageOrder) + "</ul></div>");
        String url = site.base + "/book/7/";
        String otherSite = "http://other.example/book/7/";
        // Only this URL gets the sort rule; the same HTML from another site keeps page order.
        DataManager.getInstance().addSite(DataManager.SITE_SORT, url, "");
        assertEquals(titles(range(1, 12)), titlesOf(new GetCatalog(html, url).getCatalog()));
        assertEquals(titles(pageOrder), titlesOf(new GetCatalog(html, otherSite).getCatalog()));
        // URLs with more than 19 digits in all sort too.
        String longHtml = page("<div id=\"toc\"><ul>" + links("li", "/book/77777/", pageOrder) + "</ul></div>");
        // Long.MAX_VALUE has 19 digits, so this covers digit strings that would not fit a long.
        assertEquals(titles(range(1, 12)), titlesOf(new GetCatalog(longHtml, site.base + "/book/77777/").getCatalog()));

        // The URL keeps its sort rule, so the expected result is sorted 1–12 reversed, not page
        // order reversed.
        DataManager.getInstance().addSite(DataManager.SITE_REVERSAL, url, "");
        int[] reversed = {12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
        List<ChapterBean> chapters = new GetCatalog(html, url).getCatalog();
        assertEquals(titles(reversed), titlesOf(chapters));
        List<String> all = titlesOf(new GetCatalog(html, url).getAllUrls());
        // getAllUrls may list more entries, so only its first 12 are compared with the reversed
        // chapters.
        assertEquals(titles(reversed), all.subList(0, 12));
    }

    @Test
    public void keepsLongCatalogsInOrder() {
        StringBuilder list = new StringBuilder("<div id=\"wrap\">");
        // Block 0 holds chapters 1–50 and block 4 chapters 201–250, each followed by a 会员专区 link.
        for (int block = 0; block < 5; block++) {
            list.append("<ul>").append(links("li", "/book/5/", range(block * 50 + 1, block * 50 + 50)))
                    .append("<li><a href=\"/vip/").append(block).append(".html\">会员专区").append(block).append("</a></li></ul>");
        }
        List<ChapterBean> chapters = new GetCatalog(page(list.append("</div>").toString()), site.base + "/book/5/").getCatalog();
        // All 250 chapters come back in block order, and none of the five 会员专区 links.
        assertEquals(titles(range(1, 250)), titlesOf(chapters));
    }
}
