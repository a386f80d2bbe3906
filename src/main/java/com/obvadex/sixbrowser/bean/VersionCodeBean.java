/*
 * Holds the server's update answer as Gson fills it by field name: the newest version code, its
 * download address, and a share address with its share text.
 */
package com.obvadex.sixbrowser.bean;

/**
 * The update answer of the server, read with Gson:
 * {"data":{"versioncode":..,"url":..,"adkey":{"shareurl":..,"shareurltext":..}}}.
 */
public class VersionCodeBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * UpdateManager offers an update only when this is greater than the installed versionCode.
         */
        private int versioncode;
        private String url;
        private AdkeyBean adkey;

        public int getVersioncode() {
            return versioncode;
        }

        public String getUrl() {
            return url;
        }

        public AdkeyBean getAdkey() {
            return adkey;
        }
    }

    public static class AdkeyBean {
        private String shareurl;
        private String shareurltext;

        public String getShareurl() {
            return shareurl;
        }

        public String getShareurltext() {
            return shareurltext;
        }
    }
}
