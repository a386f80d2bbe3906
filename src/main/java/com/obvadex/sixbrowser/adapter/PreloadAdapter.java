package com.obvadex.sixbrowser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.bean.ChapterBean;

import java.util.HashMap;
import java.util.List;

/**
 * Chapter list of the catalog page. In select mode every row shows a checkbox; its state is kept
 * by row position in the select map, which the catalog page fills as rows are picked.
 */
public class PreloadAdapter extends BaseAdapter {

    private List<ChapterBean> mList;
    private LayoutInflater mInflater;
    // false代表隐藏checkbox，true表示显示checkbox
    private boolean isSelected = false;
    private HashMap<Integer, Boolean> selectMap = new HashMap<>();

    public PreloadAdapter(Context context, List<ChapterBean> list) {
        mList = list;
        mInflater = LayoutInflater.from(context);
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public HashMap<Integer, Boolean> getSelectMap() {
        return selectMap;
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
            convertView = mInflater.inflate(R.layout.listview_preload, parent, false);
            holder.tv_title = (TextView) convertView.findViewById(R.id.preload_title);
            holder.cb_select = (CheckBox) convertView.findViewById(R.id.preload_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv_title.setText(mList.get(position).getTitle());
        // Both are set on every bind, so a recycled row never keeps another row's box. A position
        // missing from the map counts as not picked.
        holder.cb_select.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        holder.cb_select.setChecked(Boolean.TRUE.equals(selectMap.get(position)));
        return convertView;
    }

    /**
     * Shows the list passed in; the picked positions are kept.
     */
    public void updateView(List<ChapterBean> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        TextView tv_title;
        public CheckBox cb_select;
    }
}
