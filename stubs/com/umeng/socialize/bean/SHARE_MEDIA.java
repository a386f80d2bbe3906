// Stand-in for the Umeng share SDK's SHARE_MEDIA (com.umeng.socialize.bean), with only the platforms
// this app names.
package com.umeng.socialize.bean;

/**
 * Share platforms.
 */
public enum SHARE_MEDIA {
    QZONE
}
