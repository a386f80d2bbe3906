package com.obvadex.sixbrowser.fragment;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.activity.CatalogActivity;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.service.DownloadService;
import com.obvadex.sixbrowser.utils.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 缓存页面
 * DownloadService caches one book at a time, so a book added while another is caching waits
 * until that one is done. Every book added stays in the list with its progress and status.
 */
public class DownloadFragment extends Fragment implements DownloadService.OnDownloadListener {

    private ListView lv_task;
    private TaskAdapter taskAdapter;
    private List<DownloadItem> itemList = new ArrayList<>();
    private LinkedList<DownloadItem> waitList = new LinkedList<>();
    /**
     * The book the service is caching now; null while the service is idle.
     */
    private DownloadItem current;
    private DownloadService.IDownloadManager downloadManager;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadManager = (DownloadService.IDownloadManager) service;
            downloadManager.setOnDownloadListener(DownloadFragment.this);
            // The book waiting for the binding starts only now, so the service has its listener
            // before it reports anything.
            if (current != null) {
                sendToService(current);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadManager = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        lv_task = (ListView) view.findViewById(R.id.download_list);
        taskAdapter = new TaskAdapter();
        lv_task.setAdapter(taskAdapter);
        return view;
    }

    @Override
    public void onDestroy() {
        if (downloadManager != null) {
            getActivity().unbindService(connection);
        }
        super.onDestroy();
    }

    /**
     * 开始缓存
     *
     * @param threadNum   0 lets the service choose the number of workers
     * @param autoChapter prefix every title with "第N章"
     */
    public void startDownload(InfoBean infoBean, int threadNum, boolean autoChapter) {
        DownloadItem item = new DownloadItem(infoBean, threadNum, autoChapter);
        itemList.add(item);
        if (current == null) {
            startItem(item);
        } else {
            item.status = "等待缓存";
            waitList.add(item);
        }
        taskAdapter.notifyDataSetChanged();
        ToastUtils.shortToast("已加入缓存列表");
    }

    /**
     * 停止缓存：the running workers stop after their current chapter, and waiting books are dropped.
     */
    public void stopDownload() {
        if (current == null) {
            ToastUtils.shortToast("当前没有缓存任务");
            return;
        }
        if (downloadManager != null) {
            downloadManager.clearTask();
        }
        current.status = "已停止";
        current = null;
        for (DownloadItem item : waitList) {
            item.status = "已停止";
        }
        waitList.clear();
        taskAdapter.notifyDataSetChanged();
        ToastUtils.shortToast("已停止缓存");
    }

    /**
     * 新建缓存：the catalog page opens in CatalogActivity, whose 批量缓存 comes back to startDownload.
     */
    public void newDownload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("请输入目录页网址");
        final EditText editText = new EditText(getActivity());
        builder.setView(editText);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = editText.getText().toString().trim();
                if (TextUtils.isEmpty(url)) {
                    ToastUtils.shortToast("网址不能为空");
                    return;
                }
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                // Filled as the other screens fill it before opening a catalog; the name comes
                // from the page title.
                InfoBean infoBean = new InfoBean();
                infoBean.setUri(url);
                infoBean.setAuthor("未知");
                infoBean.setImage("file:///android_asset/resource/book_cover_default.png");
                infoBean.setList(new ArrayList<>());
                Intent intent = new Intent(getActivity(), CatalogActivity.class);
                intent.putExtra("PREINFO", infoBean);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void startItem(DownloadItem item) {
        current = item;
        item.status = "正在缓存";
        if (downloadManager == null) {
            Context context = getActivity();
            context.bindService(new Intent(context, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
        } else {
            sendToService(item);
        }
    }

    private void sendToService(DownloadItem item) {
        Intent intent = new Intent(getActivity(), DownloadService.class);
        intent.putExtra("bean", item.infoBean);
        intent.putExtra("threadNum", item.threadNum);
        intent.putExtra("autoChapter", item.autoChapter);
        getActivity().startService(intent);
    }

    /**
     * Chapters started so far for the book being cached.
     */
    @Override
    public void onDownloadResponse(int num) {
        // Reports that arrive after a stop are dropped.
        if (current == null) {
            return;
        }
        current.progress = num;
        taskAdapter.notifyDataSetChanged();
    }

    /**
     * The book being cached is finished (status 1) or could not start (status 0); info says which,
     * and the next waiting book starts.
     */
    @Override
    public void onDownloadChange(int status, String info) {
        if (current == null) {
            return;
        }
        current.status = info;
        current = null;
        if (!waitList.isEmpty()) {
            startItem(waitList.poll());
        }
        taskAdapter.notifyDataSetChanged();
    }

    private static class DownloadItem {
        InfoBean infoBean;
        int threadNum;
        boolean autoChapter;
        int progress;
        String status;

        DownloadItem(InfoBean infoBean, int threadNum, boolean autoChapter) {
            this.infoBean = infoBean;
            this.threadNum = threadNum;
            this.autoChapter = autoChapter;
        }
    }

    private class TaskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_download, parent, false);
            }
            DownloadItem item = itemList.get(position);
            ((TextView) convertView.findViewById(R.id.download_name)).setText(item.infoBean.getName());
            ((TextView) convertView.findViewById(R.id.download_progress)).setText(item.progress + "/" + item.infoBean.getList().size());
            ((TextView) convertView.findViewById(R.id.download_status)).setText(item.status);
            return convertView;
        }
    }
}
