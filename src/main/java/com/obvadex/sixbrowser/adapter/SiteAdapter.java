/*
 * Lists sites as rows with a URL, an optional extra line and a delete icon, and forwards delete
 * taps to a Callback. Each getView tags the delete icon with its row position and sets the adapter
 * as its listener, so the callback reads the tag to learn which row was tapped.
 */
package com.obvadex.sixbrowser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.bean.SiteBean;

import java.util.List;

public class SiteAdapter extends BaseAdapter implements View.OnClickListener{
    private LayoutInflater layoutInflater;
    private List<SiteBean> siteList;
    private SiteAdapter.Callback mCallback;

    public interface Callback {
        void click(View v);
    }

    @Override
    public void onClick(View v) {
        // The callback is called with no null check, so the constructor needs a non-null callback.
        mCallback.click(v);
    }

    public SiteAdapter(Context context, List<SiteBean> list, Callback callback) {
        siteList = list;
        layoutInflater = LayoutInflater.from(context);
        mCallback = callback;
    }

    @Override
    public int getCount() {
        return siteList.size();
    }

    @Override
    public Object getItem(int position) {
        return siteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SiteAdapter.ViewHolder holder;
        if (convertView == null) {
            holder = new SiteAdapter.ViewHolder();
            convertView = layoutInflater.inflate(R.layout.listview_site, null);
            holder.tv_url = (TextView) convertView.findViewById(R.id.site_url);
            holder.tv_other = (TextView) convertView.findViewById(R.id.site_other);
            holder.iv_delete = (ImageView) convertView.findViewById(R.id.site_delete);
            convertView.setTag(holder);
        } else {
            holder = (SiteAdapter.ViewHolder) convertView.getTag();
        }

        SiteBean siteBean = siteList.get(position);
        holder.tv_url.setText(siteBean.getUrl());
        // A null extra text shows as empty, so a recycled row does not keep the previous row's
        // text.
        holder.tv_other.setText(siteBean.getOther() != null ? siteBean.getOther() : "");
        holder.iv_delete.setOnClickListener(this);
        // The tag is rewritten on every bind, so a recycled view carries the position of the row
        // it now shows, as a boxed Integer.
        holder.iv_delete.setTag(position);
        return convertView;
    }

    public class ViewHolder {
        public ImageView iv_delete;
        public TextView tv_url;
        public TextView tv_other;
    }
}
