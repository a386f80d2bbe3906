/*
 * Builds a copy of a string with every exact, case-sensitive occurrence of a keyword colored red.
 */
package com.obvadex.sixbrowser.utils;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * 文字处理工具类
 */
public class TextUtils {

    /**
     * 高亮关键字：text 中每处 key 都染成红色。key 为空（搜索词还未设置）时原样返回。
     */
    public static CharSequence highlightKeyword(String text, String key) {
        if (android.text.TextUtils.isEmpty(text) || android.text.TextUtils.isEmpty(key)) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        int index = text.indexOf(key);
        while (index >= 0) {
            spannable.setSpan(new ForegroundColorSpan(Color.RED), index, index + key.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after the previous match, so matches never overlap: in "aaa" the
            // key "aa" colors only the first two characters.
            index = text.indexOf(key, index + key.length());
        }
        return spannable;
    }
}
