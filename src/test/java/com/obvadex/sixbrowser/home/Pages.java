package com.obvadex.sixbrowser.home;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The web the book browser reaches, served on 127.0.0.1: the JVM's HTTP proxy points here, so search engines'
 * pages (asked by absolute URL) come from {@link #pages} by host+path; the app's own server gets its plain "1".
 */
final class Pages {

    /** "host/path" → html. */
    final Map<String, String> pages = new HashMap<>();
    private final HttpServer server;

    Pages() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String host = ex.getRequestURI().getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host").split(":")[0];
            }
            String page = pages.get(host + ex.getRequestURI().getPath());
            byte[] body = (page == null ? (host.endsWith("server.example") ? "1" : "<html></html>") : page)
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** An address on this server itself (reached directly, not through the proxy). */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** One so.com result row, as GetSearch reads it. */
    static String soRow(String url, String title, String site, String author, String desc) {
        return "<li class=\"res-list\"><h3><a data-url=\"" + url + "\" href=\"#\">" + title + "</a></h3>"
                + "<div class=\"res-comm-img\"><img data-isrc=\"http://img.example/" + site + ".jpg\"></div>"
                + "<p class=\"res-desc\">" + desc + " 最新章节：第1000章 大结局</p>"
                + "<div class=\"info\">开始阅读 作者：" + author + " 类型：玄幻 状态：完结</div>"
                + "<cite>" + site + "&gt;book</cite></li>";
    }

    static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    /** A chapter page with enough text for read mode. */
    static String chapter() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("萧炎望着天空，心中暗暗发誓一定要重新站起来。");
        }
        return page("斗破苍穹第一章 陨落的天才-小说站", "<div id=\"content\"><p>" + text + "</p></div><a href=\"/list/\">目录</a>");
    }

    /** A catalog page with 20 chapters. */
    static String catalog() {
        StringBuilder list = new StringBuilder("<div><ul>");
        for (int i = 1; i <= 20; i++) {
            list.append("<li><a href=\"/book/").append(i).append(".html\">第").append(i).append("章</a></li>");
        }
        return page("斗破苍穹最新章节列表", list.append("</ul></div>").toString());
    }
}
