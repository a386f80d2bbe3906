/*
 * Binds records to items with a title, an icon resource and a delete icon whose visibility follows
 * one adapter-wide flag.
 */
package com.obvadex.sixbrowser.adapter;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.bean.RecordBean;

import java.util.List;

public class HomeAdapter extends BaseQuickAdapter<RecordBean,BaseViewHolder> {
    /**
     * One flag for all rows. setIsShowDel changes it and redraws every bound row at once.
     */
    private boolean isShowDel= false;

    public HomeAdapter(@Nullable List<RecordBean> data) {
        super(R.layout.item_home, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, RecordBean item) {
            helper.setText(R.id.tv_name, item.getTitle());
            ImageView image = helper.itemView.findViewById(R.id.img_icon);
            // getBtmp is passed as a drawable resource id, not a bitmap.
            image.setImageResource(item.getBtmp());
            ImageView imgDel = helper.itemView.findViewById(R.id.img_del);
            // A null URL also passes this test. Only an empty URL skips it, and that row's delete
            // icon is always hidden.
            if(!"".equals(item.getUrl())){
                imgDel.setVisibility(isShowDel?View.VISIBLE:View.GONE);
            }else{
                imgDel.setVisibility(View.GONE);
            }
    }

    public void setIsShowDel(boolean isShowDel) {
        this.isShowDel = isShowDel;
        notifyDataSetChanged();
    }
}
