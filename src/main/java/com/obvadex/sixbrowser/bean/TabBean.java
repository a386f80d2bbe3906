package com.obvadex.sixbrowser.bean;

import java.util.List;

/**
 * A browser tab: list holds indexes into the WebView list (its back/forward stack), current the
 * position in list that is shown (-1 for a new tab).
 */
public class TabBean {
    private int current;
    private String title;
    private List<Integer> list;

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Integer> getList() {
        return list;
    }

    public void setList(List<Integer> list) {
        this.list = list;
    }
}
