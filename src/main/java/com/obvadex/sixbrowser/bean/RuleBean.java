package com.obvadex.sixbrowser.bean;

/**
 * A row of the rule table: url is a regular expression a page URL must match in full, content the
 * script run on matching pages.
 */
public class RuleBean {
    private String url;
    private String content;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
