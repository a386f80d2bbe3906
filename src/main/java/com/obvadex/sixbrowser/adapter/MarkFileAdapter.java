/*
 * Binds file beans to rows with a remotely loaded icon, name, chapter and a status line that can
 * be replaced by a refreshing message. setRefresh() turns the message on and redraws all rows.
 * setRefresh(position, item) and setRefreshshibai clear it and redraw one row. setRefresh(boolean)
 * only changes the flag without redrawing.
 */
package com.obvadex.sixbrowser.adapter;

import android.support.annotation.Nullable;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.bean.FileBean;
import com.obvadex.sixbrowser.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MarkFileAdapter extends BaseQuickAdapter<FileBean,BaseViewHolder> {
    private List<FileBean> data;
    private boolean isRefresh;
    private boolean isSHibai = false;

    public MarkFileAdapter(@Nullable List<FileBean> data) {
        super(R.layout.listview_local, data);
        this.data = data;
    }

    @Override
    protected void convert(BaseViewHolder helper, FileBean item) {
        SimpleDraweeView icon = helper.itemView.findViewById(R.id.local_ico);
        String iconUrl = item.getIco();
        if(iconUrl != null){
            if(!iconUrl.contains("://")){
                iconUrl = "http://"+item.getIco();
            }
            icon.setImageURI(iconUrl);
        }
        TextView localOther = helper.itemView.findViewById(R.id.local_other);
        // isRefresh is adapter-wide, so while it is true every row bound shows the waiting message
        // instead of size and date.
        if(isRefresh){
            localOther.setText("刷新中，请稍候...");
        }else{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date = new Date(item.getTime());
            // A size of -1 marks an entry with no file size. It shows getLast() when the chapter
            // contains "上次阅读", and otherwise a cached-file label with the date.
            if (item.getSize() != -1) {
                String size = FileUtils.formatSize(item.getSize());
                localOther.setText(size + " | " + sdf.format(date));
            } else {
                if (item.getChapter().contains("上次阅读"))
                    localOther.setText(item.getLast());
                else
                    localOther.setText("缓存文件" + " | " + sdf.format(date));
            }
        }

        helper.setText(R.id.local_name, item.getName())
                .setText(R.id.local_chapter, item.getChapter());
    }

    public void setRefresh() {
        isRefresh = true;
        notifyDataSetChanged();
    }
    public void setRefresh(boolean bool) {
        isRefresh = bool;
    }
    /**
     * Clearing the flag affects any row bound afterwards, not only this one. item is passed to
     * notifyItemChanged as the payload.
     */
    public void setRefresh(int position, FileBean item) {
        isRefresh = false;
        notifyItemChanged(position, item);
    }

    public void setRefreshshibai(int position, FileBean item) {
        isRefresh = false;
        // Same as setRefresh(position, item), but it also sets isSHibai.
        isSHibai = true;
        notifyItemChanged(position, item);
    }
}
