/*
 * Lists open tabs with a title and a close icon. Taps on either one go to a single Callback, which
 * tells them apart by the sign of the view's tag. The highlighted tab is held in a static selectId
 * shared by all instances, and setSelected does not redraw.
 */
package com.obvadex.sixbrowser.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvadex.sixbrowser.MyApplication;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.bean.TabBean;

import java.util.List;

public class TabAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = "TabAdapter";
    /**
     * Compared with the row index in getView. It defaults to 0, so the first tab is highlighted
     * until setSelected is called.
     */
    private static int selectId;//选着的ID；
    private LayoutInflater layoutInflater;
    private List<TabBean> tabList;
    private TabAdapter.Callback mCallback;

    public interface Callback {
        void click(View v);
    }

    @Override
    public void onClick(View v) {
        // mCallback must be non-null. Each tap is forwarded as is, and the view's tag tells which
        // action and which row.
        mCallback.click(v);
    }

    public static void setSelected(int pos) {
        selectId = pos;
    }

    public TabAdapter(Context context, List<TabBean> list, Callback callback) {
        tabList = list;
        layoutInflater = LayoutInflater.from(context);
        mCallback = callback;
    }

    @Override
    public int getCount() {
        return tabList.size();
    }

    @Override
    public Object getItem(int position) {
        return tabList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TabAdapter.ViewHolder holder;
        if (convertView == null) {
            holder = new TabAdapter.ViewHolder();
            convertView = layoutInflater.inflate(R.layout.listview_tab, null);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tab_title);
            holder.iv_close = (ImageView) convertView.findViewById(R.id.tab_close);
            convertView.setTag(holder);
        } else {
            holder = (TabAdapter.ViewHolder) convertView.getTag();
        }

        TabBean tabBean = tabList.get(position);
        // Colors are resolved through the application context, so the adapter keeps no Context of
        // its own.
        if (position == selectId) {
            holder.tv_title.setTextColor(ContextCompat.getColor(MyApplication.getContext(), R.color.colorAccent));
        } else {
            holder.tv_title.setTextColor(ContextCompat.getColor(MyApplication.getContext(), R.color.gray));
        }
        holder.tv_title.setText(tabBean.getTitle());
        // The title tag is -(position+1), so 0 is never a tag. For example, row 0 gives -1 and row
        // 2 gives -3, and the row comes back as the absolute value minus 1.
        holder.tv_title.setOnClickListener(this);
        //标签负数代表选中键值
        holder.tv_title.setTag(0 - position - 1);
        holder.iv_close.setOnClickListener(this);
        // The close tag is position+1, which is always positive, so row 0 gives 1 and row 2 gives
        // 3, the opposite sign to the title tag of the same row.
        holder.iv_close.setTag(position + 1);
        return convertView;
    }

    public class ViewHolder {
        public ImageView iv_close;
        public TextView tv_title;
    }
}
