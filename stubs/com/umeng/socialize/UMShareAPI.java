// Stand-in for the Umeng share SDK's UMShareAPI (com.umeng.socialize). There is no share service here.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

/**
 * The share service's entry point. No share platform's screen is ever opened here, so no
 * activity result belongs to a share.
 */
public class UMShareAPI {
    private static final UMShareAPI sInstance = new UMShareAPI();

    private UMShareAPI() {
    }

    public static UMShareAPI get(Context context) {
        return sInstance;
    }

    /**
     * Results of share platform screens would arrive here; there are none.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
