/*
 * Holds the shared event tag HomeFragment subscribes to for reloading its grid.
 */
package com.obvadex.sixbrowser.contant;

public class Constant {
    public static final String HOME_TUIJIAN = "home_tuijian";

}
