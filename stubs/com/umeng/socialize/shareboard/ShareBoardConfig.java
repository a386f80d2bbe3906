// Stand-in for the Umeng share SDK's ShareBoardConfig (com.umeng.socialize.shareboard).
package com.umeng.socialize.shareboard;

/**
 * How the board of share platforms looks.
 */
public class ShareBoardConfig {
    /**
     * Round platform buttons.
     */
    public static final int BG_SHAPE_CIRCULAR = 1;

    private int mMenuItemBackgroundShape;
    private int mShareboardBackgroundColor;

    public ShareBoardConfig setMenuItemBackgroundShape(int shape) {
        mMenuItemBackgroundShape = shape;
        return this;
    }

    public ShareBoardConfig setShareboardBackgroundColor(int color) {
        mShareboardBackgroundColor = color;
        return this;
    }
}
