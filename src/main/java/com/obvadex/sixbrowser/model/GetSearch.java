/*
 * Collects novel search results from web search pages and ranks them one per site. getSubMap fills
 * a static title-plus-author map from two book catalog sites. execute then fetches a results page,
 * parses it with one of two layouts, keeps entries matching the query, enriches them from that map
 * and passes them to array, which orders and deduplicates them. The static maps are shared by all
 * instances and only grow. subUrlSet belongs to one instance, so sites returned by an earlier call
 * on the same instance are left out of later ones.
 */
package com.obvadex.sixbrowser.model;

import android.text.TextUtils;

import com.obvadex.sixbrowser.bean.SearchBean;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.utils.StaticUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class GetSearch {
    private static HashMap<String, String> imgMap = new HashMap<>();
    /**
     * Keyed by title plus author; a later entry with the same key overwrites the earlier one.
     */
    private static HashMap<String, SearchBean> subMap = new HashMap<>();
    /**
     * Every result passed to array, keyed by URL, across all instances.
     */
    private static HashMap<String, SearchBean> resultMap = new HashMap<>();
    /**
     * Sites already emitted by this instance; array adds at most one result per site.
     */
    private HashSet<String> subUrlSet = new HashSet<>();

    public static HashMap<String, String> getImgMap() {
        return imgMap;
    }

    public static HashMap<String, SearchBean> getResultMap() {
        return resultMap;
    }

    /**
     * Returns at most one result per site. Novels go in first, so a site's novel entry wins over
     * its other entries, and results mentioning comics or audio books are dropped. For example, [A
     * (site x), B (site x, novel)] becomes [B, A, B] and then [B].
     */
    public List<SearchBean> array(List<SearchBean> list) {
        List<SearchBean> result = new ArrayList<>();
        // novels first, then everything else; duplicates per site are dropped below
        for (SearchBean element : list) {
            // Recorded before any filtering, so shielded or duplicate results are stored too.
            resultMap.put(element.getUrl(), element);
            String subUrl = element.getSuburl();
            if (!subUrlSet.contains(subUrl) && element.isNovel() && !element.getContent().contains("漫画") && !element.getContent().contains("听书") && !element.getContent().contains("有声")) {
                result.add(element);
            }
        }
        // Re-adds the novels as well, leaving duplicates that the site check below removes.
        for (SearchBean element : list) {
            String subUrl = element.getSuburl();
            if (!subUrlSet.contains(subUrl) && !element.getContent().contains("漫画") && !element.getContent().contains("听书") && !element.getContent().contains("有声")) {
                result.add(element);
            }
        }
        List<SearchBean> onePerSite = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            SearchBean searchBean = result.get(i);
            String suburl = searchBean.getSuburl();
            // Shielded sites are skipped; adding the site to subUrlSet here drops later entries
            // from it in this call and in future calls.
            if (!DataManager.getInstance().isShieldSet(suburl) && !subUrlSet.contains(suburl)) {
                subUrlSet.add(suburl);
                // Results from sites in the search set are marked recommended and moved to the
                // front, so among several such sites the last one processed comes first.
                if (DataManager.getInstance().isSearchSet(suburl)) {
                    searchBean.setRec(true);
                    onePerSite.add(0, searchBean);
                } else {
                    onePerSite.add(searchBean);
                }
            }
        }
        return onePerSite;
    }

    public HashMap<String, String> getImage() {
        return imgMap;
    }

    /**
     * Fills subMap from two catalog searches with a 2-second timeout each; a failed fetch, or an
     * item missing an expected element, is printed and skipped while the rest are kept.
     */
    public void getSubMap(String searchName) {
        String finalUrl = "";
        try {
            finalUrl = "http://www.yousuu.com/search/" + URLEncoder.encode(searchName, "UTF-8") + "?type=all";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Document doc = null;
        try {
            doc = Jsoup.connect(finalUrl).timeout(2000).userAgent("Mozilla/5.0").get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (doc != null) {
            Elements resultElements = doc.select(".booklist-item");
            for (int i = 0; i < resultElements.size(); i++) {
                try {
                    String urls = "";
                    String title;
                    String image;
                    String content = "";
                    String author = "";
                    String suburl = "yousuu.com";
                    urls = resultElements.get(i).select("a").get(0).attr("abs:href");
                    title = resultElements.get(i).select(".title").get(0).text().replace(" ", "");
                    image = resultElements.get(i).select("img").get(0).attr("src");
                    // Author is the abstract text before the word-count label, with the author
                    // label removed; this site gives no intro, so content stays empty.
                    author = resultElements.get(i).select(".abstract").get(0).text().split("字数:")[0].replace("作者: ", "").trim();
                    SearchBean searchBean = new SearchBean();
                    searchBean.setUrl(urls);
                    searchBean.setTitle(title);
                    searchBean.setSuburl(suburl);
                    searchBean.setAuthor(author);
                    searchBean.setContent(content);
                    searchBean.setImage(image);
                    subMap.put(title + author, searchBean);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            finalUrl = "http://book.qq.com/search/index/type/all/wd/" + URLEncoder.encode(searchName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        doc = null;
        try {
            doc = Jsoup.connect(finalUrl).timeout(2000).userAgent("Mozilla/5.0").get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (doc != null) {
            Elements resultElements = doc.select(".book");
            for (int i = 0; i < resultElements.size(); i++) {
                try {
                    String urls = "";
                    String title = "";
                    String image = "";
                    String content = "";
                    String author = "";
                    String suburl = "ubook.qq.com";
                    // The URL is built from the bid attribute of the heading's second link and the
                    // title is taken from its fourth, so an item with fewer than four links throws
                    // and is skipped.
                    urls = "http://ubook.qq.com/8/chapter.html?bid=" + resultElements.get(i).select("h3").get(0).select("a").get(1).attr("bid");
                    title = resultElements.get(i).select("h3").get(0).select("a").get(3).text();
                    image = resultElements.get(i).select("img").get(0).attr("src");
                    content = resultElements.get(i).select(".book_intro").get(0).text();
                    // The intro is cut to its first 60 characters.
                    if (content.length() > 60) {
                        content = content.substring(0, 60);
                    }
                    author = resultElements.get(i).select(".auth").get(0).text();
                    SearchBean searchBean = new SearchBean();
                    searchBean.setUrl(urls);
                    searchBean.setTitle(title);
                    searchBean.setSuburl(suburl);
                    searchBean.setAuthor(author);
                    searchBean.setContent(content);
                    searchBean.setImage(image);
                    subMap.put(title + author, searchBean);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches one results page with a 10-second timeout and returns matching results through
     * array; an unreachable page gives an empty list.
     */
    public List<SearchBean> execute(String bookName, String url) {
        List<SearchBean> resultList = new ArrayList<>();
        Document doc = null;
        try {
            doc = Jsoup.connect(url).timeout(10 * 1000).userAgent("Mozilla/5.0").get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (doc != null) {
            Elements resultElements;
            // The layout is chosen by host; the other layout matches only elements whose class
            // attribute is exactly res-list, not ones with extra classes.
            if (url.contains("www.baidu.com")) {
                resultElements = doc.select(".result").select(".c-container");
            } else {
                resultElements = doc.getElementsByAttributeValue("class", "res-list");
            }
            for (int i = 0; i < resultElements.size(); i++) {
                String urls = "";
                String title = "";
                String suburl = "";
                String content = "";
                // Default cover from app assets with a random 0–999 query value, so URLs differ
                // between results.
                String image = "file:///android_asset/resource/book_cover_default.png?imgid=" + ((int) (Math.random() * 1000));
                String more = "";
                if (url.contains("www.baidu.com")) {
                    try {
                        // A missing element makes first() return null; the NullPointerException
                        // leaves the fields not yet set as empty strings.
                        urls = resultElements.get(i).select("a").first().attr("href");
                        title = resultElements.get(i).select("a").first().text();
                        suburl = resultElements.get(i).getElementsByAttributeValue("class", "c-showurl").first().text();
                        content = resultElements.get(i).select(".c-abstract").first().text();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    try {
                        more = resultElements.get(i).select(".c-gap-bottom-small").first().text();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    // content becomes three lines: author, abstract, latest chapter
                    if (more.contains("作者")) {
                        // Keeps what follows the first author label, re-adds the label, drops
                        // non-breaking spaces and everything from the update-time label on. A
                        // missing latest-chapter label gets an unknown placeholder, and a newline
                        // is put before that label so content has three lines.
                        more = "作者" + more.split("作者")[1].replace(Jsoup.parse("&nbsp;").text(), "");
                        if (!content.contains("最新章节：")) {
                            content += "最新章节：未知";
                        }
                        more = more.split("更新时间")[0];
                        content = more + "\n" + content.replace("最新章节：", "\n最新章节：");
                    } else {
                        // With no author info, placeholders keep the three-line shape.
                        content = "作者：未知" + "\n" + content + "\n最新章节：未知";
                    }
                } else {

                    try {
                        urls = resultElements.get(i).select("a").first().attr("data-url");
                        title = resultElements.get(i).select("a").first().text();
                        suburl = resultElements.get(i).select("cite").first().text().replace("...", "").split(">")[0];
                        content = resultElements.get(i).select(".res-desc").first().text();
                        more = resultElements.get(i).select(".info").first().text();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    try {
                        image = resultElements.get(i).select(".res-comm-img").first().select("img").first().attr("data-isrc");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    // Only entries whose info has the start-reading text are used; the others get
                    // empty content, which splits into one line and is rejected below.
                    if (more.contains("开始阅读")) {
                        more = more.replace("开始阅读", "").split("状态")[0].split("类型")[0].replace(" ", "");
                        content = more + "\n" + content.replace("最新章节", "\n最新章节").split("更新时间")[0];
                        // Spaces are removed and ASCII colons made full-width so the label
                        // prefixes stripped below match.
                        content = content.replace(" ", "").replace(":", "：");
                    } else {
                        content = "";
                    }
                }
                String[] contentArray = content.split("\n");
                // A result needs a URL, a title, a site and at least three content lines: author,
                // intro, latest chapter.
                if (!"".equals(urls) && !"".equals(title) && !"".equals(suburl) && contentArray.length >= 3) {
                    String author = contentArray[0].replace("作者：", "");
                    content = contentArray[1];
                    String recent = contentArray[2].replace("最新章节：", "");

                    // Round brackets become full-width before the title is passed to
                    // StaticUtils.splitTitle with the author.
                    title = StaticUtils.splitTitle(title.replace("(", "（"), author);
                    suburl = StaticUtils.getHost(suburl, true);
                    // A catalog match by title plus author supplies the cover, with a random query
                    // value, and its intro when that is non-empty.
                    if (subMap.get(title + author) != null) {
                        image = subMap.get(title + author).getImage() + "?imgid=" + ((int) (Math.random() * 1000));
                        String subContent = subMap.get(title + author).getContent();
                        if (!TextUtils.isEmpty(subContent)) {
                            content = subContent;
                        }
                    }
                    // Only results whose title or author contains the query are kept.
                    if (title.contains(bookName) || author.contains(bookName)) {
                        SearchBean searchBean = new SearchBean();
                        searchBean.setUrl(urls);
                        // Counted as a novel unless the author is exactly the unknown placeholder.
                        searchBean.setNovel(!author.equals("未知"));
                        searchBean.setTitle(title);
                        searchBean.setSuburl(suburl);
                        searchBean.setAuthor(author);
                        searchBean.setContent(content);
                        searchBean.setRecent(recent);
                        searchBean.setImage(image);
                        resultList.add(searchBean);
                        // Results of the second layout with a known author are added to subMap, so
                        // later lookups with the same title and author reuse them.
                        if (!url.contains("www.baidu.com") && !author.contains("未知")) {
                            subMap.put(title + author, searchBean);
                        }
                    }
                }
            }
        }
        // Orders and deduplicates against this instance's subUrlSet.
        return array(resultList);
    }

}
