/*
 * Runs the reader screen for a book whose chapters come from web pages; the chapter catalog lives
 * in infoBean, and each chapter is cached as a file under a directory named by the book id. A
 * chapter with no cache file is fetched in one of two ways. In the background through GetDetail,
 * or in dynamic mode by loading its page in a hidden ReadWebView whose script hands the page
 * source back through a JavaScript interface. Further catalog pages come in through a second web
 * view and are merged by CatalogTask, triggered by scrolling the catalog to the bottom, by the
 * refresh button or by reading near the end of the list. Every page change writes the reading
 * position to DataManager, and every chapter that opens starts caching its neighbours and a byte
 * scan that builds the seek bar's line-offset map.
 */
package com.obvadex.sixbrowser.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.obvadex.sixbrowser.MyApplication;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.adapter.CatalogAdapter;
import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.bean.VersionCodeBean;
import com.obvadex.sixbrowser.manager.ConnManager;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.model.GetCatalog;
import com.obvadex.sixbrowser.model.GetDetail;
import com.obvadex.sixbrowser.utils.FileUtils;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.utils.SharedPreferencesUtil;
import com.obvadex.sixbrowser.utils.StaticUtils;
import com.obvadex.sixbrowser.utils.ToastUtils;
import com.obvadex.sixbrowser.view.VipOpenDialog;
import com.obvadex.sixbrowser.webview.ReadWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.simple.eventbus.EventBus;

/**
 * Subclass of BaseReadActivity, from which it inherits the views and state used here (lv_list,
 * fl_reader, ow_reader, posAddMap, infoBean and others) and whose hooks it overrides. It also
 * listens to the catalog list's scrolling so that reaching the footer loads the next catalog page.
 */
public class ReadActivity  extends BaseReadActivity  implements AbsListView.OnScrollListener {

    private static final String TAG = "ReadActivity";
    private ReadWebView webView;
    private ReadWebView menuWebView;
    /**
     * Chapter whose page is loading in webView; TxtJavaScriptInterface attaches the returned HTML
     * to whatever this holds at callback time, so it must be set before each webView.loadUrl.
     */
    private ChapterBean cacheChapter;
    /**
     * True while a batch cache run is active. startDownload refuses a second batch while it is
     * set, and OpenChapterTask uses it to tell a batch step in dynamic mode from the chapter the
     * user opened.
     */
    private boolean isDownload = false;
    /**
     * Index into cacheList of the chapter being fetched in dynamic mode; dynamicLoadNext sets it
     * and OpenChapterTask advances it after each page.
     */
    private int cachePosition;
    private List<ChapterBean> cacheList;
    /**
     * Byte length of the current chapter's cache file, set by SeekBarTask; setSeekBar divides by
     * it, so 0 means no file has been mapped yet.
     */
    private int mappedFileLength = 0;
    /**
     * Read-only mapping of the current chapter's cache file, replaced by each SeekBarTask run.
     */
    private MappedByteBuffer mappedByteBuffer;

    /**
     * Cleared by the first successful chapter open, so only that open keeps infoBean's stored
     * address; every later open resets it to 0.
     */
    private boolean isInit = true;
    /**
     * Filled by onScroll; lastIndex equals totalIndex when the last item, the load-more footer, is
     * on screen.
     */
    private int lastIndex;
    private int totalIndex;
    /**
     * URLs merged by CatalogTask during this session, so an entry repeated across pages is added
     * once. The list loaded by initInfo is not recorded here; CatalogTask's middle-entry check
     * compares against that list instead.
     */
    private HashMap<String,Boolean> urlMap = new HashMap<>();
    /**
     * Copy of the catalog handed to the adapter, rebuilt from infoBean.getList() after each change
     * to the list.
     */
    private List<ChapterBean> showList= new ArrayList<>();
    /**
     * May also be a "javascript:" URL that drives a select element on the catalog page;
     * CatalogTask then derives the following page by raising the number in it.
     */
    private String nextUrl;//下一页目录地址
    private boolean isLoading = false;//正在加载更多
    private VipOpenDialog vipOpenDialog;
    /**
     * Parsed in initInfo from the "update" preference; toVipShare reads the share link and its
     * text from it.
     */
    private VersionCodeBean codeBean;
    /**
     * Created with the activity on the main thread, so runnables posted by showErrorView run
     * there.
     */
    public Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initViews() {
        // Runs the base setup first so the inherited views exist, and creates the catalog web view
        // before any catalog page is requested.
        super.initViews();
        initMenuWebView();
        lv_list.setOnScrollListener(this);
        lv_list.addFooterView(loadmoreView);
        // A book already on the shelf has no use for the add-to-shelf button.
        if (infoBean.isSaved()) shujiaView.setVisibility(View.GONE);

        shujiaView.setOnClickListener(view -> {
            infoBean.setSaved(true);
            DataManager.getInstance().putInfo(infoBean,0);
            // putInfo writes chapter 0 and address 0: keep the page being read.
            DataManager.getInstance().updateBookInfo(infoBean.getPosition(), infoBean.getAddress(), infoBean.getId());
            ToastUtils.longToast("已加入书架");
            // Posts with the tag "booklist" so that subscribers refresh the shelf.
            EventBus.getDefault().post("", "booklist");
            shujiaView.setVisibility(View.GONE);
        });

        shezhiView.setOnClickListener(view-> changeMenuView());

        tv_refresh.setOnClickListener(new View.OnClickListener() {//重新加载目录
            @Override
            public void onClick(View v) {
                // With a stored next-page URL, only that page is fetched and merged by
                // CatalogTask; otherwise CatalogOtherTask re-reads the whole catalog from the book
                // URI and keeps it only if it grew.
                if (infoBean.getNextUrl()!=null){
                    getCatalogList(infoBean.getNextUrl(),null);
                }else {
                    new CatalogOtherTask().execute();
                }
            }
        });

        ly_backwards.setOnClickListener(new View.OnClickListener() {//目录逆序
            @Override
            public void onClick(View view) {
                // The reordered list goes back into infoBean first, so that showNewList saves and
                // shows the new order.
                infoBean.setList(StaticUtils.reversalAsPosition(infoBean.getList(),true));
                showNewList();
                DataManager.getInstance().addSite(5,infoBean.getUri(),"");
            }
        });

        ly_disorder.setOnClickListener(view -> {
            //目录乱序
            infoBean.setList(StaticUtils.arrayAsUrl(infoBean.getList(),true));
            showNewList();
            DataManager.getInstance().addSite(4,infoBean.getUri(),"");
        });
        fl_reader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMenuView();
            }
        });

        // When the catalog has more pages, the first of them is loaded at once; the stored HTML is
        // rendered with that URL as its base, so no request for it is made here.
        if (infoBean.getNextUrl()!=null){//加载多页目录
            getCatalogList(infoBean.getNextUrl(),infoBean.getHtml());
        }
    }

    /**
     * Replaces the shown list and its adapter with infoBean's current list and saves the catalog;
     * unlike CatalogOtherTask, it does not restore the selection or scroll position.
     */
    private void showNewList(){
        showList.clear();
        showList.addAll(infoBean.getList());
        DataManager.getInstance().putCatalog(infoBean.getId(), infoBean.getList());
        catalogAdapter = new CatalogAdapter(this,showList);
        lv_list.setAdapter(catalogAdapter);
    }


    @Override
    protected void openChapter(ChapterBean chapterBean) {
        super.openChapter(chapterBean);
        if (ParamsUtils.isDynamicMode() || isFileExist(chapterBean)){
            initWebView();
            // Set before webView.loadUrl below, so that the page source delivered to
            // TxtJavaScriptInterface is attached to this chapter.
            cacheChapter = chapterBean;
            // Resets catalog paging to the stored next-page URL on each chapter open.
            nextUrl = infoBean.getNextUrl();
            // A chapter already on disk opens straight from the file (in either mode). Otherwise, in
            // dynamic mode, its page is loaded in the hidden web view, and the text is extracted when
            // the page reports its source.
            if (isFileExist(chapterBean)){
                if (isInit) isInit = false;
                else infoBean.setAddress(0);
                setReader(true,false);
                // Queues the two chapters before and the two after the current one, plus the
                // current one, for caching.
                downloadNear(infoBean.getPosition());
                // Rebuilds the line-offset map that the seek bar uses for the chapter now shown.
                new SeekBarTask().execute();
            }else {
                // Clearing the flag makes OpenChapterTask treat the page as the user's chapter
                // rather than a batch step; any dynamic batch in progress stops chaining at that
                // point.
                isDownload = false;
                rly_loading.setVisibility(View.VISIBLE);
                webView.loadUrl(chapterBean.getUrl());
            }
        } else {
            // Non-dynamic mode with no cache file: GetDetail fetches and stores the chapter on a
            // background thread.
            new OpenChapterTask().execute(chapterBean);
        }
    }

    @Override
    protected void showMenu() {
        super.showMenu();
        // tv_open later passes this text to UrlActivity, so the current chapter's URL is what gets
        // opened there.
        tv_url.setText(infoBean.getList().get(infoBean.getPosition()).getUrl());
    }

    @Override
    protected void initInfo() {
        super.initInfo();
        urlMap.clear();
        // showList is filled here so that a later CatalogTask merge starts from the loaded
        // catalog.
        showList.addAll(infoBean.getList());
        catalogAdapter = new CatalogAdapter(this,infoBean.getList());
        lv_list.setAdapter(catalogAdapter);
        String jsonStr = SharedPreferencesUtil.getInstance().getString("update");
        Gson gson = new Gson();

        codeBean = gson.fromJson(jsonStr,VersionCodeBean.class);

        // Runs before the stored position indexes the list on the next line.
        revisePosition();
        openChapter(infoBean.getList().get(infoBean.getPosition()));
        // The first maximum counts chapters; setSeekBar replaces it with the line count once
        // SeekBarTask has filled posAddMap.
        sb_range.setMax(infoBean.getList().size() - 1);
        // Marks on each chapter whether its cache file exists, in the background.
        new IssavedTask().execute();
    }

    @Override
    protected void setToolbar() {
        super.setToolbar();
        // Menu items map to startDownload(0) and startDownload(1 or 2) through downloadAll, then
        // reload (3) and, only when the export item is listed, saveTxt (4).
        iv_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] single_list;
                if (ParamsUtils.showOutput()){
                    single_list = new String[]{"缓存后面10章", "缓存后面50章", "缓存后面全部", "重新加载本章", "导出TXT文件"};
                }else {
                    single_list = new String[]{"缓存后面10章", "缓存后面50章", "缓存后面全部", "重新加载本章"};
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ReadActivity.this);
                builder.setItems(single_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) startDownload(which);
                        else if (which == 1||which==2) downloadAll(which);
                        else if (which == 3) reloadChapter();
                        else if (which == 4) saveTxt();
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                changeMenuView();
            }
        });
        tv_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the book's own URI in UrlActivity with a fade transition.
                openUrl(infoBean.getUri());
            }
        });
        tv_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle mBundle = new Bundle();
                mBundle.putString("KEY", tv_url.getText().toString());
                Intent mIntent = new Intent(ReadActivity.this, UrlActivity.class);
                mIntent.putExtras(mBundle);
                ReadActivity.this.startActivity(mIntent);
            }
        });

        tvGgStype.setOnClickListener(view -> {
            // The dialog is built once and reused; the share board opens right after it is shown.
            if (vipOpenDialog == null){
                vipOpenDialog = new VipOpenDialog(this);

            }
            vipOpenDialog.show();
            toVipShare();
        });

    }

    @Override
    protected void pageChange(int viewPosition, int viewAddress, int address) {
        super.pageChange(viewPosition, viewAddress, address);
        if (viewAddress ==-1){//加载广告
           toLoadAd();

        }else if (viewAddress == -2){//关闭广告

            container.setVisibility(View.GONE);

        }else {
            container.setVisibility(View.GONE);
            infoBean.setPosition(viewPosition);
            infoBean.setAddress(address);
            DataManager.getInstance().updateBookInfo(viewPosition,address,infoBean.getId());
        }
    }

    private void toLoadAd() {
        // Shows the ad container and centres flGg inside its parent.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
        if (container.getVisibility()!=View.VISIBLE){
            container.setVisibility(View.VISIBLE);
        }
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) flGg.getLayoutParams();
        layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
        flGg.setLayoutParams(layoutParams1);
    }

    @Override
    protected void chapterChange(int viewPosition) {
        super.chapterChange(viewPosition);

        if (viewPosition != infoBean.getPosition()) {
            infoBean.setPosition(viewPosition);
            downloadNear(viewPosition);
        }
        new SeekBarTask().execute();
    }

    @Override
    protected void loadFailure(int chapter) {
        // Chapter 1 is ignored. For any other chapter, the reader moves to it at address 0 and
        // shows the error view.
        if (chapter!=1){
            infoBean.setPosition(chapter);
            infoBean.setAddress(0);
            fl_reader.removeAllViews();
            showErrorView();
            ToastUtils.longToast("加载失败，可能无法识别，请在原网页中查看详情");
        }
    }



    @Override
    protected void exit() {
        super.exit();
        if (infoBean.isSaved()) finish();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("退出提示");
            builder.setMessage("是否加入书架？");
            builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FileUtils.deleteFileOrDirectory((new File(infoBean.getId())));
                    finish();
                }
            });
            builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ToastUtils.longToast("已加入书架");
                    EventBus.getDefault().post("", "booklist");
                    finish();
                }
            });
            builder.show();

        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the chapter web view is torn down here.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
        }

    }

    private void reloadChapter() {//重新加载本章
        // Deleting the cache file makes isFileExist fail, so openChapter fetches the chapter
        // again; because isInit is already cleared, it reopens at address 0.
        String path = infoBean.getId() + "/" + infoBean.getList().get(infoBean.getPosition()).getUrl().hashCode();
        File file = new File(path);
        file.delete();
        openChapter(infoBean.getList().get(infoBean.getPosition()));
    }

    private void openUrl(String url) {
        Bundle mBundle = new Bundle();
        mBundle.putString("KEY", url);
        Intent mIntent = new Intent(this, UrlActivity.class);
        mIntent.putExtras(mBundle);
        this.startActivity(mIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void saveTxt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("导出提示");
        builder.setMessage("只能导出已缓存章节，是否直接导出？");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("导出",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Export starts when ads are closed, or otherwise when ParamsUtils.isNeedPoint()
                // returns false.
                if (ParamsUtils.getCloseAd()){
                    new FileAsyncTask().execute(infoBean);
                }else {
                    if(!ParamsUtils.isNeedPoint()) new FileAsyncTask().execute(infoBean);
                }
            }
        });
        builder.show();
    }


    private void downloadAll(int downloadType) {

        startDownload(downloadType);


    }

    /**
     * Builds the list of chapters from the current one to an end index and starts one batch.
     * Example with 100 chapters (last 99): at position 5, which 0 covers 5..15, eleven chapters
     * including the current one; at position 95 the end is capped at 99. which 2 runs to the last
     * chapter, and which 3 covers every chapter from 0.
     */
    private void startDownload(int which) {//开启缓存任务
        List<ChapterBean> chapterList = new ArrayList<>();
        int chapter_start = infoBean.getPosition();
        int chapter_end = infoBean.getPosition();
        int last_chapter = infoBean.getList().size() - 1;
        if (which == 0) {
            if (chapter_start + 10 > last_chapter) chapter_end = last_chapter;
            else chapter_end = chapter_start + 10;
        } else if (which == 1) {
            if (chapter_start + 50 > last_chapter) chapter_end = last_chapter;
            else chapter_end = chapter_start + 50;
        } else if (which==2){
            chapter_end = last_chapter;
        } else if (which == 3) {
            chapter_end = last_chapter;
            chapter_start =0;
        }


        for (int i = chapter_start; i <= chapter_end; i++) {
            chapterList.add(infoBean.getList().get(i));
        }
        // Only one batch runs at a time, and the flag is set before the batch starts so its
        // progress is shown.
        if (!isDownload) {
            isDownload = true;
            downloadChapter(chapterList);
            ToastUtils.shortToast("开始缓存");
        } else {
            ToastUtils.longToast("当前有其他缓存任务！请稍后再试");
        }
    }

    private boolean isFileExist(ChapterBean chapterBean) {
        // A chapter's cache file is "<book id>/<hashCode of chapter URL>". reloadChapter,
        // SeekBarTask, IssavedTask, FileAsyncTask and OverlappedWidget build the same path, so all
        // of them must change together.
        String filename = infoBean.getId() + "/" + chapterBean.getUrl().hashCode();
        File file = new File(filename);
        return file.exists()&&file.length()>10;
    }

    /**
     * Dynamic mode fetches one page at a time. The loop skips chapters already cached, loads the
     * first missing one into webView and returns; OpenChapterTask.onPostExecute then advances
     * cachePosition and calls back in. Example: a list of five whose first two are cached loads
     * index 2.
     */
    private void dynamicLoadNext() {
        for (int i=cachePosition;i<cacheList.size();i++){
            cachePosition = i;
            isDownload = true;
            cacheChapter =cacheList.get(cachePosition);
            if (!isFileExist(cacheChapter)){
                initWebView();
                webView.loadUrl(cacheChapter.getUrl());
                return;
            }

        }
        // Every remaining chapter was already cached: the batch is over.
        isDownload = false;
        ow_reader.setInfo(null);

    }

    private void downloadChapter(List<ChapterBean> list) {
        // A non-empty list replaces cacheList and restarts it from index 0, even if a batch is
        // running; null and empty lists are ignored in dynamic mode.
        if (ParamsUtils.isDynamicMode()) {
            if (list!=null&&list.size() != 0) {
                cachePosition = 0;
                cacheList = list;
                dynamicLoadNext();
            }
        } else {
            new DownloadChapterTask().execute(list);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // isLoading stops a second request while one is in flight; CatalogTask.onPostExecute
        // clears it and hides the footer.
        if (lastIndex == totalIndex && scrollState == SCROLL_STATE_IDLE) {//已经到达底部,并手指不在屏幕上，惯性滚动也结束了。
            if (!isLoading && nextUrl != null) {
                isLoading = true;
                loadmoreView.setVisibility(View.VISIBLE);
                getCatalogList(nextUrl,null);
            }
        }
    }

    /**
     * Loads a catalog page in menuWebView in one of three ways. A "javascript:" URL is run on the
     * current page. After 2000 ms, a script from StaticUtils, with "replaceScript" swapped for
     * "showSource", makes the page report its source to CatalogJavaScriptInterface. A plain URL is
     * loaded, and given HTML is rendered with navUrl as its base.
     */
    public void getCatalogList(String navUrl, String html) {
        if (navUrl.startsWith("javascript")) {
            menuWebView.loadUrl(navUrl);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    menuWebView.loadUrl(StaticUtils.getScriptWithUrl(navUrl).replace("replaceScript","showSource"));
                }
            }, 2000);
        } else if (html == null) menuWebView.loadUrl(navUrl);
        else menuWebView.loadDataWithBaseURL(navUrl, html, "text/html", "UTF-8", navUrl);
    }


    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only records indices; onScrollStateChanged acts on them once scrolling stops.
        lastIndex = firstVisibleItem + visibleItemCount;
        totalIndex = totalItemCount;
    }


    public void showErrorView() {
        // The error view is inflated once and reused. Retry reopens the current chapter, and
        // cancel closes the screen.
        if (mErrorView == null) {
            mErrorView = getLayoutInflater().inflate(R.layout.view_read_error, null);
            TextView tv_to_refresh = mErrorView.findViewById(R.id.tv_refresh);
            TextView tv_cancel = mErrorView.findViewById(R.id.tv_cancel);
            tv_to_refresh.setOnClickListener(view -> openChapter(infoBean.getList().get(infoBean.getPosition())));
            tv_cancel.setOnClickListener(view -> finish());
        }
        // When the reader is empty, the add is posted, and the runnable clears any child added
        // meanwhile first. Otherwise the view is added on top at once, which is why callers empty
        // fl_reader before calling.
        if (fl_reader.getChildCount() == 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (fl_reader.getChildCount() != 0) fl_reader.removeAllViews();
                    fl_reader.addView(mErrorView);
                }
            });
        } else {
            fl_reader.addView(mErrorView);
        }

    }

    @SuppressLint("AddJavascriptInterface")
    private void initWebView() {
        // One chapter web view per activity; its "local_obj" object routes page sources to
        // TxtJavaScriptInterface.
        if (webView == null) {
            webView = new ReadWebView(this);
            webView.addJavascriptInterface(new TxtJavaScriptInterface(), "local_obj");
        }
    }

    @SuppressLint("AddJavascriptInterface")
    private void initMenuWebView() {
        // A separate web view with the same object name sends catalog sources to
        // CatalogJavaScriptInterface, so they are kept apart from chapter pages.
        if (menuWebView == null) {
            menuWebView = new ReadWebView(this);
            menuWebView.addJavascriptInterface(new CatalogJavaScriptInterface(), "local_obj");
        }
    }

    /**
     * Caches a window of up to five chapters around the position. Example with 100 chapters (max
     * 99): position 50 gives 48..52; position 0 gives 0..2; position 98 gives 96..99, and because
     * 101 > 99 the next catalog page is also requested when one exists.
     */
    private void downloadNear(int position) {
        List<ChapterBean> cacheList = new ArrayList<>();
            int maxPosition = infoBean.getList().size() - 1;
            int startAt = position - 2 < 0 ? 0 : position - 2;
            int stopIn = position + 3 > maxPosition ? maxPosition + 1 : position + 3;
        if ((position + 3 > maxPosition)&&infoBean.getNextUrl()!=null){
            getCatalogList(infoBean.getNextUrl(),null);
        }
        for (int i = startAt; i < stopIn; i++) {
            cacheList.add(infoBean.getList().get(i));
        }

        downloadChapter(cacheList);
    }

    @Override
    protected void setSeekBar() {
        super.setSeekBar();
        if (posAddMap == null|| posAddMap.size() == 0) return;
        int max = posAddMap.size() - 1;
        sb_range.setMax(max);
        int progress = 0;
        if (mappedFileLength!=0)
        progress = infoBean.getAddress()*max/mappedFileLength;
        sb_range.setProgress(progress);
    }


    /**
     * Fetches a list of chapters on one background thread. A cached file counts as success without
     * a request. Each result is written to the catalog entry at the chapter's own position, which
     * is why CatalogTask keeps positions equal to list indices.
     */
    private class DownloadChapterTask extends AsyncTask<List<ChapterBean>, ChapterBean, Void> {

        private int total;
        private int finished = 0;

        @Override
        protected Void doInBackground(List<ChapterBean>... values) {
            boolean result;
            total = values[0].size();
            for (ChapterBean chapterBean : values[0]) {
                result = isFileExist(chapterBean) || new GetDetail(infoBean.getUri(),infoBean.getList()).execute(chapterBean);
                infoBean.getList().get(chapterBean.getPosition()).setIssaved(result);
                publishProgress(infoBean.getList().get(chapterBean.getPosition()));
                finished ++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clears the progress line in the reader and ends the batch, so a new one may start.
            if (isDownload) {
                ow_reader.setInfo(null);
                isDownload = false;
            }
        }

        @Override
        protected void onProgressUpdate(ChapterBean... values) {

            // Progress is shown only while a batch is active, and is labelled cached or failed
            // with finished/total.
            if (isDownload){
                String title = values[0].getTitle();
                String info;
                if (values[0].getIssaved()){
                    info = "已缓存:" + title+"("+finished+"/"+total+")";
                } else {
                    info = "缓存失败:" + title+"("+finished+"/"+total+")";
                }
                ow_reader.setInfo(info);
            }



        }

    }

    /**
     * Opens or fetches one chapter through GetDetail. In dynamic mode it is started by
     * TxtJavaScriptInterface with the page HTML already set on the chapter.
     */
    private class OpenChapterTask extends AsyncTask<ChapterBean, Void, Boolean> {

        @Override
        protected Boolean doInBackground(ChapterBean... values) {
            boolean result;
            result = new GetDetail(infoBean.getUri(),infoBean.getList()).execute(values[0]);
            infoBean.getList().get(values[0].getPosition()).setIssaved(result);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            rly_loading.setVisibility(View.GONE);

            // Batch step: progress and the end toast appear only for batches over five chapters,
            // so the neighbour caching started by downloadNear, at most five chapters, runs
            // silently. Example: after the third of ten chapters the line ends "(3/10)".
            if (isDownload&&ParamsUtils.isDynamicMode()){
                cachePosition++;
                String info;
                if (cacheList.size()>5){
                    String title = cacheChapter.getTitle() ;
                    if (result){
                        info = "已缓存:" + title+"("+cachePosition+"/"+cacheList.size()+")";
                    } else {
                        info = "缓存失败:" + title+"("+cachePosition+"/"+cacheList.size()+")";
                    }
                    ow_reader.setInfo(info);
                }
                if (cachePosition<cacheList.size()){
                    dynamicLoadNext();
                }else {
                    ow_reader.setInfo(null);
                    isDownload = false;
                    if (cacheList.size()>5)ToastUtils.shortToast("缓存结束");
                }
            } else {
                // The user's chapter: show it and cache its neighbours, or show the error view.
                if (result) {
                    // As in openChapter, the first open keeps the saved reading address.
                    if (isInit) isInit = false;
                    else infoBean.setAddress(0);
                    setReader(true,false);
                    downloadNear(infoBean.getPosition());
                    new SeekBarTask().execute();
                } else {
                    fl_reader.removeAllViews();
                    showErrorView();
                    ToastUtils.longToast("打开失败，可能无法识别，请在原网页中查看详情");
                }
            }


        }

    }


    /**
     * Parses one catalog page: values[0] is the HTML and values[1] the URL, in the order
     * showSource passes them. nextUrl is worked out here on the background thread before the
     * chapters are merged on the main thread.
     */
    private class CatalogTask extends AsyncTask<String, Void, List<ChapterBean>> {

        @Override
        protected List<ChapterBean> doInBackground(String... values) {
            GetCatalog getCatalog =new GetCatalog(values[0], values[1]);
            String preUrl = nextUrl;
            // Pages driven by a select element advance by script: the number from
            // StaticUtils.getLong plus one. Example: if it yields 3, the selectedIndex form has
            // each "3" in the URL replaced with "4".
            if (preUrl!=null&&nextUrl.contains("$('select')")){
                long num = StaticUtils.getLong(preUrl) + 1;

                nextUrl = "javascript:$('select').val("+num+").change()";
            }else if (preUrl != null&&nextUrl.contains("selectedIndex")) {
                long num = StaticUtils.getLong(preUrl) + 1;
                nextUrl = preUrl.replace(String.valueOf(num-1), String.valueOf(num));
            }else {
                nextUrl = getCatalog.getNextUrl();
            }

            return getCatalog.getCatalog();
        }

        @Override
        protected void onPostExecute(List<ChapterBean> result) {
            loadmoreView.setVisibility(View.GONE);
            isLoading = false;
            // A null nextUrl means this was the last page; its chapters are merged as well.
            if ((result!=null&&result.size() != 0&&infoBean.getList()!=null)) {
                // When a page of more than two entries has its middle entry already in the list,
                // the page counts as merged and nothing changes. Example: for 40 entries, index 20
                // is checked.
                if (result.size()>2&&infoBean.getList().size()!=0){
                    String middleUrl = result.get(result.size()/2).getUrl();
                    for (ChapterBean bean : infoBean.getList()){
                        if (bean.getUrl().equals(middleUrl)){
                            return;
                        }
                    }
                }
                for (ChapterBean bean:result){
                    if (urlMap.get(bean.getUrl())==null){
                        infoBean.getList().add(bean);
                        urlMap.put(bean.getUrl(),true);
                    }
                }
                // Renumbers every entry so that position equals list index; the download tasks
                // write results by getPosition().
                for (int i = 0; i < infoBean.getList().size(); i++) {
                    infoBean.getList().get(i).setPosition(i);
                }
                showList.clear();
                showList.addAll(infoBean.getList());
                infoBean.setNextUrl(nextUrl);
                if (catalogAdapter==null){
                    catalogAdapter = new CatalogAdapter(ReadActivity.this,showList);
                    catalogAdapter.setSelected(infoBean.getPosition());
                    lv_list.setAdapter(catalogAdapter);
                    lv_list.setSelection(infoBean.getPosition());
                }else {
                    catalogAdapter.updateView(showList);
                }
                DataManager.getInstance().putInfo(infoBean,0);
                DataManager.getInstance().putCatalog(infoBean.getId(),infoBean.getList());
                // Refreshes the reader against the longer list after it is saved.
                setReader(true,false);
            }else {
                ToastUtils.longToast("没有检测到更多章节");
                // An empty page still stores the new nextUrl, so paging moves on or ends.
                infoBean.setNextUrl(nextUrl);
                DataManager.getInstance().putInfo(infoBean,0);

            }

        }
    }

    private class CatalogOtherTask extends AsyncTask<Void, Void, List<ChapterBean>> {

        @Override
        protected List<ChapterBean> doInBackground(Void... values) {

            // Re-reads the full catalog from the book URI, with no HTML passed in.
            return new GetCatalog(null, infoBean.getUri()).getCatalog();
        }

        @Override
        protected void onPostExecute(List<ChapterBean> result) {
            // The new list is kept only if it is longer. Example: 120 fetched against 100 stored
            // replaces the list and reports 20 added.
            if (result.size() > infoBean.getList().size()) {
                int addNum = result.size() - infoBean.getList().size();
                infoBean.setList(result);
                DataManager.getInstance().putCatalog(infoBean.getId(), infoBean.getList());
                setReader(true,false);
                catalogAdapter = new CatalogAdapter(ReadActivity.this,infoBean.getList());
                catalogAdapter.setSelected(infoBean.getPosition());
                lv_list.setAdapter(catalogAdapter);
                lv_list.setSelection(infoBean.getPosition());
                ToastUtils.longToast("已刷新目录，新增" + addNum + "章");
            } else {
                ToastUtils.longToast("没有检测到更多章节");
            }


        }
    }





    /**
     * Exports every cached chapter, in catalog order, to "<name>.txt" in the export folder. Any
     * old file is deleted first and chapters are appended one by one, skipping uncached ones. A
     * result of 100 bytes or less is deleted and counts as failure; a larger one updates the book
     * count and length totals.
     */
    private class FileAsyncTask extends AsyncTask<InfoBean, Void, Boolean> {
        String filePath ;
        @Override
        protected Boolean doInBackground(InfoBean... values) {
            filePath = ParamsUtils.getFilePath()+ "/" + values[0].getName() + ".txt";
            File newfile = new File(filePath);
            newfile.delete();
            if (!newfile.exists()) {
                try {
                    newfile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            boolean result = false;
            FileInputStream fis = null;
            FileOutputStream fos = null;
            if (newfile.exists()) {
                for (ChapterBean chapterBean : values[0].getList()) {
                    File temp = new File(values[0].getId() + "/" + chapterBean.getUrl().hashCode());
                    if (temp.exists()) {
                        try {
                            fis = new FileInputStream(temp);
                            fos = new FileOutputStream(filePath, true);
                            byte[] buffer = new byte[8192];
                            int count;
                            while((count = fis.read(buffer)) > 0){
                                fos.write(buffer,0,count);
                            }
                            fos.flush();
                            fos.close();
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (newfile.exists()) {
                if(newfile.length()>100) {
                    result = true;
                    ParamsUtils.addBookNum();
                    ParamsUtils.addBookLength(new File(filePath).length());
                }else {
                    newfile.delete();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {

                // Reports the exported file's size together with the book's name, author and URI.
                ConnManager.getInstance().bookRecords(ConnManager.CACHE_DOWNLOAD, (int) new File(filePath).length(),infoBean.getName(),infoBean.getAuthor(),infoBean.getUri());
                ToastUtils.longToast("导出TXT成功！请刷新书架后查看");
            } else {
                ToastUtils.longToast("导出TXT失败，文件不存在！");
            }
        }
    }

    public class CatalogJavaScriptInterface {//接收目录页源码
        @JavascriptInterface
        public void showSource(String html,String url) {
            new CatalogTask().execute(html, url);
        }
    }

    public class TxtJavaScriptInterface {//接收章节页源码
        @JavascriptInterface
        public void showSource(String html,String url) {
            // Attaches the source to whichever chapter cacheChapter holds now, then parses and
            // opens or caches it through OpenChapterTask.
            cacheChapter.setHtml(html);
            new OpenChapterTask().execute(cacheChapter);
        }
    }

    /**
     * Maps the current chapter's cache file, copies its bytes, and records in posAddMap the offset
     * just after each newline (byte 10). Example: "ab\ncd\n" gives {0: 3, 1: 6}. The buffer
     * position is reset to 0 after the copy so that later reads start at the beginning.
     */
    private class SeekBarTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... values) {
            String path = infoBean.getId() + "/" + infoBean.getList().get(infoBean.getPosition()).getUrl().hashCode();
            File file = new File(path);
            if (file.exists() ) {
                posAddMap.clear();
                try {
                    long len = file.length();
                    mappedByteBuffer = new RandomAccessFile(file, "r").getChannel().map(FileChannel.MapMode.READ_ONLY, 0, len);
                    mappedFileLength = (int) file.length();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte[] fileBytes = new byte[mappedFileLength];
                mappedByteBuffer.get(fileBytes);
                mappedByteBuffer.position(0);
                // 记录每个换行符之后的字节位置
                for (int i = 0,j=0; i < mappedFileLength; i++) {
                    if (fileBytes[i]==10) {
                        posAddMap.put(j, i + 1);
                        j++;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Marks each chapter cached whenever its file exists, whatever its size, unlike isFileExist,
     * which also wants more than 10 bytes.
     */
    private class IssavedTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... values) {
            for (ChapterBean bean : infoBean.getList()){
                File file= new File(infoBean.getId() + "/" +bean.getUrl().hashCode());
                if (file.exists()){
                    bean.setIssaved(true);
                }else {
                    bean.setIssaved(false);
                }
            }
            return null;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results to the share library, which needs them to deliver its share callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens a share board with white background and round icons, offering one target platform. The
     * link and its description come from codeBean's ad key, and the outcome goes to
     * vipShareListener.
     */
    public void toVipShare(){
        ShareBoardConfig config = new ShareBoardConfig();
        config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_CIRCULAR);
        config.setShareboardBackgroundColor(Color.WHITE);
        UMImage umImage = new UMImage(this, R.mipmap.logo);
        UMWeb web  = new UMWeb(codeBean.getData().getAdkey().getShareurl());
        web.setThumb(umImage);
        web.setTitle("69书吧");
        web.setDescription(codeBean.getData().getAdkey().getShareurltext());
        new ShareAction(this).withMedia(web)
                .setDisplayList(SHARE_MEDIA.QZONE)
                .setCallback(vipShareListener)
                .open(config);
    }


    private UMShareListener vipShareListener = new UMShareListener() {
        /**
         * @descrption 分享开始的回调
         * @param platform 平台类型
         */
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }


        /**
         * @descrption 分享成功的回调
         * @param platform 平台类型
         */
        @Override
        public void onResult(SHARE_MEDIA platform) {
            ToastUtils.shortToast("分享成功了,重启APP即可生效");
            // A successful share sets the application's isVip flag and stores the current time in
            // milliseconds under "dateShar".
            MyApplication.isVip = true;

            Date date= new Date(System.currentTimeMillis());
            SharedPreferencesUtil.getInstance().putLong("dateShar",date.getTime());
        }

        /**
         * @descrption 分享失败的回调
         * @param platform 平台类型
         * @param t 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            ToastUtils.shortToast("分享失败了");
        }

        /**
         * @descrption 分享取消的回调
         * @param platform 平台类型
         */
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            ToastUtils.shortToast("操作取消");

        }
    };
}
