package com.obvadex.sixbrowser.utils;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.obvadex.sixbrowser.bean.RecordBean;
import com.obvadex.sixbrowser.bean.SearchBean;
import com.obvadex.sixbrowser.manager.DataManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class JSUtils {

    //@html 输入页html替换用数据
    private static final String blankIndex = "<!DOCTYPE html>" +
            "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>" +
            "<meta name='viewport' content='width=device-width,initial-scale=1,minimum-scale=1,maximum-scale=1,user-scalable=no'>" +
            "<title>首页</title>" +
            "<link rel='stylesheet' type='text/css' href='file:///android_asset/resource/mui.min.css'>" +
            "<link rel='stylesheet' type='text/css' href='file:///android_asset/resource/index.css'>" +
            "<style> .mui-input-clear { transition: .2s; } .mui-input-row{line-height:200%;}" +
            "</style>" +
            "<script>var _hmt = _hmt || [];(function() {var hm = document.createElement('script');" +
            "hm.src = 'https://hm.baidu.com/hm.js?YOUR_BAIDU_TONGJI_SITE_ID';" +
            "var s = document.getElementsByTagName('script')[0];" +
            " s.parentNode.insertBefore(hm, s);})();</script></head>" +
            "<body><div class='options'>" +
            "<button type='button' id='btncancel' class='mui-btn mui-btn-blue mui-pull-left mui-btn-link'>" +
            "</button><button type='button' id='btnorder' class='mui-btn mui-btn-blue mui-pull-right mui-btn-link'></button></div>" +
            "<div class='mui-content'><div class='mui-input-row'>" +
            "<form action='search://' class='search-form' method='' id='search-form'>" +
            "<input id='ipt1' name='' type='hidden' value='' ><input type='text' id='sou1'" +
            " class='mui-input-clear' name='value' maxlength='8048' value='' placeholder='请输入小说名称或目录链接'" +
            " baiduSug=1 onmouseover='focus()'> <img class='search-button' src='file:///android_asset/resource/icon_search_gray.png'>" +
            "</form></div><ul><span id='ul_imgs'></span><li><div class='img-father'><div class='img-container drag-handle'>" +
            "<a href='file:///android_asset/resource/add.html'><img class='item' src='file:///android_asset/resource/ic_add.png'/>" +
            "添加</a></div></div></li></ul></div><script src='file:///android_asset/resource/mui.min.js' type='text/javascript' charset='utf-8'></script>" +
            "<script src='file:///android_asset/resource/Sortable-edit.js' type='text/javascript' charset='utf-8'></script>" +
            "<script src='file:///android_asset/resource/template-native.js' type='text/javascript' charset='utf-8'></script>" +
            "<script type='text/javascript' charset='utf-8' src='file:///android_asset/resource/opensug.js'></script>" +
            "<script src='file:///android_asset/resource/index.js' type='text/javascript' charset='utf-8'></script>" +
            "</body></html>";

    //@function 把搜索组件替换成正常的url
    public static String search2Url(String url) {
        String js = url.replace("search://", "")
                .replace("?value=", "");
        try {
            // Decoding runs before the checks, so %2E counts as a dot and + becomes a space.
            js = URLDecoder.decode(js, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (!js.startsWith("http")) {
            if (js.contains(".")) { //用户输入url
                js = "http://" + js;
            } else { //APP内集成小说搜索逻辑
                js = "javascript:local_obj.searchBook('" + escapeJsString(js) + "');"; //@javascript:local_obj.searchBook('历史');
            }
        }
        return js;
    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || (c > 0x7f && c != 0x2028 && c != 0x2029)) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private static String escapeHtml(String s) {
        // String.valueOf turns a null field into the text null, so a missing bean value shows as
        // that word instead of throwing.
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    //@label 广告屏蔽
    @Deprecated
    public static String markAdJs =
            "(function(imgUrl){" +
                    "var divElements=document.getElementsByTagName('div');" +
                    "var adId='';var adElement;" +
                    "for(var i=0;i<divElements.length;i++){" +
                    "if(divElements[i].innerHTML.indexOf((imgUrl))!=-1&&divElements[i].id.length>=1){" +
                    "adId=divElements[i].id;adElement=divElements[i];}}" +
                    "if(adId.length>=1){adElement.style.display='none';}" +
                    "return adId;})()";

    //@label 章节目录页js 拼接下一章节 @TAG
    public static String getNextPageJs(String title, String addHtml) {
        // Clears the loadNext placeholder and appends an hr plus addHtml to the first mui-content
        // element of a page from getTextHtml. addHtml goes into a double-quoted JavaScript literal
        // as given, so callers must pass it without raw double quotes or line breaks.
        return "javascript:(function(){var oldHeight=document.body.scrollHeight;" +
                "document.getElementById('loadNext').innerHTML='　　';" +
                "document.getElementsByClassName('mui-content')[0].innerHTML=" +
                "document.getElementsByClassName('mui-content')[0].innerHTML+'<hr>'+\"" +
                addHtml +
                "\";})()";
    }

    //@label 展示小说正文页面 @TAG
    public static String getTextHtml(String chapterName, String chapterTitle
            , String fontSize, String lineHeight, String newBackgroundColor, String touchJs) {
        // Values go into the CSS unchanged, so they must carry their units, e.g. fontSize "18px"
        // yields font-size:18px;.
        String attrCss = "body{" + "line-height:" + lineHeight + ";" + "font-size:" + fontSize + ";}"
                + "span{padding-left:5px;padding-right:5px;}"
                + "a{text-decoration:none;}"
                + "select{height:24px;}"
                + "button{height:24px;}"
                + "a{color:#808080;}"
                + ".list{padding-left:5px;padding-right:5px;font-size:16px;" + "line-height:1.7}hr{noshade:true;color:#000000;}";
        // getNextPageJs writes to the loadNext div and the mui-content div. touchJs is placed
        // after chapterTitle inside the content div.
        return "<!DOCTYPE html><html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><meta name='viewport' content='width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no'/><style type='text/css'>" + attrCss + "</style>" + "<script src='file:///android_asset/resource/setting.js' type='text/javascript' charset='utf-8'></script>" + "<title>" + chapterName + "</title>" + "</head>" + "<body style='background-color:" + newBackgroundColor + ";'>" + "<div style='display:none;'><a id='catalog' href='about:blank'>目录</a></div>" + "<div class='mui-content'>" + chapterTitle + touchJs + "</div>" + "<div id='loadNext' style='text-align:center;font-size:16px;height:140px;'>　　</div></body></html>";
    }

    //@page 搜索结果页面
    public static String searchResultHtml(List<SearchBean> searchList) {
        // endSearchHTML appends its message to the content div, and nextSearchHtml appends items
        // to the mui-table-view list built below.
        String headStr = "<html><head>" + "<title>[搜索]搜索结果</title>" + "<meta name='viewport' content='width=device-width, initial-scale=1,maximum-scale=1,user-scalable=no'>" + "<link rel='stylesheet' href='file:///android_asset/resource/mui.min.css'></head>" + "<body><div class='content'>";
        String endStr = "</div></body></html>";
        // The first page lists only entries whose isNovel is true. Other entries arrive later
        // through nextSearchHtml or endSearchHTML.
        String showSearch = "<ul class='mui-table-view'>" + getSearchList(searchList, true) + "</ul>";
        return headStr + showSearch + endStr;
    }

    //@function 搜索结果
    public static String nextSearchHtml(List<SearchBean> searchList, boolean isCommon) {
        // The list HTML is passed through escapeJsString, so its single quotes and markup survive
        // inside the double-quoted literal. The browser rebuilds the original HTML before
        // appending it.
        return "javascript:(function(){document.getElementsByClassName('mui-table-view')[0].innerHTML=" + "document.getElementsByClassName('mui-table-view')[0].innerHTML+\"" + escapeJsString(getSearchList(searchList, isCommon)) + "\";})()";
    }

    public static String endSearchHTML(List<SearchBean> searchList, String keyWords) {
        String encode = keyWords;
        try {
            // URLEncoder uses form encoding, e.g. "a b" becomes a+b and non-ASCII text becomes
            // UTF-8 percent escapes, ready for the two fallback search links.
            encode = URLEncoder.encode(keyWords, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // An empty list means no results at all. In that case a message with two external search
        // links is appended to the content div instead of list items.
        if (searchList.size() == 0) {
            String endShow = "<div><h4 style='text-align:center;marign-top:30px;marign-bottom:10px;'>无搜索结果</h4></div>" + "<div class='mui-content-padded'>" + "您还可以尝试：</p>" + "<p>1.<a href='http://api.reader.m.so.com/mbook/index.php?q=" + encode + "&src=sohome&a=search'>360小说搜索</a></p>" + "<p>2.<a href='http://m.sm.cn/s?q=" + encode + "'>神马搜索</a></p></div></body></html>";
            return "javascript:(function(){document.getElementsByClassName('content')[0].innerHTML=" + "document.getElementsByClassName('content')[0].innerHTML+\"" + endShow + "\";})()";
        } else {
            // Otherwise only entries whose author contains 未知 are kept. Passing false to
            // nextSearchHtml then renders just those whose isNovel is false.
            List<SearchBean> others = new ArrayList<>();
            for (SearchBean searchBean : searchList) {
                if (searchBean.getAuthor().contains("未知")) {
                    others.add(searchBean);
                }
            }
            return nextSearchHtml(others, false);
        }
    }

    /**
     * Renders each entry whose isNovel equals the flag as one list item and skips entries of the
     * other kind. An empty or fully filtered list gives "".
     */
    private static String getSearchList(List<SearchBean> searchList, boolean isNovel) {
        String html = "";
        for (SearchBean searchBean : searchList) {
            if (searchBean.isNovel() == isNovel) {
                String recommend = "";
                String author = "作者：";
                String content = "";
                String recent = "最新章节：";
                String url = "";
                String ico = "";
                String title = "";
                String baseUrl = "来源：";

                // 外站文字按纯文本转义；只接受 http/https 链接
                author += escapeHtml(searchBean.getAuthor());
                title = escapeHtml(searchBean.getTitle());
                content = escapeHtml(searchBean.getContent());
                recent += escapeHtml(searchBean.getRecent());
                // A non-network URL such as javascript: or file: still produces an item, but its
                // href is empty.
                url = URLUtil.isNetworkUrl(searchBean.getUrl()) ? escapeHtml(searchBean.getUrl()) : "";
                ico = escapeHtml(searchBean.getImage());
                baseUrl += escapeHtml(searchBean.getSuburl());

                // An entry is tagged recommended when its source site equals a member of
                // DataManager's search set. The loop does not stop at a match; later matches only
                // set the same text again.
                Set<String> sites = DataManager.getInstance().getSearchSet();
                for (String site : sites) {
                    if (site.equals(searchBean.getSuburl())) {
                        recommend = "<span style='color:orange;'>　推荐</span>";
                    }
                }
                // Non-novel items get a grey web tag after the optional recommended tag, so the
                // source line can carry both.
                if (!isNovel) {
                    recommend += "<span style='color:gray;'>　网页</span>";
                }

                Log.e("TAGS", "当前图片" + searchBean.getImage());

                // The anchor wraps both the cover image and the text block, so tapping anywhere on
                // the row follows url.
                html += "<li class='mui-table-view-cell mui-media'>" + "<a href='" + url + "'>" + "<img class='mui-media-object mui-pull-left' " + "src='" + ico + "' style='width:80px;max-width:80px;height:120px;'>" +  //@function 搜索结果图片大小
                        "<div class='mui-media-body'>" + title + "<p class='mui-ellipsis' style='font-size:10px;'>" + author + "</p>" + "<p class='mui-ellipsis-2'>" + content + "</p>" + "<p class='mui-ellipsis'>" + recent    //@function 要修改ellipsis行数修改class
                        + "</p><p class='mui-ellipsis' style='font-size:10px;'>" + baseUrl    //@格式 来源：半夏小说网
                        + recommend + "</p></div></a></li>";
            }
        }
        return html;
    }

    //@label 输入网址页面
    public static String getIndexHtml() {
        // The replacement keeps the span's opening tag and adds the shortcut items right after it.
        // The items therefore land inside blankIndex's existing ul_imgs span, before its closing
        // tag.
        String appendIndexHtml = "<span id='ul_imgs'>";
        int i = 0;
        for (i = 0; i < DataManager.getInstance().getIndexList().size(); i++) {
            RecordBean indexBean = DataManager.getInstance().getIndexList().get(i);
            // data-li numbers items from 1, e.g. the third shortcut gets data-li='3'. The url,
            // icon and title are inserted as stored.
            appendIndexHtml += "<li data-li='" + (i + 1) + "'><div class='img-father'><div class='img-container drag-handle'><a href='"
                    + indexBean.getUrl() + "'><img class='item' src='" + indexBean.getIco() + "'/>" + indexBean.getTitle() + "</a></div><i class='img-remove'>×</i></div></li>";
        }
        return blankIndex.replace("<span id='ul_imgs'>", appendIndexHtml);
    }

}
