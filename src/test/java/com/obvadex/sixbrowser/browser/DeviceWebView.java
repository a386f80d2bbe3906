package com.obvadex.sixbrowser.browser;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a device's WebView does and Robolectric's does not: a {@code javascript:} URL runs inside the page and
 * leaves its address alone, the title is the loaded document's {@code <title>}, and stopLoading is counted.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>");
    /** The titles of the test's pages, as the device would read them once a page has loaded. */
    static final Map<String, String> TITLES = new HashMap<>();
    /** The scripts the app ran in the page, in order. */
    public final List<String> scripts = new ArrayList<>();
    public int stops;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            scripts.add(url);
        } else {
            super.loadUrl(url);
        }
    }

    @Implementation
    @Override
    protected String getTitle() {
        LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
        if (page != null && page.baseUrl.equals(getUrl())) {
            Matcher m = TITLE.matcher(page.data);
            if (m.find()) {
                return m.group(1);
            }
        }
        String title = TITLES.get(getUrl());
        return title != null ? title : super.getTitle();
    }

    @Implementation
    protected void stopLoading() {
        stops++;
    }
}
