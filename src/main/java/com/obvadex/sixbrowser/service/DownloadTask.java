/*
 * Runs the same cached-chapter count, slicing and parallel fetch as DownloadService, but as one
 * AsyncTask reporting to a DownloadListener. execute(url) stores the catalog URL and, when
 * chapterList is set and threadNum is 0, picks the worker count. onPostExecute then starts one
 * DetailAsyncTask per slice, or reports onFailed when there is no chapter list. Each worker that
 * finishes or gives up adds one result to threadResultList; once all have, onSuccess or onFailed
 * follows. Workers stop early on cancel(), cancelDownload or pauseDownload.
 */
package com.obvadex.sixbrowser.service;

import android.os.AsyncTask;

import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.model.GetDetail;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Outcome codes that onPostExecute's switch maps to the listener callback of the same name.
     */
    public static final int TYPE_SUCCESS = 0;
    public static final int TYPE_FAILED = 1;
    public static final int TYPE_PAUSED = 2;
    public static final int TYPE_CANCELED = 3;
    public static final int TYPE_ERROR = 4;


    private DownloadListener listener;
    /**
     * Volatile because pauseDownload and cancelDownload set these on the caller's thread while
     * workers read them on pool threads.
     */
    private volatile boolean isCanceled = false;
    private volatile boolean isPaused = false;
    /**
     * Highest progress passed on by onProgressUpdate.
     */
    private int lastProgress;
    /**
     * 0 lets doInBackground choose the worker count; it is also the number of results needed
     * before the run is judged.
     */
    private int threadNum;
    private String filePath;
    private String dirPath;
    private List<DetailAsyncTask> taskList;
    private List<Integer> threadResultList;
    private List<ChapterBean> chapterList;
    private int progressNum;
    private String catalogUrl;
    private boolean deleteCache;
    private long spacingTime;
    private boolean isDownload;
    /**
     * On by default, so titles get a 第N章 prefix before the workers start.
     */
    private boolean autoChapter = true;

    public DownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... strings) {
        catalogUrl = strings[0];
        int num = 0;
        if (chapterList != null && threadNum == 0) {
            for (ChapterBean chapterBean : chapterList) {
                if (new File(dirPath + "/" + chapterBean.getUrl().hashCode()).exists()) {
                    num++;
                }
            }
            // E.g. 600 chapters with 500 cached: 500 < 540, so the pooled count is used; 500
            // chapters or fewer always get one worker.
            if (chapterList.size() > 500 && num < chapterList.size() * 0.9) {
                threadNum = ParamsUtils.getThreadNum();
            } else {
                threadNum = 1;
            }
        }
        return num;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int progress = values[0];
        // Only rising values reach the listener: after 5, a 3 or another 5 is dropped.
        if (progress > lastProgress) {
            listener.onProgress(progress);
            lastProgress = progress;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        if (chapterList != null) {
            if (autoChapter) {
                for (ChapterBean chapterBean : chapterList) {
                    String title = "第" + String.valueOf(chapterBean.getPosition() + 1) + "章 " + chapterBean.getTitle();
                    chapterBean.setTitle(title);
                }
            }
            progressNum = 0;
            taskList = new ArrayList<>();
            threadResultList = Collections.synchronizedList(new ArrayList<>());
            // E.g. 2 chapters and 3 workers: one worker takes both, so no slice is empty.
            if (chapterList.size() < threadNum) {
                threadNum = 1;
            }
            // split chapters evenly among threads; the last one also takes the remainder
            for (int i = 0; i < threadNum; i++) {
                List<ChapterBean> threadChapters = new ArrayList<>();
                int j = 0;
                // E.g. 7 chapters and 2 workers give slices 0-2 and 3-6.
                for (j = chapterList.size() * i / threadNum; j < (i + 1) * chapterList.size() / threadNum; j++) {
                    threadChapters.add(chapterList.get(j));
                }
                if (i == threadNum - 1) {
                    for (j = (i + 1) * chapterList.size() / threadNum; j < chapterList.size(); j++) {
                        threadChapters.add(chapterList.get(j));
                    }
                }
                DetailAsyncTask detailAsyncTask = new DetailAsyncTask();
                detailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadChapters);
                taskList.add(detailAsyncTask);
            }
            // The workers report the result once they are all done.
            return;
        } else {
            isDownload = false;
            status = TYPE_FAILED;
        }
        // Reached only without a chapter list: doInBackground's count is no status, and nothing
        // was cached.
        switch (status) {
            case TYPE_SUCCESS:
                listener.onSuccess();
                break;
            case TYPE_FAILED:
                listener.onFailed();
                break;
            case TYPE_PAUSED:
                listener.onPaused();
                break;
            case TYPE_CANCELED:
                listener.onCanceled();
                break;
            case TYPE_ERROR:
                listener.onError();
                break;
        }
    }

    /**
     * Workers see the flag after their current chapter and return without adding a result.
     */
    public void pauseDownload() {
        isPaused = true;
    }

    /**
     * Has the same effect on workers as pauseDownload; only the flag differs.
     */
    public void cancelDownload() {
        isCanceled = true;
    }

    private class DetailAsyncTask extends AsyncTask<List<ChapterBean>, Integer, Integer> {
        @Override
        protected Integer doInBackground(List<ChapterBean>... params) {
            int voidNum = 0;
            boolean isFind;
            GetDetail getDetail = new GetDetail(catalogUrl, chapterList);
            for (int i = 0; i < params[0].size(); i++) {
                ChapterBean listBean = params[0].get(i);
                // One step per chapter, published before fetching.
                publishProgress(1);
                isFind = getDetail.execute(listBean);
                if (!isFind) {
                    voidNum++;
                }
                // Gives up past 30 empty chapters and 30% of the slice: a slice of 100 stops at
                // its 31st empty chapter, one of 200 at its 61st.
                if (voidNum > params[0].size() * 0.3 && voidNum > 30) {
                    threadResultList.add(0);
                    return 0;
                }
                // Checked after each fetch; the outer task's flags stop every worker, each after
                // its current chapter.
                if (isCancelled() || isCanceled || isPaused) {
                    return null;
                }
            }
            threadResultList.add(1);
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Acts only after every worker has added its single result. The list is emptied after the
            // report, so later workers' calls report nothing.
            if (threadResultList.size() == threadNum) {
                boolean isSuccess = true;
                for (int i = 0; isSuccess && i < threadNum; i++) {
                    if (threadResultList.get(i) == 0) {
                        isSuccess = false;
                    }
                }
                isDownload = false;
                threadResultList.clear();
                // Success only if no worker gave up.
                if (isSuccess) {
                    listener.onSuccess();
                } else {
                    listener.onFailed();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread for every worker, so the plain sum does not race; the
            // running total goes straight to the listener without the lastProgress filter.
            progressNum = progressNum + values[0];
            listener.onProgress(progressNum);
        }
    }
}
