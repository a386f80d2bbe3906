/*
 * Shows a reading list with three tabs over one RecyclerView: stored books (FileBean rows),
 * browsing history and favourites (RecordBean rows), each reloaded from DataManager whenever its
 * tab is shown, refreshed, or, for books, when a "booklist" event arrives. Switching tabs swaps
 * the adapter on the shared RecyclerView rather than its data, so the field lists and adapters for
 * each tab persist side by side. Long presses open option dialogs whose chosen index is dispatched
 * to rename, delete, share, cover, open-with or resume-download helpers, most of which reload the
 * list afterwards. RefreshTask queues one catalog refresh per book on a fixed pool of five
 * threads, rewrites the catalog table and reports each finished row back to the main thread
 * through publishProgress. The isStop flag and the fileList field are shared between the main
 * thread and those pool threads.
 */
package com.obvadex.sixbrowser.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.gyf.barlibrary.ImmersionBar;
import com.luoxudong.app.threadpool.ThreadPoolHelp;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.activity.MainActivity;
import com.obvadex.sixbrowser.activity.WebActivity;
import com.obvadex.sixbrowser.adapter.MarkAdapter;
import com.obvadex.sixbrowser.adapter.MarkFileAdapter;
import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.bean.FileBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.bean.RecordBean;
import com.obvadex.sixbrowser.bean.TabEntity;
import com.obvadex.sixbrowser.manager.ConnManager;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.model.GetCatalog;
import com.obvadex.sixbrowser.model.OpenRead;
import com.obvadex.sixbrowser.model.OpenTxt;
import com.obvadex.sixbrowser.utils.FileUtils;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.utils.StatusBarUtil;
import com.obvadex.sixbrowser.utils.ToastUtils;
import com.obvadex.sixbrowser.view.FileView;
import com.obvadex.sixbrowser.webview.DividerDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class MarkFragment extends BaseFragment implements FileView {

    /**
     * Adapter for the history tab; it is a MarkAdapter like markAdapter but is fed historyList
     * instead of markList.
     */
    private MarkAdapter hisMarkAdapter;
    private ImmersionBar mImmersionBar;

    /**
     * The title argument is not read; each call returns a new fragment with no arguments set.
     */
    public static MarkFragment getInstance(String title) {
        return new MarkFragment();
    }

    @BindView(R.id.recyclerview)
    RecyclerView mRecyclerView;
    @BindView(R.id.smart_refresh_layout)
    SmartRefreshLayout smartRefreshLayout;
    @BindView(R.id.view_bar)
    View viewBar;

    /**
     * The index of each label is the tab position, matching the cases 0, 1 and 2 handled in
     * onTabSelect and onRefresh.
     */
    private String[] mTitles = {"书架", "历史", "收藏"};
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    @BindView(R.id.view_tab)
    CommonTabLayout viewTab;
    private MarkAdapter markAdapter;
    private MarkFileAdapter markFileAdapter;
    /**
     * Both lists are replaced with fresh lists from DataManager on each load, and the click
     * handlers in hisOnClick read whichever list the field holds at click time.
     */
    private List<RecordBean> markList = new ArrayList<>(), historyList = new ArrayList<>();
    /**
     * RefreshTask's pool threads index into whatever list this field holds when each runnable
     * runs, so replacing it while a refresh is in flight changes the beans they read and update.
     */
    private List<FileBean> fileList = new ArrayList<>();
    /**
     * The dialog index maps as handled in the long-click listener: 0 opens with another app, 1
     * changes the cover, 2 renames, 3 deletes, 4 sends.
     */
    private String[] fileOptionList = new String[]{"其他方式打开", "更换封面", "重命名", "删除", "发送"};
    /**
     * Only four entries, so index 4 never arises for folder books; slot 0's label is overwritten
     * in this array before each showing, while its action stays resumeDownload.
     */
    private String[] folderOptionList = new String[]{"继续缓存", "更换封面", "重命名", "删除"};
    /**
     * Indexes match longClickRecord: 0 renames, 1 copies the URL, 2 adds to the home page, 3
     * deletes.
     */
    private String[] optionList = new String[]{"重命名", "复制网址", "添加到主页", "删除"};

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mark;
    }

    @Override
    protected void onEvent() {
    }

    @Override
    protected void lazyFetchData() {
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        // Sets up the immersive bar on the host activity; viewBar is then given the status bar's
        // space so content starts below it.
        mImmersionBar = ImmersionBar.with(getActivity());
        mImmersionBar.keyboardEnable(true)
                .navigationBarWithKitkatEnable(false)
                .init();
        ImmersionBar.setStatusBarView(getActivity(), viewBar);
        StatusBarUtil.StatusBarLightMode(getActivity(), StatusBarUtil.StatusBarLightMode(getActivity()));
        // Clearing first keeps the tab data at exactly three entries if the view is built again
        // while this fragment instance lives.
        mTabEntities.clear();
        for (int i = 0; i < mTitles.length; i++) {
            mTabEntities.add(new TabEntity(mTitles[i], 0, 0));
        }
        viewTab.setTabData(mTabEntities);
        viewTab.setCurrentTab(0);
        // Adapters are built once per fragment instance; when the view is rebuilt they are reused
        // and only receive new data.
        if (hisMarkAdapter == null) {
            hisMarkAdapter = new MarkAdapter(historyList);
        }

        if (markAdapter == null) {
            markAdapter = new MarkAdapter(markList);
        }
        if (markFileAdapter == null) {
            markFileAdapter = new MarkFileAdapter(fileList);
        }
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerDecoration(getContext()));
        viewTab.setCurrentTab(0);
        // The start state is the books tab: the shelf is loaded and the file adapter attached.
        fileList = DataManager.getInstance().getBookList();
        markFileAdapter.setNewData(fileList);
        mRecyclerView.setAdapter(markFileAdapter);
        // The listener is also kept in tabSelectListener so select() can call it directly and
        // trigger the same reload.
        viewTab.setOnTabSelectListener(tabSelectListener = new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                switch (position) {
                    case 0:
                        // Each case reloads from DataManager instead of reusing the cached list,
                        // so changes made elsewhere show up on every switch.
                        fileList = DataManager.getInstance().getBookList();
                        markFileAdapter.setNewData(fileList);
                        mRecyclerView.setAdapter(markFileAdapter);
                        break;
                    case 1:
                        historyList = DataManager.getInstance().getRecordList(DataManager.RECORD_HISTORY);
                        hisMarkAdapter.setNewData(historyList);
                        mRecyclerView.setAdapter(hisMarkAdapter);
                        break;
                    case 2:
                        markList = DataManager.getInstance().getRecordList(DataManager.RECORD_MARK);
                        markAdapter.setNewData(markList);
                        mRecyclerView.setAdapter(markAdapter);
                        break;
                }
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
        markFileAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Stamps the file's modification time with the current time before opening it.
                FileBean fileBean = (FileBean) adapter.getItem(position);
                File file = new File(fileBean.getPath());
                file.setLastModified(System.currentTimeMillis());
                // A size of -1 marks a book whose catalog lives in the database (the same test
                // drives RefreshTask and resumeDownload); such books open through OpenRead, any
                // other size through OpenTxt.
                if (fileBean.getSize() != -1) {
                    new OpenTxt(getActivity()).openBook(fileBean.getPath(), true);
                } else {
                    new OpenRead(getActivity()).openBook(fileBean.getPath(), true);
                }
            }
        });
        markFileAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                FileBean fileBean = (FileBean) adapter.getItem(position);
                // This local array shadows the record optionList field for the rest of this
                // listener.
                String[] optionList = null;
                if (fileBean.getSize() == -1) {
                    optionList = folderOptionList;
                    // The label written into slot 0 depends on whether the chapter text equals a
                    // fixed marker string; since the shared array itself is changed, the label
                    // persists until the next long press overwrites it.
                    if (fileBean.getChapter().equals("长按继续缓存")) {
                        optionList[0] = "继续缓存";
                    } else {
                        optionList[0] = "缓存全本";
                    }
                } else {
                    optionList = fileOptionList;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(optionList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same index serves both arrays: 0 resumes the download for a folder
                        // book and opens the file with another app otherwise.
                        if (which == 0) {
                            if (fileBean.getSize() == -1) {
                                resumeDownload(fileBean);
                            } else {
                                String path = fileBean.getPath();
                                openAssignFolder(path);
                            }
                        } else if (which == 1) {
                            changeCover(fileBean);
                        } else if (which == 2) {
                            renameFile(fileBean);
                        } else if (which == 3) {
                            deleteFile(fileBean);
                        } else if (which == 4) {
                            if (!ParamsUtils.getCloseAd() && ParamsUtils.getUseTimes() > 2) {
                                sendFile(fileBean.getPath());
                            } else {
                                sendFile(fileBean.getPath());
                            }
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        });
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh acts only on the tab currently selected.
                int tab = viewTab.getCurrentTab();
                markFileAdapter.setRefresh();
                switch (tab) {
                    case 0:
                        // Clearing isStop lets the queued runnables do their work; any runnable
                        // that sees it true returns at once.
                        isStop = false;
                        new RefreshTask().execute();
                        // Reloads right after queuing the task, so the list first shows the stored
                        // catalogs; rows update later through onProgressUpdate.
                        fileList = DataManager.getInstance().getBookList();
                        markFileAdapter.setNewData(fileList);
                        mRecyclerView.setAdapter(markFileAdapter);
                        break;
                    case 1:
                        historyList = DataManager.getInstance().getRecordList(DataManager.RECORD_HISTORY);
                        hisMarkAdapter.setNewData(historyList);
                        mRecyclerView.setAdapter(hisMarkAdapter);
                        break;
                    case 2:
                        markList = DataManager.getInstance().getRecordList(DataManager.RECORD_MARK);
                        markAdapter.setNewData(markList);
                        mRecyclerView.setAdapter(markAdapter);
                        break;
                }
                // Called at once, so the refresh spinner stops without waiting for RefreshTask.
                smartRefreshLayout.finishRefresh();
            }
        });
        // Only pull-down refresh is used; loading more at the bottom is turned off.
        smartRefreshLayout.setEnableLoadMore(false);

        // Created once per fragment instance, so at most five catalog fetches run at the same time
        // and later ones wait in the pool.
        if (refreshPool == null) {
            refreshPool = ThreadPoolHelp.Builder.fixed(5).name("updataThread").builder();
        }
        hisOnClick();
        // Starts a catalog refresh on view set-up when the setting for it is on.
        if (ParamsUtils.isRefreshCatalog()) {
            isStop = false;
            new RefreshTask().execute();
        }
    }

    /**
     * FileView callback: reloads the shelf and redraws row i with its fresh bean; i must be a
     * valid index into the reloaded list, and newList is not read here.
     */
    @Override
    public void seccond(int i, List<ChapterBean> newList) {
        fileList = DataManager.getInstance().getBookList();
        markFileAdapter.setRefresh(i, fileList.get(i));
    }

    private void hisOnClick() {
        hisMarkAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Reads the historyList field rather than the adapter item; the positions line up
                // because the adapter was given that same list in onTabSelect.
                WebActivity.jumpTo(getActivity(), historyList.get(position).getUrl());
            }
        });
        hisMarkAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                longClickRecord(historyList.get(position));
                return true;
            }
        });
        markAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                WebActivity.jumpTo(getActivity(), markList.get(position).getUrl());
            }
        });
        markAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                longClickRecord(markList.get(position));
                return true;
            }
        });
    }

    /**
     * Assigned in onInitView; calling select() before then would dereference null.
     */
    private OnTabSelectListener tabSelectListener;

    /**
     * Shows tab i (0 books, 1 history, 2 favourites) as a tap on that tab would.
     */
    public void select(int i) {
        // Setting the tab only moves the indicator here, and the direct listener call then reloads
        // and attaches that tab's data.
        viewTab.setCurrentTab(i);
        tabSelectListener.onTabSelect(i);
    }

    /**
     * Only replaces the file adapter's data; the adapter is not reattached, so a history or
     * favourites tab that is showing stays on screen.
     */
    public void refreshView() {
        fileList = DataManager.getInstance().getBookList();
        // Builds the adapter if view set-up has not yet run, so the setNewData call below has a
        // target.
        if (markFileAdapter == null) {
            markFileAdapter = new MarkFileAdapter(fileList);
        }
        markFileAdapter.setNewData(fileList);
    }

    private void longClickRecord(RecordBean recordBean) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(optionList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // Records are keyed by their time value for rename and delete alike.
                    renameRecord(recordBean.getTime(), recordBean.getTitle());
                } else if (which == 1) {
                    ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(recordBean.getUrl());
                    ToastUtils.shortToast("复制成功！");
                } else if (which == 2) {
                    // The home entry name keeps at most the first five characters; "ABCDEFG"
                    // becomes "ABCDE", while "ABC" stays whole.
                    String name = recordBean.getTitle();
                    if (name.length() > 5) {
                        name = name.substring(0, 5);
                    }
                    // Title and URL are joined by a vertical bar into the value parameter as raw
                    // strings and loaded in the main activity.
                    String url = "http://home.example/?value=" + name + "|" + recordBean.getUrl();
                    // The main activity's static instance may be null; then nothing is opened, yet
                    // the toast below still shows.
                    if (MainActivity.getActivity() != null) {
                        MainActivity.getActivity().openUrl(url);
                    }
                    ToastUtils.shortToast("已添加到主页");
                } else if (which == 3) {
                    DataManager.getInstance().deleteRecord(recordBean.getTime());
                    // Re-selecting the current tab reloads it from DataManager so the deleted row
                    // disappears.
                    select(viewTab.getCurrentTab());
                    ToastUtils.shortToast("已删除该条记录");
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void renameRecord(long time, String oldTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("请输入新名称");
        EditText editText = new EditText(getActivity());
        editText.setText(oldTitle);
        builder.setView(editText);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newTitle = editText.getText().toString();
                // Confirming an empty field keeps the old title, so DataManager is still called
                // but the name stays the same.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    newTitle = oldTitle;
                }
                DataManager.getInstance().renameRecord(newTitle, time);
                select(viewTab.getCurrentTab());
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private void sendFile(String path) {
        File file = new File(path);
        // Records the send with the length cast to int and ".txt" removed from the name, so
        // "book.txt" is logged as "book".
        ConnManager.getInstance().bookRecords(ConnManager.READ_SEND, (int) file.length(), file.getName().replace(".txt", ""), "未知", "0");
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The FileProvider authority is the package name plus ".fileprovider", which must match
        // the provider declared for the app.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                getActivity().getPackageName() + ".fileprovider", file));
        intent.setType("text/plain");
        // The read grant lets the receiving app open the content URI it gets in EXTRA_STREAM.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "分享/发送"));
    }

    private void deleteFile(FileBean fileBean) {
        String path = fileBean.getPath();
        // Books under the app's own file path get one confirmation that deletes both disk file and
        // record; others are asked whether to also delete the file on disk.
        if (fileBean.getPath().startsWith(ParamsUtils.getFilePath())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("确定删除本书？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FileUtils.deleteFileOrDirectory(new File(path));
                    DataManager.getInstance().deleteBook(path);
                    refreshView();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("是否彻底删除本地文件？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DataManager.getInstance().deleteBook(path);
                    FileUtils.deleteFileOrDirectory(new File(path));
                    refreshView();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel in this dialog still removes the shelf entry, leaving only the disk
                    // file in place.
                    DataManager.getInstance().deleteBook(path);
                    refreshView();

                }
            });
            builder.create().show();
        }
    }

    private void renameFile(FileBean fileBean) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("请输入新的名称");
        EditText editText = new EditText(getActivity());
        editText.setText(fileBean.getName());
        builder.setView(editText);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = editText.getText().toString();
                if (TextUtils.isEmpty(newName)) {
                    newName = fileBean.getName();
                }
                if (fileBean.getSize() == -1) {
                    DataManager.getInstance().renameBook(newName, fileBean.getPath());
                    refreshView();
                } else {
                    String newPath = ParamsUtils.getFilePath() + "/" + newName + ".txt";
                    File file = new File(fileBean.getPath());
                    file.renameTo(new File(newPath));
                    DataManager.getInstance().deleteBook(fileBean.getPath());
                    refreshView();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    public void changeCover(FileBean fileBean) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("请输入封面链接");
        EditText editText = new EditText(getActivity());
        editText.setText(fileBean.getIco());
        builder.setView(editText);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newImage = editText.getText().toString();
                // An empty field keeps the current cover link, so confirming without input
                // rewrites the same value.
                if (TextUtils.isEmpty(newImage)) {
                    newImage = fileBean.getIco();
                }
                DataManager.getInstance().changeCover(newImage, fileBean.getPath());
                ToastUtils.shortToast("修改成功，重启软件后生效");
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    private void resumeDownload(FileBean fileBean) {
        // Builds an InfoBean from the stored chapter list and hands it to the main activity's
        // download fragment; if either is null, only a toast is shown.
        List<ChapterBean> chapterList = DataManager.getInstance().getChapterList(fileBean.getPath());
        InfoBean infoBean = DataManager.getInstance().getInfo(fileBean.getPath(), chapterList);
        if (infoBean != null && MainActivity.getActivity() != null) {
            MainActivity.getActivity().downloadFragment.startDownload(infoBean, 0, false);
        } else {
            ToastUtils.longToast("未能获取到书籍信息");
        }
    }

    private void openAssignFolder(String path) {
        File file = new File(path);
        // A missing file returns silently, with no record logged and no feedback shown.
        if (!file.exists()) {
            return;
        }
        // Logs the open the same way sendFile logs a send, with the size cast to int and ".txt"
        // removed from the name.
        ConnManager.getInstance().bookRecords(ConnManager.READ_OPEN, (int) file.length(), file.getName().replace(".txt", ""), "未知", "0");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = FileProvider.getUriForFile(getActivity(),
                getActivity().getPackageName() + ".fileprovider", file);
        // Only paths ending in "txt" get data and a type; for any other suffix the intent carries
        // neither.
        if (path.toLowerCase().endsWith("txt")) {
            intent.setDataAndType(uri, "text/plain");
        }
        // Read and write access to the URI is granted to every activity that resolves the intent
        // before it is started.
        grantUriPermission(getActivity(), uri, intent);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built in onInitView and shared by every RefreshTask run.
     */
    ExecutorService refreshPool;

    // Reloads the online catalog of every cached book and stores it in the database
    private class RefreshTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Only queues one runnable per list entry and returns at once, so onPostExecute runs
         * before the catalogs are fetched; it returns true when the list has at least one entry
         * and false when it is empty.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            DataManager dataManager = DataManager.getInstance();
            boolean hasRefreshed = false;
            for (int i = 0; i < fileList.size(); i++) {
                int finalI = i;
                refreshPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Checked once at the start; a runnable already past this point finishes
                        // its work even if isStop is set later.
                        if (isStop) {
                            return;
                        }
                        // Reads fileList when the runnable runs, not when it was queued.
                        FileBean fileBean = fileList.get(finalI);
                        if (fileBean.getSize() == -1) {
                            String path = fileBean.getPath();
                            String sqlStr = "select * from info where id=?";
                            // The info table is keyed by the book path; its uri column holds the
                            // catalog address, and when no row matches, nothing is done for that
                            // book.
                            Cursor cursor = dataManager.database.rawQuery(sqlStr, new String[]{path});
                            if (cursor.moveToFirst()) {
                                String catalogurl = cursor.getString(cursor.getColumnIndex("uri"));
                                if (catalogurl != null) {
                                    GetCatalog getCatalog;
                                    List<ChapterBean> newList = new ArrayList<>();
                                    // The catalog is fetched on the pool thread; getNextUrl runs
                                    // before getCatalog collects the chapter list.
                                    getCatalog = new GetCatalog(null, catalogurl);
                                    getCatalog.getNextUrl();
                                    newList.addAll(getCatalog.getCatalog());

                                    // Catalog rows are keyed by path.hashCode(), and the old rows
                                    // are deleted outside the transaction that inserts the new
                                    // ones.
                                    sqlStr = "delete from catalog where catalogurl=?";
                                    dataManager.database.execSQL(sqlStr, new Object[]{path.hashCode()});
                                    // The inserts share one transaction, so they commit together;
                                    // an exception skips setTransactionSuccessful and
                                    // endTransaction rolls the inserts back.
                                    dataManager.database.beginTransaction();
                                    sqlStr = "insert into catalog(catalogurl,url,title,issaved,position) values(?,?,?,?,?)";
                                    try {
                                        for (ChapterBean chapterBean : newList) {
                                            // Every fetched chapter is stored with issaved 0.
                                            dataManager.database.execSQL(sqlStr, new Object[]{path.hashCode(), chapterBean.getUrl(), chapterBean.getTitle(), 0, chapterBean.getPosition()});
                                        }
                                        dataManager.database.setTransactionSuccessful();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        dataManager.database.endTransaction();
                                    }
                                    FileBean bean = fileList.get(finalI);
                                    // The last chapter's title becomes the bean's last value; an
                                    // empty catalog leaves it unchanged.
                                    if (!newList.isEmpty()) {
                                        bean.setLast(newList.get(newList.size() - 1).getTitle());
                                    }
                                    // publishProgress hands the row index to onProgressUpdate on
                                    // the main thread; the size argument is not read there.
                                    publishProgress(finalI, fileList.size());
                                } else {
                                    // Called from the pool thread directly, not through
                                    // publishProgress.
                                    markFileAdapter.setRefreshshibai(finalI, fileList.get(finalI));
                                }
                                // The batch is marked done once the runnable for the last index
                                // gets here; any runnable that starts after that returns without
                                // work.
                                if (finalI == fileList.size() - 1) {
                                    isStop = true;
                                }
                            }
                            // Closed whether or not a row was found.
                            cursor.close();
                        }
                    }
                });
                // Set on the first iteration, so the result is true exactly when the list is
                // non-empty.
                if (!hasRefreshed) {
                    hasRefreshed = true;
                }
            }
            return hasRefreshed;
        }

        @Override
        protected void onPostExecute(Boolean isRefresh) {
            // Reloads the shelf and shows the update toast right after the runnables are queued.
            if (isRefresh) {
                refreshView();
                Toast.makeText(getActivity(), "已更新目录", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Redraws a single row using the bean at that index in the current fileList.
            markFileAdapter.setRefresh(progress[0], fileList.get(progress[0]));
        }
    }

    /**
     * Written by the main thread when a refresh starts and by pool threads when the last index
     * finishes.
     */
    boolean isStop = false;

    private void grantUriPermission(Context context, Uri fileUri, Intent intent) {
        // MATCH_DEFAULT_ONLY lists only activities that accept CATEGORY_DEFAULT, the category the
        // open intent carries.
        List<ResolveInfo> resInfoList = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, fileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Registered each time the view is created and unregistered in onDestroyView, so refresh
        // receives events only while the view exists.
        EventBus.getDefault().register(this);
        // The unbinder releases the bound views in onDestroyView.
        unbinder = ButterKnife.bind(this, rootView);
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .init();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        unbinder.unbind();
    }

    /**
     * Runs on the main thread for String events tagged "booklist"; the payload is not read, and
     * the shelf is reattached even when another tab is selected, without moving the tab indicator.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "booklist")
    public void refresh(String str) {
        fileList = DataManager.getInstance().getBookList();
        markFileAdapter.setNewData(fileList);
        mRecyclerView.setAdapter(markFileAdapter);
    }

}
