/*
 * Caches a book's chapters in the background for a bound client. onStartCommand takes the chapter
 * list and catalog URI from the intent's InfoBean and runs ListAsyncTask. ListAsyncTask counts the
 * chapter files already on disk to choose a worker count, then splits the list into contiguous
 * slices and starts one DetailAsyncTask per slice on the shared thread pool. Workers fetch
 * chapters through GetDetail and add their results to threadResultList; once all have reported,
 * the summary in info is sent. Callbacks go through the main-looper handler to the listener set on
 * DownloadBinder, whose clearTask cancels the workers.
 */
package com.obvadex.sixbrowser.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.model.GetDetail;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadService extends Service {

    private boolean isDownload = false;
    /**
     * Worker count; 0 from the intent lets ListAsyncTask choose it, and it is also the number of
     * results needed before the run is judged.
     */
    private int threadNum;
    private String filePath;
    private String[] toasts;
    private String info;
    private String dirPath;
    private Handler mHandler;
    private List<DetailAsyncTask> taskList = new ArrayList<>();
    private List<ChapterBean> chapterList;
    /**
     * One entry per worker, 1 for a finished slice and 0 for a slice given up; synchronized
     * because workers add to it from pool threads.
     */
    private List<Integer> threadResultList;
    private int[] location = new int[2];
    private String catalogUrl;
    /**
     * Chapters started across all workers in this run; changed only in onProgressUpdate, which
     * runs on the main thread.
     */
    private int progressNum;
    private boolean autoChapter;
    private OnDownloadListener mDownloadListener;
    private boolean deleteCache;
    private long spacingTime;

    /**
     * Status 0 means no chapter list was extracted; status 1 carries the summary when a run ends.
     */
    public interface OnDownloadListener {
        void onDownloadResponse(int num);

        void onDownloadChange(int status, String info);
    }

    public interface IDownloadManager {
        void setOnDownloadListener(OnDownloadListener listener);

        void setDownloadStatus(String uri, int status);

        void setAllDownloadStatus(int status);

        void clearTask();
    }

    class DownloadBinder extends Binder implements IDownloadManager {

        @Override
        public void setOnDownloadListener(OnDownloadListener listener) {
            mDownloadListener = listener;
        }

        @Override
        public void setDownloadStatus(String uri, int status) {
            // Only the book now being cached has workers; status 0 stops them.
            if (uri.equals(catalogUrl)) {
                setAllDownloadStatus(status);
            }
        }

        @Override
        public void setAllDownloadStatus(int status) {
            if (status == 0) {
                clearTask();
            }
        }

        @Override
        public void clearTask() {
            // Each worker stops after the chapter it is fetching, so no chapter file is cut short.
            for (DetailAsyncTask task : taskList) {
                // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so a cancelled
                // run posts no final onDownloadChange.
                task.cancel(false);
            }
            isDownload = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadBinder();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry an InfoBean under "bean"; its chapter list and URI drive the whole
        // download. A restart after the process died brings no intent, so there is nothing to cache.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        InfoBean infoBean = (InfoBean) intent.getSerializableExtra("bean");
        // A null list is allowed here; ListAsyncTask then reports an extraction failure.
        chapterList = infoBean.getList();
        catalogUrl = infoBean.getUri();
        // Same folder GetDetail writes the chapter files to.
        dirPath = ParamsUtils.getFilePath() + "/" + catalogUrl.hashCode();
        threadNum = intent.getIntExtra("threadNum", 0);
        autoChapter = intent.getBooleanExtra("autoChapter", false);
        info = "";
        // Counts cached chapters off the main thread, then starts the workers from its
        // onPostExecute.
        new ListAsyncTask().execute(infoBean.getUri());

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(getMainLooper());

    }

    class ListAsyncTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... strings) {
            int num = 0;
            // A worker count from the intent is kept, and the cached count then stays 0.
            if (chapterList != null && threadNum == 0) {
                for (ChapterBean chapterBean : chapterList) {
                    if (new File(dirPath + "/" + chapterBean.getUrl().hashCode()).exists()) {
                        num++;
                    }
                }
                // E.g. 1000 chapters with 850 cached: 850 < 900, so the pooled count is used; with
                // 950 cached, or with 500 chapters or fewer, one worker.
                if (chapterList.size() > 500 && num < chapterList.size() * 0.9) {
                    threadNum = ParamsUtils.getThreadNum();
                } else {
                    threadNum = 1;
                }
            }
            return num;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if (chapterList != null) {
                if (autoChapter) {
                    for (ChapterBean chapterBean : chapterList) {
                        // E.g. position 0 with title X becomes 第1章 X; the beans are changed in
                        // place, so the slices handed to workers carry the new titles.
                        String title = "第" + String.valueOf(chapterBean.getPosition() + 1) + "章 " + chapterBean.getTitle();
                        chapterBean.setTitle(title);
                    }
                }
                info = info + "全文共计" + chapterList.size() + "章\n";
                progressNum = 0;
                taskList = new ArrayList<>();
                threadResultList = Collections.synchronizedList(new ArrayList<>());
                // E.g. 3 chapters and 4 workers: one worker takes all 3, so no slice is empty.
                if (chapterList.size() < threadNum) {
                    threadNum = 1;
                }
                // split chapters evenly among threads; the last one also takes the remainder
                for (int i = 0; i < threadNum; i++) {
                    List<ChapterBean> threadChapters = new ArrayList<>();
                    int j = 0;
                    // Slice i spans size*i/threadNum up to (i+1)*size/threadNum; e.g. 10 chapters
                    // and 3 workers give 0-2, 3-5 and 6-9.
                    for (j = chapterList.size() * i / threadNum; j < (i + 1) * chapterList.size() / threadNum; j++) {
                        threadChapters.add(chapterList.get(j));
                    }
                    if (i == threadNum - 1) {
                        for (j = (i + 1) * chapterList.size() / threadNum; j < chapterList.size(); j++) {
                            threadChapters.add(chapterList.get(j));
                        }
                    }
                    DetailAsyncTask detailAsyncTask = new DetailAsyncTask();
                    // The shared pool lets slices run in parallel; plain execute would run them
                    // one after another.
                    detailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadChapters);
                    taskList.add(detailAsyncTask);
                }
            } else {
                // The intent's bean carried no chapter list, so no worker starts.
                mHandler.post(() -> mDownloadListener.onDownloadChange(0, "提取失败！请检查链接是否正确"));
                isDownload = false;
            }
        }
    }

    /**
     * Fetches one slice on a pool thread and adds exactly one result to threadResultList unless it
     * is cancelled.
     */
    class DetailAsyncTask extends AsyncTask<List<ChapterBean>, Integer, Integer> {
        @Override
        protected Integer doInBackground(List<ChapterBean>... params) {
            int voidNum = 0;
            boolean isFind;
            GetDetail getDetail = new GetDetail(catalogUrl, chapterList);
            for (int i = 0; i < params[0].size(); i++) {
                ChapterBean listBean = params[0].get(i);
                // Counted before the cached check, so skipped chapters advance progress too and a
                // full run reaches the list size.
                publishProgress(1);
                // A chapter already cached is kept: execute appends, so a second fetch would write
                // its text twice.
                if (new File(dirPath + "/" + listBean.getUrl().hashCode()).exists()) {
                    continue;
                }
                // A false result counts as an empty chapter.
                isFind = getDetail.execute(listBean);
                if (!isFind) {
                    voidNum++;
                }
                // Gives up only past 30 empty chapters and 30% of the slice: a slice of 200 stops
                // at its 61st empty chapter, one of 50 at its 31st, and one of 30 or fewer never
                // stops.
                if (voidNum > params[0].size() * 0.3 && voidNum > 30) {
                    // Added before returning so the final count still includes this worker.
                    threadResultList.add(0);
                    return 0;
                }
                // Checked after each fetch; a cancelled worker returns without adding a result.
                if (isCancelled()) {
                    return null;
                }
            }
            threadResultList.add(1);
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Acts once every worker has reported; the run counts as a success only if no entry is
            // 0. The list is emptied after the report, so later workers' calls report nothing.
            if (threadResultList.size() == threadNum) {
                boolean isSuccess = true;
                for (int i = 0; isSuccess && i < threadNum; i++) {
                    if (threadResultList.get(i) == 0) {
                        isSuccess = false;
                    }
                }

                if (isSuccess) {
                    info = info + "已缓存全部章节";
                } else {
                    info = info + "部分或全部章节未发现正文，请打开后查看详情";
                }
                isDownload = false;
                threadResultList.clear();
                mHandler.post(() -> mDownloadListener.onDownloadChange(1, info));
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Every worker's onProgressUpdate runs on the main thread, so this plain sum does not
            // race.
            progressNum = progressNum + values[0];
            // The posted lambda reads progressNum when it runs, so the value may already include
            // later chapters.
            mHandler.post(() -> {
                mDownloadListener.onDownloadResponse(progressNum);
            });
        }
    }
}
