package com.obvadex.sixbrowser.bean;

/**
 * A row of the record table (mark, history or index; see DataManager.RECORD_*) or a home tile of
 * the tuijian table, whose icon is the drawable id btmp.
 */
public class RecordBean {
    private String url;
    private String title;
    private String ico;
    private int btmp;
    private long time;
    private int type;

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

    public String getIco() {
        return ico;
    }

    public void setIco(String ico) {
        this.ico = ico;
    }

    public int getBtmp() {
        return btmp;
    }

    public void setBtmp(int btmp) {
        this.btmp = btmp;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }
}
