/*
 * Extracts a chapter catalog from a web page parsed with Jsoup, from either supplied markup or a
 * fetch of the URL, and renders it as a plain HTML link list with paging controls. getCatalog does
 * the main work. It tries a remembered container selector first, then ul/ol lists on pages where
 * getNextUrl finds a next-page control, then the div with the most list-like links. It then
 * filters the anchors, rewrites titles, drops duplicates and trims navigation links at both ends.
 * The mode field, written by getTempElements and getCatalog, decides whether the chosen anchors
 * are kept as they are or filtered by URL directory pattern in intelList. Per-site sort and
 * reverse flags, read in the constructor, are applied last by getCatalog and getAllUrls.
 */
package com.obvadex.sixbrowser.model;

import android.text.TextUtils;
import android.util.Log;

import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.utils.StaticUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetCatalog {

    /**
     * Page address. It is the Jsoup base URI, so the "abs:href" lookups resolve against it; it is
     * also the title fallback and is used for the per-host checks in getNextUrl.
     */
    private String url;
    /**
     * Raw markup when it was passed to the constructor, null when the page was fetched. getNextUrl
     * skips its select-box fallback when this is null, and getCatalog's ul/ol stage then accepts
     * no list.
     */
    private String html;
    /**
     * Parsed page; stays null if parsing or the fetch threw.
     */
    private Document doc;
    /**
     * Static, so a container selector recorded by setSelector while reading one page is tried
     * first by getCatalog in every later instance, until another page overwrites it.
     */
    private static String selector;
    /**
     * 0 means the chosen anchors are kept as they are; 1 and 2 both send them through intelList.
     * Every getTempElements call on a non-null element overwrites it.
     */
    private int mode = 1;
    /**
     * Minimum anchor count for a group to count as a catalog, used by getTempElements and
     * getCatalog.
     */
    private int minNum = 10;
    /**
     * Back-to-top paragraph. getNextPage also uses this exact string as its "nothing found yet"
     * marker.
     */
    private String toTop = "<p style='font-size:14px;text-align:center;'>"
            + "<span><a href='javascript:toTop();'>到顶部</a></span>"
            + "</p>";
    /**
     * Per-site flag for the current url; when set, the list is reversed after any sort.
     */
    private boolean isReversal = false;
    /**
     * Per-site flag for the current url; when set, the list is sorted by StaticUtils.arrayAsUrl
     * before any reversal.
     */
    private boolean isSort = false;

    /**
     * Supplied markup is parsed against url. Otherwise the page is fetched with a 20 second
     * timeout. A failure is only printed and leaves doc null, and the site flags are read either
     * way.
     */
    public GetCatalog(String html, String url) {
        if (html != null) {
            try {
                this.html = html;
                this.doc = Jsoup.parse(html, url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                this.doc = Jsoup.connect(url).timeout(20000).userAgent("Mozilla/5.0").get();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.url = url;
        this.isReversal = DataManager.getInstance().isReversalSet(url);
        this.isSort = DataManager.getInstance().isSortSet(url);
    }

    /**
     * Works in place and returns the same list; null or empty input comes back unchanged. For each
     * index i, scanning from the end down to 1, the first earlier entry with an equal URL is
     * removed, and the scan then moves to i-1. For example, URLs [A,B,A] give [B,A], so the later
     * copy survives.
     */
    public static List<ChapterBean> clearRepeat(List<ChapterBean> urls) {
        if (urls == null || urls.size() == 0) {
            return urls;
        } else {
            for (int i = urls.size() - 1; i > 0; i--) {
                boolean repeat = false;
                for (int j = 0; !repeat && j < i; j++) {
                    if (urls.get(i).getUrl().equals(urls.get(j).getUrl())) {
                        urls.remove(j);
                        repeat = true;
                    }
                }
            }
            return urls;
        }
    }

    // 是否为合适转码内容
    public boolean canTranscode() {
        // getCatalog runs the full extraction here, so at least 20 entries are needed. A title
        // that StaticUtils.isReadMode accepts rejects the page whatever the catalog size.
        if (StaticUtils.isReadMode(doc.title()) || getCatalog().size() <= 19) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns "" when doc is null or the catalog is empty. Otherwise it returns the link list,
     * then the getNextPage block, then a notice linking back to url. All URLs and titles are
     * HTML-encoded.
     */
    public String execute() {
        String transcodeInfo = "<p style='font-size:12px;text-align:center;'>该网页已经过转码，点击访问"
                + "<a href='" + TextUtils.htmlEncode(this.url) + "'>原网页</a></p>";
        if (doc != null) {
            List<ChapterBean> catalogList = getCatalog();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("<div class='list'>");
            if (catalogList == null || catalogList.size() == 0) {
                return "";
            } else {
                for (ChapterBean urlBean : catalogList) {
                    // Each paragraph id is the hash code of its URL, so entries with equal URLs
                    // would share an id.
                    int id = urlBean.getUrl().hashCode();
                    stringBuilder.append("<p id='")
                            .append(id)
                            .append("'>")
                            .append("<a href='")
                            .append(TextUtils.htmlEncode(urlBean.getUrl()))
                            .append("'>")
                            .append(TextUtils.htmlEncode(urlBean.getTitle()))
                            .append("</a>")
                            .append("</p>");
                }
                Log.e("TAGS","执行到提取完目录");
                stringBuilder.append("</div>");
            }
            // Appended after the list div is closed. It is either the bare back-to-top paragraph
            // or one that also holds the next-page link.
            stringBuilder.append(getNextPage());
            stringBuilder.append(transcodeInfo);
            return stringBuilder.toString();
        }
        return "";
    }

    /**
     * Scans every anchor and keeps the first one whose text contains either next-page label and
     * whose absolute href starts with "http". It then wraps that link in a paragraph next to the
     * back-to-top link. If none qualifies, the toTop paragraph itself is returned.
     */
    private String getNextPage() {
        String nextPageUrl = toTop;
        if (doc != null) {
            try {
                Elements tempElements;
                tempElements = doc.select("a");
                if (tempElements != null && tempElements.size() != 0) {
                    for (int i = 0; i < tempElements.size(); i++) {
                        String tempText = tempElements.get(i).text();
                        String tempUrl = tempElements.get(i).attr("abs:href");
                        // A substring test, unlike nextUrl, which needs the text to match exactly.
                        if (tempText.contains("下一页") || tempText.contains("下页")) {
                            if (tempUrl.startsWith("http")) {
                                 // Once nextPageUrl differs from toTop, later matches are ignored.
                                 if (nextPageUrl.equals(toTop)) {
                                     nextPageUrl = tempUrl;
                                 }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!nextPageUrl.equals(toTop)) {
            nextPageUrl = "<p style='font-size:14px;text-align:center;'>"
                    + "<span><a href='javascript:toTop();'>到顶部</a></span>"
                    + "<span><a class='next' href='" + TextUtils.htmlEncode(nextPageUrl) + "'>加载下一页</a></span>"
                    + "</p>";
        }
        return nextPageUrl;
    }

    // 获取下一页链接
    public String getNextUrl() {
        // Returns an http URL, or a script prefixed with "javascript:", or null. Any exception is
        // printed, and whatever was set before it is then post-processed.
        String nextPageUrl = null;
        try {
            // Markup longer than 2,000,000 characters returns null before any scan.
            if (html != null && html.length() > 2000000) {
                return null;
            }
            Elements tempElements;
            // Tags are tried in the order a, button, span, div; the first tag with a usable match
            // wins.
            nextPageUrl = nextUrl("a");
            if (nextPageUrl == null) {
                nextPageUrl = nextUrl("button");
            }
            if (nextPageUrl == null) {
                nextPageUrl = nextUrl("span");
            }
            if (nextPageUrl == null) {
                nextPageUrl = nextUrl("div");
            }
            if (html != null) {
                // Any "$" in the markup is treated as a sign of jQuery. The select-box fallback
                // runs only when nothing was found, or when the value has no "http" and
                // StaticUtils.getLong reads 0 from it, and url is not on the one excluded host.
                boolean isJquery = html.contains("$");
                boolean isSuite = !url.contains("xmkanshu.com");
                if (isJquery && (nextPageUrl == null || !nextPageUrl.contains("http") && StaticUtils.getLong(nextPageUrl) == 0) && isSuite) {
                    tempElements = doc.select("select");
                    if (tempElements.size() != 0 && tempElements.get(0).select("option").size() != 0) {
                        // Only the first select and its first option are read. A first value of
                        // "0" or "1" selects the next value by jQuery; any other value needs an id
                        // of at least 2 characters to move to index 1.
                        String selectUrl = tempElements.get(0).select("option").get(0).val();
                        if (selectUrl.equals("0")) {
                            nextPageUrl = "$('select').val(1).change()";
                        } else if (selectUrl.equals("1")) {
                            nextPageUrl = "$('select').val(2).change()";
                        } else if (tempElements.get(0).id().length() > 1){
                            String selectID = tempElements.get(0).id();
                            nextPageUrl = "$(function(){$('#" + selectID + "').get(0).selectedIndex=1;$('#" + selectID + "').change();})";
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On the two listed hosts, when nothing else was found, scrolling to the page bottom is
        // used as the next step.
        if (nextPageUrl == null && (url.contains("wap.cmread.com") || url.contains("m.zhangyue.com"))) {
            nextPageUrl = "document.body.scrollTop=document.body.scrollHeight";
        }
        // Bare scripts such as "$('#next').click()" get the "javascript:" prefix so they can be
        // loaded like a URL; values already containing "http" or "javascript:" are left alone.
        if (nextPageUrl != null && !nextPageUrl.contains("http") && !nextPageUrl.contains("javascript:")) {
            nextPageUrl = "javascript:" + nextPageUrl;
        }
        return nextPageUrl;
    }

    /**
     * Checks elements of one tag in page order and stops at the first whose text is exactly one of
     * the three labels and that yields a value. Fallbacks in order: absolute href with "http"
     * (anchors only), raw href (anchors only), onclick, an id click, then a class click.
     */
    private String nextUrl(String label) {
        String nextPageUrl = null;
        Elements tempElements = doc.select(label);
        for (int i = 0; nextPageUrl == null && i < tempElements.size(); i++) {
            String tempText = tempElements.get(i).text();
            if (tempText.equals("下一页") || tempText.equals("下页") || tempText.equals("下50章")) {
                if (label.equals("a")) {
                    String tempUrl = tempElements.get(i).attr("abs:href");
                    if (tempUrl.contains("http")) {
                        nextPageUrl = tempUrl;
                    }
                }
                if (label.equals("a")) {
                    // A raw href longer than 2 characters is used as written, for example a script
                    // or a value that did not resolve to http.
                    if (nextPageUrl == null && tempElements.get(i).attr("href").length() > 2) {
                        nextPageUrl = tempElements.get(i).attr("href");
                    }
                }
                // Inline handler code is returned verbatim; getNextUrl later adds the
                // "javascript:" prefix.
                if (nextPageUrl == null && tempElements.get(i).attr("onclick").length() > 2) {
                    nextPageUrl = tempElements.get(i).attr("onclick");
                }
                // An id of at least 2 characters yields a jQuery click on that id.
                if (nextPageUrl == null && tempElements.get(i).id().length() > 1) {
                    nextPageUrl = "$('#" + tempElements.get(i).id() + "').click()";
                }
                if (nextPageUrl == null && tempElements.get(i).className().length() > 1) {
                    String classNames = tempElements.get(i).className();
                    // Only the first class name is used. The loop does not break, so the last
                    // element with that class and the same text decides the index; for example, a
                    // match at j = 3 gives "$('.c')[3].click()".
                    Elements sameClass = doc.select("." + classNames.split(" ")[0]);
                    for (int j = 0; j < sameClass.size(); j ++) {
                        String sameClassText = sameClass.get(j).text();
                        if (sameClassText.equals(tempText)) {
                            nextPageUrl = "$('." + classNames.split(" ")[0] + "')[" + j + "].click()";
                        }
                    }
                }
            }
        }
        return nextPageUrl;
    }

    /**
     * Returns the title after StaticUtils.splitTitle, with a default label, or url when doc is
     * null or the title is empty.
     */
    public String getTitle() {
        String title = null;
        if (doc != null) {
            title = doc.title();
            if (!TextUtils.isEmpty(title)) {
                return StaticUtils.splitTitle(title, "未知");
            }
        }
        return url;
    }

    /**
     * Picks the anchor group inside divElement and sets mode as a side effect; null input returns
     * null and leaves mode unchanged.
     */
    private Elements getTempElements(Element divElement) {
        Elements elementA = null;
        if (divElement != null) {
            int ulsize = divElement.select("ul").size();
            int olsize = divElement.select("ol").size();
            int dlsize = divElement.select("dl").size();
            int tasize = divElement.select("table").size();
            // "Clear" means the element has fewer than 2 each of ul, ol, dl and table descendants.
            boolean contentisclear = (ulsize < 2) && (olsize < 2) && (dlsize < 2) && (tasize < 2);
            int lisize = divElement.select("li").select("a").size();
            int ddsize = divElement.select("dd").select("a").size();
            int tdsize = divElement.select("td").select("a").size();
            boolean hasElements = lisize > 0 || ddsize > 0 || tdsize > 0;
            if (hasElements) {
                // The container kind with the most anchors wins. li wins ties, and dd needs
                // strictly more than li; for example, li 12, dd 12, td 0 picks li.
                if (lisize >= ddsize && lisize >= tdsize) {
                    elementA = divElement.select("li").select("a");
                } else if (ddsize >= tdsize && ddsize > lisize) {
                    elementA = divElement.select("dd").select("a");
                } else {
                    elementA = divElement.select("td").select("a");
                }
                // A group smaller than minNum falls back to every anchor in the element; for
                // example, 8 li anchors become all anchors.
                if (elementA == null || elementA.size() < minNum) {
                    elementA = divElement.select("a");
                }
            } else {
                elementA = divElement.select("a");
            }

            // mode 0 needs both a clear layout and some li/dd/td anchors, even if the fallback
            // above replaced the group with all anchors.
            if (contentisclear && hasElements) {
                mode = 0;
            } else {
                mode = 1;
            }
        }
        return elementA;
    }

    /**
     * Collects every anchor with an http or file absolute href and non-empty text, keeping page
     * order. No catalog heuristics are applied.
     */
    public List<ChapterBean> getAllUrls() {
        Elements elements = doc.select("a");
        List<ChapterBean> urls = new ArrayList<>();
        if (elements == null || elements.size() == 0) return urls;
        for (int i = 0; i < elements.size(); i++) {
            String tempUrl = elements.get(i).attr("abs:href");
            String linkText = elements.get(i).text();
            if (tempUrl.startsWith("http") || tempUrl.startsWith("file")) {
                // Skips the two link labels that execute itself emits, so transcoded output fed
                // back in does not list them.
                if (!TextUtils.isEmpty(linkText) && !linkText.equals("加载下一页") && !linkText.equals("原网页")) {
                    ChapterBean chapter = new ChapterBean();
                    chapter.setUrl(tempUrl);
                    chapter.setTitle(linkText);
                    urls.add(chapter);
                }
            }
        }
        // Positions are set to page order before the sort/reverse helpers run; the sort renumbers
        // them, so a site in both lists gets the sorted order reversed.
        for (int i = 0; i < urls.size(); i++) {
            urls.get(i).setPosition(i);
        }
        if (isSort) {
            urls = StaticUtils.arrayAsUrl(urls, true);
        }
        if (isReversal) {
            urls = StaticUtils.reversalAsPosition(urls, false);
        }
        for (int i = 0; i < urls.size(); i++) {
            urls.get(i).setPosition(i);
        }
        return urls;
    }

    /**
     * Returns the href and trimmed text of the first http/file anchor that wraps an image whose
     * source matches imageUrl, or {"about:blank",""} if none does.
     */
    public String[] getMixedInfo(String imageUrl) {
        Elements elements = doc.select("a");
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            String navUrl = element.attr("abs:href");
            String title = element.text().trim();
            String contents = element.toString();
            if (navUrl.startsWith("http") || navUrl.startsWith("file")) {
                if (!TextUtils.isEmpty(contents) && contents.contains("<img")) {
                    // The "/" is appended before the substring test, so imageUrl matches either
                    // the bare source or the source with a trailing slash.
                    String imgUrl = element.select("img").attr("abs:src") + "/";
                    if (imgUrl.contains(imageUrl)) {
                        return new String[]{navUrl, title};
                    }
                }
            }
        }
        return new String[]{"about:blank",""};
    }

    /**
     * Returns the trimmed text of the first anchor whose absolute href equals anchor exactly, or
     * null.
     */
    public String getAnchorInfo(String anchor) {
        Elements elements = doc.select("a");
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            String navUrl = element.attr("abs:href");
            String title = element.text().trim();
            if (navUrl.equals(anchor)) return title;
        }
        return null;
    }

    /**
     * Finds the anchor as getMixedInfo does, but returns the third ".mui-ellipsis" descendant's
     * text with a label prefix and two suffixes removed; returns null when no anchor matches.
     */
    public String getSubUrl(String imageUrl) {
        Elements elements = doc.select("a");
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            String navUrl = element.attr("abs:href");
            Elements spans = element.select(".mui-ellipsis");
            String contents = element.toString();
            if (navUrl.startsWith("http") || navUrl.startsWith("file")) {
                if (!TextUtils.isEmpty(contents) && contents.contains("<img")) {
                    String imgUrl = element.select("img").attr("abs:src") + "/";
                    if (imgUrl.contains(imageUrl)) {
                        // Requires at least three such descendants; fewer makes spans.get(2)
                        // throw, and nothing here catches it.
                        String title = spans.get(2)
                                .text()
                                .replace("来源：", "")
                                .replace("　网页", "")
                                .replace("　推荐", "");
                        return title;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Records a selector for a container that getCatalog can find again. If neither the element's
     * id nor its class works, the parent is tried once, without climbing further. If nothing
     * qualifies, the previous static value stays.
     */
    private void setSelector(Element element, boolean needParent) {
        String elementId = element.id();
        String elementClass = element.className();
        if (!TextUtils.isEmpty(elementId)) {
            this.selector = "#" + elementId;
        } else if (!TextUtils.isEmpty(elementClass) && doc.getElementsByClass(elementClass).size() == 1) {
            this.selector = "." + elementClass;
        } else if (needParent) {
            setSelector(element.parent(), false);
        }
    }

    // 获取章节链接
    public List<ChapterBean> getCatalog() {
        // Any exception is printed, and the list built so far is returned, which is empty when the
        // failure comes before the final steps.
        List<ChapterBean> newUrlList = new ArrayList<>();
        try {

            if (doc == null || doc.select("div") == null) return newUrlList;

            Elements catalogElements = null;
            // Stage 1: the remembered selector is used only if it matches exactly one element
            // holding li anchors.
            if (selector != null) {
                Elements divs = doc.select(selector);
                if (divs != null && divs.size() == 1 && divs.select("li").select("a").size() != 0) {
                    catalogElements = divs.select("li").select("a");
                    mode = 0;
                }
            }

            // Stage 2: all ul elements, then all ol elements. The first list with at least 10 li
            // anchors, a count that is a multiple of 5, and a next-page control is taken, and its
            // selector is saved.
            if (catalogElements == null) {
                List<Element> divElements = new ArrayList<>();
                String[] labels = {"ul", "ol"};
                for (String label : labels) {
                    Elements elements = doc.select(label);
                    if (elements == null || elements.size() == 0) continue;
                    divElements.addAll(elements);
                }
                for (Element element : divElements) {
                    Elements elementA = element.select("li").select("a");
                    // For example, 20 anchors pass this test, while 23 or 5 skip the list.
                    if (elementA == null || elementA.size() < 10 || elementA.size() % 5 != 0) continue;
                    // getNextUrl is called again for each candidate. Without supplied markup, no
                    // list is accepted here.
                    if (html != null && getNextUrl() != null) {
                        catalogElements = elementA;
                        setSelector(element, true);
                        mode = 0;
                        break;
                    }
                }
            }

            if (catalogElements == null) {
                Elements divElements = doc.select("div");
                if (divElements != null) {
                    if (divElements.size() != 0) {
                        // getTempElements also runs for every div, so mode ends up set by the last
                        // div inspected, whichever group is kept.
                        catalogElements = getTempElements(doc);
                        // Option anchors in the first div are subtracted from the current count. A
                        // div with no option anchors replaces the current group when it has over
                        // 70% as many links, e.g. current 100 and firstDivOptions 0 means 71 takes over. Each
                        // replacement lowers the bar for the divs after it.
                        int firstDivOptions = divElements.get(0).select("option").select("a").size();
                        for (int i = 0; i < divElements.size(); i++) {
                            Elements tempElements = getTempElements(divElements.get(i));
                            int divOptions = divElements.get(i).select("option").select("a").size();
                            if (catalogElements != null && tempElements != null
                                    && divOptions == 0 && tempElements.size() > (catalogElements.size() - firstDivOptions) * 0.7) {
                                catalogElements = tempElements;
                            }
                        }
                    }
                }
            }

            // Outside mode 0, a group of fewer than 10 anchors is discarded.
            if (mode != 0 && catalogElements != null && catalogElements.size() < minNum) catalogElements = null;

            if (catalogElements == null) {
                // Last resort: the whole page's anchor group, always filtered through intelList as
                // mode 2.
                catalogElements = getTempElements(doc);
                mode = 2;
            }

            List<ChapterBean> tempList = getOriginList(catalogElements);

            if (mode == 0) {
                newUrlList = tempList;
            } else {
                if (mode == 1 || mode == 2) {
                    newUrlList = intelList(tempList);
                }
            }

            // An empty result returns a fresh list and skips the trimming and ordering steps.
            if (newUrlList == null || newUrlList.size() == 0) {
                return new ArrayList<>();
            }

            newUrlList = clearRepeat(newUrlList);

            // Trim bounds, inclusive, start as the whole list.
            int sPosition = 0;
            int ePosition = newUrlList.size() - 1;

            // Cleared once a navigation-like title is found, which ends the search.
            boolean searching = true;
            // Searches forward from the middle; the first navigation title sets the end just
            // before it.
            for (int i = newUrlList.size() / 2; searching && i < newUrlList.size(); i++) {
                String title = newUrlList.get(i).getTitle();
                if (title.equals("登录") || title.equals("注册") || title.contains("客户端")
                        || title.equals("上一页") || title.equals("下一页")) {
                    ePosition = i - 1;
                    searching = false;
                }
            }
            // 重置flag
            searching = true;
            // Searches backward from the middle down to index 1, so index 0 is never tested. For
            // example, with 10 entries, a navigation title at 7 gives end 6, and one at 2 gives
            // start 3, which keeps entries 3 to 6.
            for (int i = newUrlList.size() / 2; searching && i > 0; i--) {
                String title = newUrlList.get(i).getTitle();
                if (title.equals("登录") || title.equals("注册") || title.contains("客户端")
                        || title.equals("上一页") || title.equals("下一页")) {
                    sPosition = i + 1;
                    searching = false;
                }
            }

            // If the middle entry itself is navigation, the start lands after the end and the
            // result is empty.
            newUrlList = getClearedList(newUrlList, sPosition, ePosition);

            // The sort renumbers positions, so a reversal after it reverses the sorted order.
            if (this.isSort) {
                newUrlList = StaticUtils.arrayAsUrl(newUrlList, true);
            }

            if (this.isReversal) {
                newUrlList = StaticUtils.reversalAsPosition(newUrlList, false);
            }

            // Final positions follow the returned order, counted from 0.
            for (int i = 0; i < newUrlList.size(); i++) {
                newUrlList.get(i).setPosition(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return newUrlList;
    }

    /**
     * Copies the inclusive range into a new list and renumbers the same bean objects from 0. A
     * start greater than the end gives an empty list.
     */
    private List<ChapterBean> getClearedList(List<ChapterBean> list, int sPosition, int ePosition) {
        List<ChapterBean> newList = new ArrayList<>();
        if (list == null || list.size() == 0) return newList;

        for (int i = sPosition; i <= ePosition; i++) {
            newList.add(list.get(i));
        }
        for (int i = 0; i < newList.size(); i++) {
            newList.get(i).setPosition(i);
        }
        return newList;
    }

    /**
     * Turns anchors into beans. It skips non-http links, "#" endings, a few URL patterns, empty
     * text and a fixed set of site-navigation labels. When ParamsUtils.isReviseTitle is on, it
     * also rewrites titles.
     */
    private List<ChapterBean> getOriginList(Elements catalogElements) {
        List<ChapterBean> newUrlList = new ArrayList<>();
        if (catalogElements == null || catalogElements.size() == 0) return newUrlList;

        int size = catalogElements.size();
        for (int i = 0; i < size; i++) {
            String chapterUrl = catalogElements.get(i).attr("abs:href");
            String categoryName = catalogElements.get(i).text();
            if (!chapterUrl.contains("http") || chapterUrl.endsWith("#") || chapterUrl.contains("ooter")
                    || chapterUrl.contains("/txt.html")
                    || "".equals(categoryName) || categoryName.equals("登录")
                    || categoryName.equals("注册") || categoryName.equals("收藏")
                    || categoryName.equals("返回") || chapterUrl.contains("index.html?b_f")
                    || categoryName.equals("首页") || categoryName.equals("男生")
                    || categoryName.equals("女生") || categoryName.equals("会员")
                    || categoryName.equals("目录") || categoryName.equals("排行")
                    || categoryName.equals("分类") || categoryName.equals("出版")
                    || categoryName.equals("分类") || categoryName.equals("倒序")
                    || categoryName.equals("免费")) {
                continue;
            }
            // Drops text before the first "第", so "卷一 第3章 开始" becomes "第3章 开始". Text after a
            // second "第" is also dropped, because only split part 1 is kept.
            if (ParamsUtils.isReviseTitle() && categoryName.contains("第")
                    && (categoryName.contains("章") || categoryName.contains("回")
                    || categoryName.contains("节") || categoryName.contains("小节"))) {
                categoryName = "第" + categoryName.split("第")[1];
            }

            if (ParamsUtils.isReviseTitle() && !categoryName.startsWith("第")) {
                // 去掉Chapter前缀，只保留其后的内容
                if (categoryName.contains("chapter") || categoryName.contains("Chapter")) {
                    // Keeps only the text between the first and second "chapter", trimmed, so
                    // "Chapter 12 Start" becomes "12 Start".
                    categoryName = categoryName.replace("Chapter", "chapter").split("chapter")[1].trim();
                }
                // The number is read from at most the first 4 characters.
                int length;
                if (categoryName.length() > 4) {
                    length = 4;
                } else {
                    length = categoryName.length();
                }
                System.out.println(length);
                long chapterNum = StaticUtils.getLong(categoryName.substring(0, length));

                System.out.println(chapterNum);
                // If the number is 12, "12. Start" becomes "第12章  Start" and "12 Start" becomes
                // "第12章 Start". Only the leading number is replaced.
                if (chapterNum != 0 && categoryName.startsWith(String.valueOf(chapterNum))) {
                    if (categoryName.startsWith(String.valueOf(chapterNum) + ".")) {
                        categoryName = categoryName.replaceFirst(
                                String.valueOf(chapterNum) + ".",
                                "第" + chapterNum + "章 "
                        );
                    } else {
                        categoryName = categoryName.replaceFirst(
                                String.valueOf(chapterNum),
                                "第" + chapterNum + "章"
                        );
                    }
                }
            }

            ChapterBean urlBean = new ChapterBean();
            urlBean.setUrl(chapterUrl);
            urlBean.setTitle(categoryName);
            newUrlList.add(urlBean);
        }
        return newUrlList;
    }

    /**
     * Works in blocks of 100 entries; the last block also takes the remainder, e.g. 250 entries
     * give time = 2, blocks [0,100) and [100,250). In each block, the largest set of entries
     * sharing one directory pattern is kept.
     */
    private List<ChapterBean> intelList(List<ChapterBean> tempList) {
        // Entries are kept in their original order within each block, and blocks follow one
        // another.
        List<ChapterBean> newList = new ArrayList<>();
        int time = 1;
        if (tempList.size() > 100) {
            time = tempList.size() / 100;
        }

        for (int m = 0; m < time; m++) {
            int begin = m * 100;
            List<ChapterBean> tList = new ArrayList<>();
            List<Integer> keyList = new ArrayList<>();

            for (int i = begin; i < begin + 100 && i < tempList.size(); i++) {
                tList.add(tempList.get(i));
            }
            if (m == tempList.size() / 100 - 1) {
                for (int i = begin + 100; i < tempList.size(); i++) {
                    tList.add(tempList.get(i));
                }
            }

            // Each path segment except the last gets a small id, numbered in order of first
            // appearance within the block.
            Map<String, Integer> tempMap = new HashMap<>();
            int count = 0;

            for (int i = 0; i < tList.size(); i++) {
                int key = 0;
                String[] segments = tList.get(i).getUrl().split("/");
                for (int j = 0; j < segments.length - 1; j++) {
                    if (tempMap.get(segments[j]) == null) {
                        tempMap.put(segments[j], count);
                        count++;
                    }
                    key = key * 10 + tempMap.get(segments[j]);
                }
                keyList.add(key);
            }

            List<int[]> groups = new ArrayList<>();
            // Each group holds every index up to and including i that has i's key, so the last
            // index of a key carries its full group. For example, keys [5,5,7,5] give groups [0],
            // [0,1], [2] and [0,1,3].
            for (int i = 0; i < keyList.size(); i++) {
                String indexes = "";
                for (int j = 0; j < keyList.size(); j++) {
                    boolean isOK = false;
                    if (keyList.get(i).equals(keyList.get(j))) {
                        if (i < j) {
                            isOK = true;
                        }
                    }
                    if (!isOK && keyList.get(i).equals(keyList.get(j))) {
                        indexes = indexes + String.valueOf(j) + ",";
                    }
                }
                String[] stringArray = indexes.split(",");
                int[] intArray = new int[stringArray.length];
                for (int k = 0; k < stringArray.length; k++) {
                    intArray[k] = Integer.parseInt(stringArray[k]);
                }
                groups.add(intArray);
            }
            int max = 0;
            int maxGroup = 0;
            // A strict comparison, so on equal sizes the earliest group wins; in the example
            // above, [0,1,3] is kept.
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).length > max) {
                    max = groups.get(i).length;
                    maxGroup = i;
                }
            }
            // An empty block produces no groups and adds nothing.
            if (groups.size() != 0) {
                int[] largestGroup = groups.get(maxGroup);
                for (int i = 0; i < largestGroup.length; i++) {
                    newList.add(tList.get(largestGroup[i]));
                }
            }
        }
        return newList;
    }
}
