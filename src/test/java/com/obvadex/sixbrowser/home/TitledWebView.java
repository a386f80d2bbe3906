package com.obvadex.sixbrowser.home;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * A page's title as a device's WebView reports it: the {@code <title>} of the html the app loaded with a base URL
 * (Robolectric's WebView reports the URL instead); stopLoading is counted.
 */
@Implements(WebView.class)
public class TitledWebView extends ShadowWebView {
    int stops;

    @Implementation
    protected void stopLoading() {
        stops++;
    }

    @Implementation
    @Override
    protected String getTitle() {
        LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
        if (page != null && page.historyUrl != null && page.historyUrl.equals(getUrl())) {
            String title = org.jsoup.Jsoup.parse(page.data).title();
            if (!title.isEmpty()) {
                return title;
            }
        }
        return super.getTitle();
    }
}
