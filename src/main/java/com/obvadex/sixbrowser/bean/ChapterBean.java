package com.obvadex.sixbrowser.bean;

import java.io.Serializable;

/**
 * One catalog entry. For a TXT book url holds the byte range "start,end" of the chapter in the
 * file; for a web book it is the chapter page. It travels inside InfoBean's list, so it must be
 * Serializable.
 */
public class ChapterBean implements Serializable {
    private String url;
    private String title;
    private int position;
    private boolean issaved;
    private String html;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean getIssaved() {
        return issaved;
    }

    public void setIssaved(boolean issaved) {
        this.issaved = issaved;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
