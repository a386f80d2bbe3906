/*
 * A PopupWindow whose content is one of four option layouts, chosen by the type passed in. The
 * constructor inflates that layout first and then sets the size, content, outside-touch and focus
 * settings. Callers reach the layout's child views through getView to attach listeners.
 */
package com.obvadex.sixbrowser.base;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.obvadex.sixbrowser.R;

public class ItemClickWindow extends PopupWindow {

    public static final int FAVORITES_ITEM_POPUPWINDOW = 0;
    public static final int FAVORITES_VIEW_POPUPWINDOW = 1;
    public static final int HISTORY_ITEM_POPUPWINDOW = 3;
    public static final int HISTORY_VIEW_POPUPWINDOW = 4;
    public static final int IMAGE_VIEW_POPUPWINDOW = 5;
    public static final int ANCHOR_VIEW_POPUPWINDOW = 6;
    public static final int IMAGE_ANCHOR_VIEW_POPUPWINDOW = 7;
    public static final int BOOK_VIEW_POPUPWINDOW = 8;

    private Context context;
    private int type;
    // itemclickwindow view
    private View itemClickWindowView;
    // itemclickwindow inflater
    private LayoutInflater itemClickWindowInflater;


    public ItemClickWindow(Context context, int type, int width, int height) {
        super(context);
        this.context = context;
        this.type = type;

        // Must run before setContentView, which needs the inflated view.
        initView();

        this.setWidth(width);
        this.setHeight(height);
        this.setContentView(itemClickWindowView);
        this.setOutsideTouchable(true);
        this.setFocusable(true);
        // Together with setOutsideTouchable and setFocusable, a non-null background lets a touch
        // outside the popup or the back key dismiss it on older platform versions.
        this.setBackgroundDrawable(new BitmapDrawable());
    }

    private void initView() {
        itemClickWindowInflater = LayoutInflater.from(context);

        // Only the four types below inflate a layout; any other type leaves the view null.
        switch (type) {
            case IMAGE_VIEW_POPUPWINDOW:
                itemClickWindowView = itemClickWindowInflater
                        .inflate(R.layout.pw_imageoption, null);
                break;
            case ANCHOR_VIEW_POPUPWINDOW:
                itemClickWindowView = itemClickWindowInflater
                        .inflate(R.layout.pw_anchoroption, null);
                break;
            case IMAGE_ANCHOR_VIEW_POPUPWINDOW:
                itemClickWindowView = itemClickWindowInflater
                        .inflate(R.layout.pw_mixoption, null);
                break;
            case BOOK_VIEW_POPUPWINDOW:
                itemClickWindowView = itemClickWindowInflater
                        .inflate(R.layout.pw_bookoption, null);
                break;
        }
    }

    /**
     * Looks the id up only within the inflated layout. For the favorites and history types no
     * layout exists, so this throws NullPointerException.
     */
    public View getView(int id) {
        return itemClickWindowView.findViewById(id);
    }


}
