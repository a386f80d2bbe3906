/*
 * Tests GetDetail.execute, which fetches one chapter and writes its text into the book folder
 * keyed by the catalog URL, read back through BookSite.chapterFile. setUp builds three
 * ChapterBeans for /book/9/1001–1003.html and switches auto-next on. page() makes a chapter page
 * whose navigation always links the next chapter and which may add a 下一页 pager link. The cases
 * check how continuation pages join one file, that a 下一页 pointing at the next chapter is not
 * followed, and what a failed fetch leaves.
 */
package com.obvadex.sixbrowser.catalog;

import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.model.GetDetail;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** GetDetail: the chapter text it writes into the book folder, next-page continuation and a failed fetch. */
@RunWith(RobolectricTestRunner.class)
public class GetDetailTest {
    private BookSite site;
    private String catalogUrl;
    /**
     * JUnit makes a new instance per test, so this list starts empty for each setUp.
     */
    private final List<ChapterBean> catalog = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        site = new BookSite();
        catalogUrl = site.base + "/book/9/";
        for (int n = 1; n <= 3; n++) {
            ChapterBean chapter = new ChapterBean();
            chapter.setUrl(site.base + "/book/9/" + (1000 + n) + ".html");
            chapter.setTitle(BookSite.title(n));
            chapter.setPosition(n - 1);
            catalog.add(chapter);
        }
        ParamsUtils.setAutoNext(true);
    }

    @After
    public void tearDown() {
        site.close();
    }

    /**
     * The nav link points at 1001+n.html, the next chapter: n = 1 gives 1002.html.
     */
    private static String page(int n, String body, String next) {
        return "<html><head><title>" + BookSite.title(n) + "</title></head><body>"
                + "<div class=\"nav\"><a href=\"/book/9/\">目录</a> <a href=\"/book/9/" + (1001 + n) + ".html\">下一章</a></div>"
                + "<div id=\"content\">" + body + "</div>"
                + (next == null ? "" : "<div class=\"pager\"><a href=\"" + next + "\">下一页</a></div>") + "</body></html>";
    }

    @Test
    public void writesChapterTextAndFollowsNextPagesButNotIntoTheNextChapter() throws Exception {
        site.pages.put("/book/9/1001.html", page(1, "<p>第一页开头，风很大。</p><p>他说：“走吧。”</p>", "/book/9/1001_2.html"));
        // This second page's 下一页 leads to 1002.html, the next chapter's first page.
        site.pages.put("/book/9/1001_2.html", page(1, "<p>第二页，雨停了。</p><p>众人散去……</p>", "/book/9/1002.html"));
        site.pages.put("/book/9/1002.html", page(2, "<p>下一章的正文，不该出现。</p>", null));

        assertTrue(new GetDetail(catalogUrl, catalog).execute(catalog.get(0)));
        String text = BookSite.read(BookSite.chapterFile(catalogUrl, catalog.get(0).getUrl()));
        // Each paragraph gets its own line after the title, both pages join one text, and the file
        // ends with a blank line.
        assertEquals(BookSite.title(1) + "\n第一页开头，风很大。\n他说：“走吧。”\n第二页，雨停了。\n众人散去……\n\n", text);
        // The next chapter's page is never requested.
        assertEquals(Collections.frequency(site.requests, "/book/9/1002.html"), 0);
    }

    @Test
    public void failedFetchEndsTheChapterWithoutRepeatingThePreviousPage() throws Exception {
        // Only the first page is served; its 下一页 target does not exist.
        site.pages.put("/book/9/1001.html", page(1, "<p>只有这一页能打开。</p><p>后面的页面坏了。</p>", "/book/9/1001_2.html"));

        assertTrue(new GetDetail(catalogUrl, catalog).execute(catalog.get(0)));
        String text = BookSite.read(BookSite.chapterFile(catalogUrl, catalog.get(0).getUrl()));
        assertEquals(BookSite.title(1) + "\n只有这一页能打开。\n后面的页面坏了。\n\n", text);
        // The missing page is asked for once, and the first page's text is not written twice.
        assertEquals(1, Collections.frequency(site.requests, "/book/9/1001_2.html"));

        // Chapter 3's page is never served: execute reports false and its file holds only the
        // title and two newlines.
        assertFalse(new GetDetail(catalogUrl, catalog).execute(catalog.get(2)));
        assertEquals(BookSite.title(3) + "\n\n", BookSite.read(BookSite.chapterFile(catalogUrl, catalog.get(2).getUrl())));
    }
}
