// Stand-in for the Umeng share SDK's ShareAction (com.umeng.socialize). There is no share service
// here, so every share fails.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;

/**
 * One share: what to share, the platforms to offer and the listener told how it went.
 */
public class ShareAction {
    private UMWeb mMedia;
    private SHARE_MEDIA[] mDisplayList;
    private UMShareListener mListener;

    public ShareAction(Activity activity) {
    }

    public ShareAction withMedia(UMWeb media) {
        mMedia = media;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        mDisplayList = list;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * No share platform is installed, so the share of the first platform offered starts and fails
     * at once, and {@link UMShareListener#onResult} is never called.
     */
    public void open(ShareBoardConfig config) {
        SHARE_MEDIA platform = mDisplayList[0];
        mListener.onStart(platform);
        mListener.onError(platform, new Throwable("no share platform"));
    }
}
