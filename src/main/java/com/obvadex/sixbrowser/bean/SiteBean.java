/*
 * Plain holder for one site-table row: a type code, a URL, a second text field and a long time
 * value. All fields are set and read through plain accessors with no checks.
 */
package com.obvadex.sixbrowser.bean;

/**
 * A row of the site table; type is one of DataManager.SITE_*.
 */
public class SiteBean {
    private int type;
    private String url;
    private String other;
    private long time;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
