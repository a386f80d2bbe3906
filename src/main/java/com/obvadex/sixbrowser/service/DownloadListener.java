/*
 * Callbacks a download calls with its progress count and with one of five outcomes.
 */
package com.obvadex.sixbrowser.service;

public interface DownloadListener {
    void onProgress(int progress);

    void onSuccess();

    void onFailed();

    void onPaused();

    void onCanceled();

    void onError();

}
