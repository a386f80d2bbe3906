/*
 * Plain holder for one search result, filled through setters and read through getters with no
 * checks. Every field starts as null or false until set, so readers must allow for missing values.
 */
package com.obvadex.sixbrowser.bean;

/**
 * One novel search hit; suburl is the site it comes from, rec marks sites of the search set.
 */
public class SearchBean {
    private String title;
    private String url;
    private String image;
    private String author;
    private String content;
    private String recent;
    private String suburl;
    /**
     * Defaults to false and stays false unless setNovel(true) is called.
     */
    private boolean novel;
    private boolean rec;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRecent() {
        return recent;
    }

    public void setRecent(String recent) {
        this.recent = recent;
    }

    public String getSuburl() {
        return suburl;
    }

    public void setSuburl(String suburl) {
        this.suburl = suburl;
    }

    public boolean isNovel() {
        return novel;
    }

    public void setNovel(boolean novel) {
        this.novel = novel;
    }

    public void setRec(boolean rec) {
        this.rec = rec;
    }
}
