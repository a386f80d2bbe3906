/*
 * Binds a list of chapters to single-line text rows and colors each title by its state. The
 * highlighted chapter is found by comparing each bean's own position value with selectId, not the
 * row index. Other chapters are black when saved and gray otherwise. setSelected only stores the
 * value, so a redraw such as updateView is needed before the color changes.
 */
package com.obvadex.sixbrowser.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.bean.ChapterBean;

import java.util.List;

public class CatalogAdapter extends BaseAdapter {

    private Context context;
    private List<ChapterBean> mList;
    private LayoutInflater mInflater;
    /**
     * Compared with ChapterBean.getPosition(), not the row index. It starts at 0, so the chapter
     * whose position is 0 is highlighted until setSelected is called.
     */
    private int selectId;//选着的ID；


    public CatalogAdapter(Context context, List<ChapterBean> list) {
        this.context = context;
        mList = list;
        mInflater = LayoutInflater.from(context);
    }
    public void setSelected(int pos){
        selectId=pos;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listview_catalog, null);
            holder.tv_name = (TextView) convertView.findViewById(R.id.catalog_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ChapterBean bean = mList.get(position);
        holder.tv_name.setText(bean.getTitle());
        // Selection wins over the saved state: a selected chapter gets the accent color whether or
        // not it is saved.
        if(bean.getPosition()==selectId){
            holder.tv_name.setTextColor(ContextCompat.getColor(context,R.color.colorAccent));
        }
        else{
            if(bean.getIssaved()) holder.tv_name.setTextColor(ContextCompat.getColor(context,R.color.black));
            else holder.tv_name.setTextColor(ContextCompat.getColor(context,R.color.gray));
        }
        return convertView;
    }

    /**
     * Replaces the list reference and redraws, which also applies any selectId set since the last
     * redraw.
     */
    public void updateView(List<ChapterBean> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public class ViewHolder {
        TextView tv_name;
    }
}
