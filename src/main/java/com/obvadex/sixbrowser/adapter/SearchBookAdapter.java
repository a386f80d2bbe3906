/*
 * Binds search results to rows, highlighting the current key in the title, author, content and
 * recent fields. A URL line carries a colored label when the result's sub-URL is in the
 * DataManager search set.
 */
package com.obvadex.sixbrowser.adapter;

import android.support.annotation.Nullable;
import android.text.Html;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.bean.SearchBean;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.utils.TextUtils;

import java.util.List;

public class SearchBookAdapter extends BaseQuickAdapter<SearchBean, BaseViewHolder> {
    private String key;
    public SearchBookAdapter(@Nullable List<SearchBean> data) {
        super(R.layout.item_search_book, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SearchBean item) {
        helper.setText(R.id.tv_name, TextUtils.highlightKeyword(item.getTitle(), key))
                .setText(R.id.tv_author, TextUtils.highlightKeyword(item.getAuthor(), key))
                .setText(R.id.tv_content, TextUtils.highlightKeyword(item.getContent(), key))
                .setText(R.id.tv_recent, TextUtils.highlightKeyword(item.getRecent(), key));
        TextView tv_url = helper.itemView.findViewById(R.id.tv_url);
        String rec = "";
        // Scans the whole set for an exact match with getSuburl. Any match sets the same label,
        // however many times it occurs.
        for(String s : DataManager.getInstance().getSearchSet()){
            if(s.equals(item.getSuburl())){
                rec = "<font color='#FE9B00'>     正版推荐</font>";
            }
        }
        // Html.fromHtml renders the font tag, so only the appended label is colored.
        tv_url.setText(Html.fromHtml("网址："+item.getSuburl() + rec));
    }

    /**
     * Does not redraw, so the new key applies to rows bound afterwards.
     */
    public void setKey(String key){
        this.key = key;
    }
}
