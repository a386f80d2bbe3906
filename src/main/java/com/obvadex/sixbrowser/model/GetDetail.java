/*
 * Extracts a chapter's readable text from web pages and appends it to one file per chapter.
 * execute calls getContent, which walks up to ten pages of the chapter. Each page is parsed from
 * the stored HTML or fetched, reduced to text by getText, and followed by getNextPage as long as a
 * continuation link is found that is not another chapter of the list. getText picks the content
 * element by text length and link density, then strips navigation lines near the top and bottom. A
 * static selector learned from one page is shared by every instance and reused on pages where no
 * candidate element is found.
 */
package com.obvadex.sixbrowser.model;

import android.text.TextUtils;

import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetDetail {
    /**
     * Shared by all instances: holds "#id" or ".class" of the last content element that had a
     * usable id or a unique class, and stays set until a later page overwrites it.
     */
    private static String selector;
    /**
     * The book's chapter list; getNextPage compares next-page links against its URLs.
     */
    private List<ChapterBean> list;
    private String bookDir;

    public GetDetail(String catalogUrl, List<ChapterBean> list) {
        this.list = list;
        // One directory per catalog URL, named by the URL's hash code; chapter files inside are
        // named the same way from each chapter URL.
        bookDir = ParamsUtils.getFilePath() + "/" + catalogUrl.hashCode();
        File dir = new File(bookDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Builds the chapter text and appends it to the chapter's file; returns true when the text,
     * including the title line, is over 10 characters. Write errors are printed and do not change
     * the result.
     */
    public boolean execute(ChapterBean listBean) {
        String filename = bookDir + "/" + listBean.getUrl().hashCode();
        String result = getContent(listBean);
        // Opened in append mode, so calling execute twice for one chapter stores its text twice.
        try (FileOutputStream fos = new FileOutputStream(filename, true)) {
            fos.write(result.getBytes());
            // occasionally append the configured signature line
            if (System.currentTimeMillis() % 10 == 0 && !TextUtils.isEmpty(ParamsUtils.getSign())) {
                String head = ParamsUtils.getSign() + "\n";
                fos.write(head.getBytes());
            }
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.length() > 10;
    }

    /**
     * Returns the absolute http URL of the first anchor whose text has next-page wording or equals
     * what ParamsUtils.getNextPage gives for the current URL; null when auto-next is off, the
     * document is null, or nothing matches.
     */
    private String getNextPage(String url, Document doc) {
        String nextPage = null;
        if (ParamsUtils.isAutoNext() && doc != null) {
            Elements tempElements = doc.select("a");
            for (int i = 0; i < tempElements.size(); i++) {
                String tempText = tempElements.get(i).text();
                // abs:href resolves relative links against the document's base URI, which is why
                // the first page is parsed with the chapter URL as base.
                String tempUrl = tempElements.get(i).attr("abs:href");
                if (nextPage == null && tempUrl.startsWith("http") && (tempText.contains("下一页") || tempText.contains("下页") || tempText.contains("第二页") || tempText.equals(ParamsUtils.getNextPage(url)) || tempText.contains("下一小节"))) {
                    nextPage = tempUrl;
                }
            }
            // a "next page" link that points to another chapter is not a continuation
            if (nextPage != null) {
                for (ChapterBean chapterBean : list) {
                    String chapterUrl = chapterBean.getUrl();
                    // Substring match both ways, so a link is rejected whether a chapter URL
                    // equals it, contains it or is contained in it.
                    if (chapterUrl.contains(nextPage) || nextPage.contains(chapterUrl)) {
                        return null;
                    }
                }
            }
        }
        return nextPage;
    }

    /**
     * Returns the title line followed by the text of every page reached, at most 10 pages.
     */
    private String getContent(ChapterBean listBean) {
        String name = listBean.getTitle();
        String nextPage = listBean.getUrl();
        Document doc = null;
        StringBuilder stringBuilder = new StringBuilder();
        // The first page uses the stored HTML when present, with the chapter URL as base so
        // absolute links resolve. If a page cannot be fetched, nothing is appended for it and the
        // loop ends.
        for (int pageNum = 0; nextPage != null && pageNum < 10; pageNum++) {
            doc = null;
            try {
                if (listBean.getHtml() != null && pageNum == 0) {
                    doc = Jsoup.parse(listBean.getHtml(), nextPage);
                } else {
                    doc = Jsoup.connect(nextPage).timeout(20 * 1000).userAgent("Mozilla/5.0").get();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            stringBuilder.append(getText(doc));
            // A null doc yields empty text and a null next page, so a failed fetch stops the loop.
            nextPage = getNextPage(nextPage, doc);
        }
        // Collapses newline pairs in one pass: "a\n\n\nb" becomes "a\n\nb".
        return name + "\n" + stringBuilder.toString().replace("\n\n", "\n") + "\n";
    }

    /**
     * Returns the cleaned text of one page, one trimmed line per paragraph, or an empty buffer for
     * a null document.
     */
    private StringBuffer getText(Document doc) {
        StringBuffer pageText = new StringBuffer();
        if (doc != null) {
            String result = "";
            Element resultElement = null;
            Elements articleElements = doc.select("article");
            for (int i = 0; i < articleElements.size(); i++) {
                String content = articleElements.get(i).text();
                // A later article replaces the best so far if its text is over 10 characters and
                // over 90% as long: with a 1000-character best, a 950-character article wins.
                if (content.length() > 10 && content.length() > 0.9 * result.length()) {
                    result = content;
                    resultElement = articleElements.get(i);
                }
            }
            if ("".equals(result)) {
                Elements divElements = doc.select("div");
                for (int i = 0; i < divElements.size(); i++) {
                    String content = divElements.get(i).text();
                    Elements contentHrefs = divElements.get(i).select("a");
                    // Characters of text per link; with no links it stays 1000, so the density
                    // test passes.
                    double hrefScale = 1000;
                    if (contentHrefs != null && contentHrefs.size() != 0) {
                        // Integer division before widening: 1210 characters with 10 links gives
                        // 121, which fails the 150 limit, so link-heavy blocks are skipped.
                        hrefScale = content.length() / contentHrefs.size();
                    }
                    // Divs need only 80% of the best length, and jsoup lists a child after its
                    // parent, so an inner div holding over 80% of its parent's text replaces the
                    // parent.
                    if (hrefScale > 150 && content.length() > 10 && content.length() > 0.8 * result.length()) {
                        result = content;
                        resultElement = divElements.get(i);
                    }
                }
            }
            // Spans, then table rows, are tried only when no earlier element type produced a
            // candidate, with the same tests.
            if ("".equals(result)) {
                Elements spanElements = doc.select("span");
                for (int i = 0; i < spanElements.size(); i++) {
                    String content = spanElements.get(i).text();
                    Elements contentHrefs = spanElements.get(i).select("a");
                    double hrefScale = 1000;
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
                Elements trElements = doc.select("tr");
                for (int i = 0; i < trElements.size(); i++) {
                    String content = trElements.get(i).text();
                    Elements contentHrefs = trElements.get(i).select("a");
                    double hrefScale = 1000;
                    if (contentHrefs != null && contentHrefs.size() != 0) {
                        hrefScale = content.length() / contentHrefs.size();
                    }
                    if (hrefScale > 150 && content.length() > 10 && content.length() > 0.8 * result.length()) {
                        result = content;
                        resultElement = trElements.get(i);
                    }
                }
            }
            // remember a unique selector for the content element so later pages can reuse it
            if (resultElement != null) {
                String id = resultElement.id();
                String cls = resultElement.className();
                // An id is preferred; a class is used only when exactly one element on this page
                // has it, otherwise the previous selector is kept.
                if (!TextUtils.isEmpty(id)) {
                    selector = "#" + id;
                } else if (!TextUtils.isEmpty(cls) && doc.getElementsByClass(cls).size() == 1) {
                    selector = "." + cls;
                }
            } else if (!TextUtils.isEmpty(selector)) {
                Elements elements = doc.select(selector);
                if (elements.size() == 1) {
                    resultElement = elements.first();
                }
            }
            String[] replaceArray = new String[]{"</div>", "</p>", "<br>", "</br>", "<br/>", "<br />", "</span>", "</h1>", "</h2>", "</h3>", "</h4>", "</h5>", "</h6>"};
            if (resultElement != null) {
                // The element's HTML replaces its plain text so that closing tags can be marked
                // before flattening; with no element, result stays empty.
                result = resultElement.toString();
            }
            // mark block ends so line breaks survive text extraction
            for (String element : replaceArray) {
                if (result.contains(element)) {
                    // The 【】 marker survives text extraction, which drops tags, and is turned into
                    // newlines below.
                    result = result.replace(element, element + "【】");
                }
            }
            // Drops non-breaking spaces (the character &nbsp; parses to) and full-width spaces.
            result = Jsoup.parse(result).text().replace(Jsoup.parse("&nbsp;").text(), "").replace("　", "");
            // Adjacent markers, as left by a closing tag followed directly by a line break, count
            // as one newline.
            result = result.replace("【】【】", "【】").replace("【】", "\n");
            result = result.replace("\n\n", "\n");
            String[] splitOther = result.split("\n");
            // Lines outside firstLine..lastLine are treated as page header and footer.
            int firstLine = 0, lastLine = splitOther.length - 1;
            for (int i = 0; i < splitOther.length; i++) {
                // Header test, first half only: a line under 20 characters with next-chapter or
                // next-page wording or a chapter-number pattern moves firstLine past it, so the
                // last such line wins. In 20 lines, a heading at index 3 sets firstLine to 4.
                if (i < 0.5 * splitOther.length && splitOther[i].length() < 20 && (splitOther[i].contains("下一章") || splitOther[i].contains("下一页") || (splitOther[i].contains("第") && (splitOther[i].contains("章") || splitOther[i].contains("回") || splitOther[i].contains("节"))))) {
                    firstLine = i + 1;
                }
                // Footer test, second half only: the first short line with previous-chapter,
                // previous-page or author's-note wording ends the text before it; later matches
                // are ignored because lastLine has already moved.
                if (i > 0.5 * splitOther.length && splitOther[i].length() < 20 && lastLine == splitOther.length - 1 && (splitOther[i].contains("上一章") || splitOther[i].contains("上一页") || splitOther[i].contains("作者有话"))) {
                    lastLine = i - 1;
                }
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = firstLine; i < lastLine + 1; i++) {
                if (i > firstLine + 2 && i < lastLine - 4) {
                    stringBuilder.append(splitOther[i]).append("\n");
                } else if (!splitOther[i].contains("章节") && !splitOther[i].contains("举报") && !splitOther[i].contains("收藏") && !splitOther[i].contains("推荐") && !splitOther[i].contains("本站") && !splitOther[i].contains("书评") && !splitOther[i].contains("作者") && !splitOther[i].contains("书签") && !splitOther[i].contains("阅读") && !splitOther[i].contains("/") && !splitOther[i].contains("www")) {
                    stringBuilder.append(splitOther[i]).append("\n");
                }
            }
            result = stringBuilder.toString();
            String[] lineSplit = result.split("\n");
            int startLine = -1;
            for (int i = 0; i < lineSplit.length; i++) {
                // Because | binds tighter than &&, this reads as startLine == -1 && (any mark):
                // the first line with sentence punctuation starts the text and earlier lines are
                // dropped.
                if (startLine == -1 && lineSplit[i].contains("。") | lineSplit[i].contains("？") | lineSplit[i].contains("！") | lineSplit[i].contains("……") | lineSplit[i].contains("“") | lineSplit[i].contains("—") | lineSplit[i].contains(".") | lineSplit[i].contains("!")) {
                    startLine = i;
                }
            }
            // With no punctuated line, every line is kept.
            if (startLine == -1) {
                startLine = 0;
            }
            for (int i = startLine; i < lineSplit.length; i++) {
                pageText.append(lineSplit[i].trim()).append("\n");
            }
        }
        return pageText;
    }

}
