/*
 * Shows local and cached files in a ListView with an icon, name, status line, chapter text and an
 * optional checkbox, and drives icon loading from scroll events. The constructor copies each row's
 * icon URL into the loader's mUrls array and registers the adapter as the list's scroll listener.
 * onScroll tracks the visible range, and onScrollStateChanged loads icons for that range when
 * scrolling stops. Checkbox visibility and per-row checked state live in static fields, so every
 * FileAdapter instance shares them. updateView and removeView keep the checked map keyed by the
 * current row indexes.
 */
package com.obvadex.sixbrowser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.base.ImageLoader;
import com.obvadex.sixbrowser.bean.FileBean;
import com.obvadex.sixbrowser.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FileAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    Context context;
    private List<FileBean> mList;
    private LayoutInflater mInflater;
    private ImageLoader imageLoader;
    private ListView mListView;
    /**
     * Visible range from the latest onScroll call: mStart is the first visible row and mEnd is one
     * past the last. For example, first row 3 with 5 rows visible gives 3 and 8.
     */
    private int mStart, mEnd;
    // 记录是否第一次进入
    private boolean isFirstIn;
    private static boolean status = false;//false代表隐藏checkbox，true表示显示checkbox
    /**
     * Maps row index to checked state. getView unboxes the value, so every index from 0 to
     * getCount()-1 needs an entry, which initSelection and removeView provide.
     */
    private static HashMap<Integer, Boolean> isSelected;

    public FileAdapter(Context context, List<FileBean> list, ListView listView) {
        mList = list;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        initSelection();//默认不选中

        mListView = listView;
        isFirstIn = true;
        imageLoader = new ImageLoader(context, mListView);
        // Index i of the URL array matches row i of the list passed to this constructor; removeView
        // keeps the two in step.
        imageLoader.mUrls = new String[mList.size()];
        for (int i = 0; i < mList.size(); i++) {
            imageLoader.mUrls[i] = mList.get(i).getIco();
        }
        mListView.setOnScrollListener(this);
    }

    /**
     * Replaces the shared static map with one where every row is unchecked, so building a new
     * adapter also resets the map that getIsSelected returns for all callers.
     */
    private void initSelection() {
        isSelected = new HashMap<>();
        for (int i = 0; i < mList.size(); i++) {
            isSelected.put(i, false);
        }
    }

    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
        FileAdapter.isSelected = isSelected;
    }

    public static void setStatus(boolean show) {
        status = show;
    }

    public static boolean getStatus() {
        return status;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listview_local, null);
            holder.iv_ico = (ImageView) convertView.findViewById(R.id.local_ico);
            holder.tv_type = (TextView) convertView.findViewById(R.id.local_type);
            holder.tv_name = (TextView) convertView.findViewById(R.id.local_name);
            holder.tv_other = (TextView) convertView.findViewById(R.id.local_other);
            holder.tv_chapter = (TextView) convertView.findViewById(R.id.local_chapter);
            holder.cb_select = (CheckBox) convertView.findViewById(R.id.local_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FileBean bean = mList.get(position);
        // The possibly recycled icon view is tagged with this row's icon URL before the loader is
        // asked to show it, so the tag names the icon of the row now bound.
        holder.iv_ico.setTag(mList.get(position).getIco());
        imageLoader.showImage(holder.iv_ico, mList.get(position).getIco());

        holder.tv_name.setText(bean.getName());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date(bean.getTime());
        // A size of -1 marks an entry with no file size. It shows getLast() when its chapter
        // contains "上次阅读", and otherwise a cached-file label with the date.
        if (bean.getSize() != -1) {
            String size = FileUtils.formatSize(bean.getSize());
            holder.tv_other.setText(size + " | " + sdf.format(date));
        } else {
            if (bean.getChapter().contains("上次阅读"))
                holder.tv_other.setText(bean.getLast());
            else
                holder.tv_other.setText("缓存文件" + " | " + sdf.format(date));
        }

        holder.tv_chapter.setText(bean.getChapter());


        // status is static and setStatus does not redraw, so the checkbox appears or hides on the
        // next getView, for example after notifyDataSetChanged.
        if (status) {
            holder.cb_select.setVisibility(View.VISIBLE);
        } else {
            holder.cb_select.setVisibility(View.GONE);
        }

        if (isSelected.get(position)) {
            holder.cb_select.setChecked(true);

        } else {
            holder.cb_select.setChecked(false);
        }
        return convertView;
    }

    public class ViewHolder {
        ImageView iv_ico;
        TextView tv_type, tv_name, tv_other, tv_chapter;
        public CheckBox cb_select;
    }

    /**
     * 这个方法只有滚动状态发生改变的时候才会被调用，两个状态（滚动状态和静止状态）相互切换的时候调用
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // ListView停止滚动了，则调用ImageLoader异步加载图片
        if (scrollState == SCROLL_STATE_IDLE) {
            // 加载可见项
            imageLoader.loadImages(mStart, mEnd);
        } else {
            // Any non-idle state, touch scrolling or fling, cancels the loader's running tasks, so
            // icons are requested only once the list settles.
            imageLoader.cancelAllAsyncTask();
        }
    }

    /**
     * 滚动的时候该方法实时调用
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mStart = firstVisibleItem;
        mEnd = firstVisibleItem + visibleItemCount;
        // 第一次直接加载图片
        if (isFirstIn && visibleItemCount > 0) {
            imageLoader.loadImages(mStart, mEnd);
            isFirstIn = false;
        }
    }

    public void updateView(List<FileBean> list) {
        mList = list;
        // The map is rebuilt for the new list's size, so every row starts unchecked.
        initSelection();//更新的时候将变为不选中；
        notifyDataSetChanged();
    }

    /**
     * Shifts every later row up by one. For example, with 4 rows, removing row 1 leaves 3 rows:
     * entries 1 and 2 take the old values of 2 and 3, and key 3 is removed, so the keys stay 0 to
     * 2. mUrls gets the same shift, and its length stays the same.
     */
    public void removeView(int position) {
        //直接更新适配器里面存储的集合，不用在一次new适配器
        mList.remove(position);
        // 后面各行的勾选状态和图片地址随之前移一位
        for (int i = position; i < mList.size(); i++) {
            isSelected.put(i, isSelected.get(i + 1));
            imageLoader.mUrls[i] = imageLoader.mUrls[i + 1];
        }
        isSelected.remove(mList.size());
        notifyDataSetChanged();
    }
}
