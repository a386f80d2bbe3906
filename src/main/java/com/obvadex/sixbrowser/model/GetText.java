/*
 * Builds a reader-mode HTML view of a web page with jsoup: it finds the element holding the page's
 * main text and rebuilds that text as indented paragraphs. The page comes from HTML passed in, or
 * is fetched from the url. execute joins an escaped heading from getTitle, the body from getResult
 * and a navigation bar from getMore. getResult depends on getContent to pick the text block, and
 * canTranscode uses the same pick to judge whether the page is worth converting. When a fetch
 * fails, doc stays null, so getContent returns an empty body and getMore builds a bar with no
 * chapter or page links.
 */
package com.obvadex.sixbrowser.model;

import com.obvadex.sixbrowser.utils.LogUtils;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.utils.StaticUtils;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetText {
    /**
     * Tag passed to LogUtils when getResult logs the kept line range.
     */
    private final String TAG = GetText.class.getSimpleName();
    private Document doc;
    private String url;
    /**
     * Set only by the three-argument constructor; when present, getTitle returns it as is instead
     * of reading the page title.
     */
    private String title;

    public GetText(String html, String url) {
        // The url is the base URI, which lets getMore resolve relative links through abs:href.
        doc = Jsoup.parse(html, url);
        this.url = url;
    }

    public GetText(String html, String url, String title) {
        this.url = url;
        this.title = title;
        if (html != null) {
            doc = Jsoup.parse(html, url);
        } else {
            // With no HTML the page is fetched with a 20 second timeout; on IOException doc stays
            // null and the other methods see that null.
            try {
                doc = Jsoup.connect(url)
                        .timeout(20000)
                        .userAgent("Mozilla/5.0")
                        .get();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String execute() {
        String title = "<h3 style='font-size:20px;text-align:center;'>" + escapeHtml(getTitle()) + "</h3>";
        // The wrapper id is url.hashCode(), so one url always gets the same id, which can be
        // negative.
        String content = "<div id='" + url.hashCode() + "'>" + getResult(true) + "</div>";
        String more = getMore();
        return title + content + more;
    }

    public String getTitle() {
        String title;
        if (this.title != null) {
            title = this.title;
        } else {
            try {
                String pageTitle = doc.title();
                // Chapter-style titles keep the text from the first 第 on; "书名第五章 标题-站点" becomes
                // "第五章 标题-站点", then "第五章 标题" after the split on "-". Only text up to a second 第
                // survives.
                if (pageTitle.contains("第") && (pageTitle.contains("章") || pageTitle.contains("节") || pageTitle.contains("回"))) {
                    pageTitle = "第" + pageTitle.split("第")[1];
                }
                title = pageTitle.split("-")[0].split("_")[0];
            } catch (Exception e) {
                e.printStackTrace();
                // Also reached when doc is null, so the url serves as the heading.
                title = url;
            }
        }
        return title;
    }


    public String getMore() {
        String preChapter = "";
        String nextChapter = "";
        String catalog = "";
        String prePage = "";
        String nextPage = "";
        String toTop = "<span><a href='javascript:toTop();'>到顶部</a></span>";
        String transcodeInfo = "<p style='font-size:12px;text-align:center;'>" +
                "该网页已经过转码，点击访问<a href='" + escapeHtml(url) + "'>原网页</a></p>";

        if (doc != null) {
            // Each category keeps only its first match because of the equals("") guards, and links
            // whose resolved href does not start with http are skipped; the else-if chain puts a
            // link in one category at most.
            Elements tempElements = doc.select("a");
            for (int i = 0; i < tempElements.size(); i++) {
                String tempText = tempElements.get(i).text();
                String tempUrl = tempElements.get(i).attr("abs:href");
                if ((tempText.contains("上一章") || tempText.contains("上章") || tempText.contains("上一节")) && tempUrl.startsWith("http") && preChapter.equals("")) {
                    preChapter = tempUrl;
                } else if ((tempText.contains("下一章") || tempText.contains("下章") || tempText.contains("下一节")) && tempUrl.startsWith("http") && nextChapter.equals("")) {
                    nextChapter = tempUrl;
                } else if ((tempText.contains("上一页") || tempText.contains("上页") || tempText.contains("上一小节")) && tempUrl.startsWith("http") && prePage.equals("")) {
                    prePage = tempUrl;
                } else if ((tempText.contains("下一页") || tempText.contains("下页") || tempText.contains("下一小节") || tempText.equals(ParamsUtils.getNextPage(url))) && tempUrl.startsWith("http") && nextPage.equals("")) {
                    nextPage = tempUrl;
                } else if (tempText.contains("目录") && tempText.length() < 5 && (!preChapter.equals("") || !nextChapter.equals("") || !prePage.equals("") || !nextPage.equals("")) && tempUrl.startsWith("http") && catalog.equals("")) {
                    catalog = tempUrl;
                }
            }
        }
        if (!prePage.equals("")) {
            prePage = "<span><a href='" + escapeHtml(prePage) + "'>上一页</a></span>";
        }
        if (!nextPage.equals("")) {
            nextPage = "<span><a class='next' href='" + escapeHtml(nextPage) + "'>下一页</a></span>";
        }
        if (!catalog.equals("")) {
            catalog = "<span><a href='" + escapeHtml(catalog) + "'>目录</a></span>";
        }
        if (!preChapter.equals("")) {
            preChapter = "<span><a href='" + escapeHtml(preChapter) + "'>上一章</a></span>";
        }
        if (!nextChapter.equals("")) {
            // Only one link gets the 'next' class: the next-page link when there is one, otherwise
            // the next-chapter link.
            if (!nextPage.equals("")) {
                nextChapter = "<span><a href='" + escapeHtml(nextChapter) + "'>下一章</a></span>";
            } else {
                nextChapter = "<span><a class='next' href='" + escapeHtml(nextChapter) + "'>下一章</a></span>";
            }
        }

        return "<div style='font-size:16px;text-align:center;'>" + toTop + preChapter + prePage + catalog + nextPage + nextChapter + "</div>" + transcodeInfo;
    }

    public boolean canTranscode() {
        // getContent returns the chosen element's HTML with its tags, so the 500 counts markup
        // characters as well as text.
        return !StaticUtils.isReadMode(doc.title()) && getContent().length() > 500;
    }

    private String getContent() {
        // A page that could not be fetched has no doc and no content.
        if (doc == null) {
            return "";
        }
        //开始进行文章主体分析
        String result = "";
        Element resultElement = null;
        //先找到最大的article标识符
        Elements articleElements = doc.select("article");
        for (int i = 0; i < articleElements.size(); i++) {
            String content = articleElements.get(i).text();
            // A later article replaces the current pick when its text is longer than 90% of the
            // current one; 950 characters beats a current 1000 because 950 > 900. The floor of 10
            // characters keeps tiny elements out.
            if (content.length() > 10 && content.length() > 0.9 * result.length()) {
                result = content;
                resultElement = articleElements.get(i);
            }
        }
        // Divs are tried only when no article held more than 10 characters of text.
        if ("".equals(result)) {
            //先找到最大的div
            Elements divElements = doc.select("div");
            for (int i = 0; i < divElements.size(); i++) {
                String content = divElements.get(i).text();
                Elements contentHrefs = divElements.get(i).select("a");
                double hrefScale = 1000.0;
                if (contentHrefs != null && contentHrefs.size() != 0) {
                    // hrefScale is characters per link, computed with int division, and stays 1000
                    // when there are no links. 1600 characters over 10 links gives 160 and passes
                    // the cut of 150, while 1400 over 10 gives 140 and marks the div as a link
                    // list.
                    hrefScale = content.length() / contentHrefs.size();
                }
                // jsoup lists elements in document order, so an inner div holding over 80% of its
                // parent's text replaces the parent.
                if (hrefScale > 150 && content.length() > 10 && content.length() > 0.8 * result.length()) {
                    result = content;
                    resultElement = divElements.get(i);
                }
            }
        }
        // Spans, then table rows, use the same density and size rules, each tried only while every
        // earlier kind has found nothing.
        if ("".equals(result)) {
            //先找到最大的span
            Elements spanElements = doc.select("span");
            for (int i = 0; i < spanElements.size(); i++) {
                String content = spanElements.get(i).text();
                Elements contentHrefs = spanElements.get(i).select("a");
                double hrefScale = 1000.0;
                if (contentHrefs != null && contentHrefs.size() != 0) {
                    hrefScale = content.length() / contentHrefs.size();
                }
                if (hrefScale > 150 && content.length() > 10 && content.length() > 0.8 * result.length()) {
                    result = content;
                    resultElement = spanElements.get(i);
                }
            }
        }
        if ("".equals(result)) {
            //先找到最大的tr
            Elements trElements = doc.select("tr");
            for (int i = 0; i < trElements.size(); i++) {
                String content = trElements.get(i).text();
                Elements contentHrefs = trElements.get(i).select("a");
                double hrefScale = 1000.0;
                if (contentHrefs != null && contentHrefs.size() != 0) {
                    hrefScale = content.length() / contentHrefs.size();
                }
                if (hrefScale > 150 && content.length() > 10 && content.length() > 0.8 * result.length()) {
                    result = content;
                    resultElement = trElements.get(i);
                }
            }
        }

        // Callers get an empty string, never null, when nothing qualified.
        return resultElement != null ? resultElement.toString() : "";
    }

    public String getResult(boolean isHtml) {
        // Closing tags after which a line break is wanted in the extracted text.
        String[] replaceArray = {"</div>", "</p>", "<br>", "</br>", "<br/>", "<br />", "</span>", "</h1>", "</h2>", "</h3>", "</h4>", "</h5>", "</h6>"};

        String result = getContent();
        for (String element : replaceArray) {
            // jsoup's text() joins blocks with spaces, so the 【】 marker placed after each closing
            // tag survives the extraction and is later turned into a newline.
            if (result.contains(element))
                result = result.replace(element, element + "【】");
        }

        //进行text最后拆分
        String[] splitOther = Jsoup.parse(result).text()
                .replace(Jsoup.parse("&nbsp;").text(),"")
                .replace("　", "")
                .replace("【】【】", "【】")
                .replace("【】", "\n")
                .replace("\n\n", "\n")
                .split("\n");
        // The split above strips non-breaking and full-width spaces and collapses doubled markers.
        // It yields at least one element, so lastLine starts at a valid index.
        int firstLine = 0;
        int lastLine = splitOther.length - 1;
        for (int i = 0; i < splitOther.length; i++) {
            // In the first half of the lines, each short line (under 20 characters) that looks
            // like a chapter heading or a next link moves firstLine past it, so the last such
            // match wins; in 40 lines, a heading at index 3 gives firstLine 4.
            if (i < 0.5 * splitOther.length && splitOther[i].length() < 20 && (splitOther[i].contains("下一章") || splitOther[i].contains("下一页") || (splitOther[i].contains("第") && (splitOther[i].contains("章") || splitOther[i].contains("回") || splitOther[i].contains("节"))))) {
                firstLine = i + 1;
            }
            // In the second half only the first short previous-link or author-note line counts,
            // because lastLine must still hold its starting value; a match at index 35 of 40 gives
            // lastLine 34. When firstLine ends above lastLine, no lines are kept.
            if (i > 0.5 * splitOther.length && splitOther[i].length() < 20 && lastLine == splitOther.length - 1 && (splitOther[i].contains("上一章") || splitOther[i].contains("上一页") || (splitOther[i].contains("作者有话")))) {
                lastLine = i - 1;
            }
        }
        result = "";
        LogUtils.v(TAG, "起始行" + firstLine + "," + lastLine);
        for (int i = firstLine; i < lastLine + 1; i++) {
            result = result + splitOther[i] + "\n";
        }
        //去掉正文之前不含标点的内容
        String[] lineSplit = result.split("\n");
        int startLine = -1;
        for (int i = 0; i < lineSplit.length; i++) {
            // Each | binds tighter than &&, so this reads startLine == -1 && (any mark present);
            // the first line with sentence punctuation sets startLine, and the lines before it are
            // dropped.
            if (startLine == -1 && lineSplit[i].contains("。") | lineSplit[i].contains("？") | lineSplit[i].contains("！") | lineSplit[i].contains("……") | lineSplit[i].contains("“") | lineSplit[i].contains("—")
                    | lineSplit[i].contains(".") | lineSplit[i].contains("!")) {
                startLine = i;
            }
        }
        // With no punctuated line, every line is kept.
        if (startLine == -1)
            startLine = 0;
        result = "";
        for (int i = startLine; i < lineSplit.length; i++) {
            // Each kept line is trimmed and indented with two full-width spaces.
            result = result + "　　" + lineSplit[i].trim() + "\n";
        }
        // Removes lines that held only the indent.
        result = result.replace("\n　　\n", "\n");
        if (!isHtml) {
            // Plain-text output carries the title on its own first line.
            result = getTitle() + "\n" + result;
        } else {
            // Double quotes become single quotes first, so both come out as &#39;. Newlines are
            // swapped for paragraph tags after escaping, so the tags themselves stay unescaped.
            result = "<p>" + escapeHtml(result.replace("\"", "'")).replace("\n", "</p><p>") + "</p>";
        }
        return result;
    }

    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        // & is replaced first so the entities added by the later replacements are not escaped a
        // second time; null input returns null.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
