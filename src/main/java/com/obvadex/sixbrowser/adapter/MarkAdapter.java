/*
 * Binds records to rows showing each title and its URL, using the library's single-layout adapter
 * with no state of its own.
 */
package com.obvadex.sixbrowser.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.bean.RecordBean;

import java.util.List;

public class MarkAdapter extends BaseQuickAdapter<RecordBean,BaseViewHolder> {
    public MarkAdapter(@Nullable List<RecordBean> data) {
        super(R.layout.listview_record, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, RecordBean item) {
        // setText returns the holder, so both fields are set in one chain.
        helper.setText(R.id.record_title, item.getTitle())
                .setText(R.id.record_url, item.getUrl());
    }
}
