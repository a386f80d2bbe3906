// Stand-in for the Umeng share SDK's UMImage (com.umeng.socialize.media).
package com.umeng.socialize.media;

import android.content.Context;

/**
 * An image to share, from a drawable or mipmap resource.
 */
public class UMImage {
    private final int mResId;

    public UMImage(Context context, int resId) {
        mResId = resId;
    }
}
