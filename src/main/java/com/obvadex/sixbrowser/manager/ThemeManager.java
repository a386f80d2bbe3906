/*
 * Holds theme id constants and two helpers: one applies a theme to a view, the other builds a
 * solid-colour bitmap the size of the screen.
 */
package com.obvadex.sixbrowser.manager;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.utils.ScreenUtils;

/*
 * 皮肤管理类
 */

public class ThemeManager {
	public static final int WHITE=0;//白色
	public static final int PINK=1;//粉色
	public static final int MEDIUMTURQUOISE=2;//绿色
	public static final int NATTIERBLUE=3;//蓝色
	public static final int PAPER=4;
	public static final int GAINSBORO=5;
	public static final int LEATHER=10;//皮革

	public static void setReaderTheme(int readerBg,View theme){
		// Only LEATHER changes the background; every other id leaves the view as it was.
		switch (readerBg){
		case LEATHER:
			theme.setBackgroundResource(R.drawable.theme_leather_bg);
			break;
		}
	}
	
	public static Bitmap getThemeDrawable(String strColor) {
		Bitmap bitmap = Bitmap.createBitmap(ScreenUtils.getScreenWidth(), 
				ScreenUtils.getScreenHeight(), Bitmap.Config.ARGB_8888);
		// parseColor accepts strings such as "#FF0000" and throws IllegalArgumentException for one
		// it cannot parse.
		bitmap.eraseColor(Color.parseColor(strColor));
        return bitmap;
    }
}
