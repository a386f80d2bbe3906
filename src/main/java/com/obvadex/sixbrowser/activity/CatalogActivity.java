/*
 * Shows a book's chapter catalog scraped from a web page and lets the user preview, rename,
 * reorder, select and batch-download chapters. onCreate loads the catalog address or supplied HTML
 * into a ReadWebView. Page source comes back through showSource on the local_obj bridge, is parsed
 * by CatalogAsyncTask with GetCatalog, merged into infoBean's list without repeating URLs, and
 * shown through PreloadAdapter. Scrolling to the end follows nextUrl for further catalog pages,
 * while tapping a chapter runs OpenChapterTask (at once, or after readView returns its HTML in
 * dynamic mode) and opens the reader. The batch-cache button fills a popup whose confirm button
 * passes the chosen chapters to MainActivity's download fragment; the three bottom buttons read
 * their own label text to tell normal mode from selection mode.
 */
package com.obvadex.sixbrowser.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.adapter.PreloadAdapter;
import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.manager.ConnManager;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.model.GetCatalog;
import com.obvadex.sixbrowser.model.GetDetail;
import com.obvadex.sixbrowser.model.OpenRead;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.utils.StaticUtils;
import com.obvadex.sixbrowser.utils.ToastUtils;
import com.obvadex.sixbrowser.webview.ReadWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;

/**
 * 目录页面
 */
public class CatalogActivity extends BaseViewActivity implements AbsListView.OnScrollListener {

    private Toolbar toolbar;
    private ListView lv_list;
    private TextView bt_selectall;

    private LayoutInflater inflater;

    //加载到末尾时显示的View
    private View loadmoreView;

    /**
     * Created on first catalog load, on a toolbar refresh and by showNewList; several handlers
     * return early while it is null.
     */
    private PreloadAdapter preloadAdapter;
    /**
     * Rows the list view shows; refilled from infoBean's list after every parse or reorder, so it
     * holds the same ChapterBean objects, not copies.
     */
    private List<ChapterBean> showList = new ArrayList<>();
    /**
     * Chapters handed to startDownload; filled from selectMap by the batch-cache button, and while
     * empty the whole catalog is downloaded instead.
     */
    private List<ChapterBean> selectList = new ArrayList<>();
    /**
     * Records each chapter URL already added across loaded catalog pages, so a URL that appears on
     * two pages is listed once; cleared on each refresh.
     */
    private HashMap<String, Boolean> urlMap = new HashMap<>();
    /**
     * Ticked chapters keyed by URL, kept alongside the adapter's position-keyed map; two chapters
     * sharing a URL count once here.
     */
    private HashMap<String, ChapterBean> selectMap = new HashMap<>();

    /**
     * Set by onScroll to the index just past the last visible row; it equals totalIndex only when
     * the footer row is on screen.
     */
    private int lastIndex;
    private int totalIndex;
    /**
     * True from a next-page request until loadComplete, so further idle scrolls at the bottom
     * don't request the page again.
     */
    private boolean isLoading = false;
    /**
     * Follows the popup's yes/no radio buttons and is passed to the download; false until the user
     * picks yes.
     */
    private boolean autoChapter = false;
    private InfoBean infoBean;
    private PopupWindow pw_start;
    private ReadWebView webView;
    /**
     * Address of the following catalog page, or null when none was found; written by
     * CatalogAsyncTask and read by the scroll handler and OpenChapterTask.
     */
    private String nextUrl = null;
    /**
     * Counts finished catalog parses; getCatalogList compares it with a snapshot to skip its
     * delayed script when a result arrived meanwhile.
     */
    private int loadCatalogNum = 0;
    /**
     * Latest load progress of webView, 0 to 100, stored by CatalogWebChromeClient.
     */
    private int catalogProgress = 0;
    /**
     * Set when a next page was detected on first load or refresh, and cleared by the first chapter
     * tap after a one-time notice.
     */
    private boolean hasNext = false;

    /**
     * Set by OpenChapterTask before each chapter fetch from whether the book file exists.
     */
    private boolean isSaved = false;
    /**
     * Blocks a second chapter preview while OpenChapterTask runs; reset in its onPostExecute.
     */
    private boolean isPreview = false;
    /**
     * True after the toolbar refresh item: GetCatalog then returns every link on the page instead
     * of the detected catalog, and each result replaces the adapter. The bottom refresh button
     * sets it back to false.
     */
    private boolean isRefresh = false;
    private boolean isFinish = false;

    private RelativeLayout rl_shadow;
    private TextView edt_url;
    private EditText edt_name;
    private EditText edt_thread;
    private RadioGroup rg_chapter;
    private RadioButton rb_chapter_yes;
    private RadioButton rb_chapter_no;
    private Button bt_finish;
    private Button bt_cancel;

    private TextView bt_cache;
    private TextView bt_read;
    /**
     * Chapter being loaded in readView in dynamic mode; TxtJavaScriptInterface attaches the
     * returned HTML to it.
     */
    private ChapterBean cacheChapter;
    /**
     * Second web view used only for dynamic-mode chapter previews, created on first use by
     * initWebView.
     */
    private ReadWebView readView;
    @BindView(R.id.img_back)
    ImageView imgBack;

    @BindView(R.id.iv_more)
    ImageView ivMore;
    @BindView(R.id.tv_dieorder)
    TextView tvDieorder;
    @BindView(R.id.tv_backwards)
    TextView tvBackwards;
    @BindView(R.id.tv_refresh)
    TextView tvRefresh;
    @BindView(R.id.ly_loading)
    LinearLayout lyLoading;

    /**
     * Drop-down menu under ivMore, built on the first tap by initPopupWindow.
     */
    PopupWindow popupWindow;
    @BindView(R.id.ly_disorder)
    LinearLayout lyDisorder;

    @BindView(R.id.ly_backwards)
    LinearLayout lyBackwards;

    @BindView(R.id.ly_refresh)
    LinearLayout lyRefresh;

    @SuppressLint("AddJavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        EventBus.getDefault().register(this);
        ButterKnife.bind(this);
        inflater = LayoutInflater.from(this);
        // Footer row shown at the end of the list while the next catalog page loads.
        loadmoreView = inflater.inflate(R.layout.load_more, null);
        loadmoreView.setVisibility(View.GONE);
        webView = new ReadWebView(this);
        webView.setWebChromeClient(new CatalogWebChromeClient());
        // Catalog page source reaches this activity through showSource under the name local_obj,
        // which starts CatalogAsyncTask.
        webView.addJavascriptInterface(new CatalogJavaScriptInterface(), "local_obj");

        toolbar = (Toolbar) findViewById(R.id.preload_toolbar);
        lv_list = (ListView) findViewById(R.id.preload_list);
        lv_list.setOnScrollListener(this);
        lv_list.addFooterView(loadmoreView);
        bt_selectall = (TextView) findViewById(R.id.preload_select);
        View popupView = getLayoutInflater().inflate(R.layout.pw_start, null);
        // Full-screen, focusable popup with the download settings (address, book name, thread
        // count, chapter option), opened by the batch-cache button.
        pw_start = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        pw_start.setOutsideTouchable(true);
        pw_start.setFocusable(true);
        pw_start.setBackgroundDrawable(new BitmapDrawable());
        rl_shadow = (RelativeLayout) popupView.findViewById(R.id.start_shadow);
        // Alpha 127 of 255 leaves the shadow about half transparent; mutate keeps the change from
        // reaching other users of the same drawable.
        rl_shadow.getBackground().mutate().setAlpha(127);
        rl_shadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw_start.dismiss();
            }
        });
        edt_url = (TextView) popupView.findViewById(R.id.start_url);
        edt_name = (EditText) popupView.findViewById(R.id.start_name);
        edt_thread = (EditText) popupView.findViewById(R.id.start_thread);
        rg_chapter = (RadioGroup) popupView.findViewById(R.id.start_chapter);
        rb_chapter_yes = (RadioButton) popupView.findViewById(R.id.start_chapter_yes);
        rb_chapter_no = (RadioButton) popupView.findViewById(R.id.start_chapter_no);
        bt_finish = (Button) popupView.findViewById(R.id.start_finish);
        bt_cancel = (Button) popupView.findViewById(R.id.start_cancel);
        // The thread field starts from the stored default; startDownload reads it back and caps
        // it.
        edt_thread.setText(ParamsUtils.getThreadNum() + "");
        initNightMode(toolbar, "目录列表");
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        infoBean = (InfoBean) getIntent().getSerializableExtra("PREINFO");
        // The id is a path under ParamsUtils.getFilePath() named after the URI's hash, e.g. a hash
        // of 12345 gives <filePath>/12345; OpenChapterTask checks whether that file exists to tell
        // a saved book from a preview.
        infoBean.setId(ParamsUtils.getFilePath() + "/" + infoBean.getUri().hashCode());
        infoBean.setName(StaticUtils.splitTitle(infoBean.getName(), "未知"));
        webView.getSettings().setUserAgentString(infoBean.getUa());
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showList == null || showList.size() == 0) {
                    return;
                }
                // Indexes below showList.size() are chapters; the only row at or past it is the
                // load-more footer.
                if (position < showList.size()) {
                    //选择状态
                    if (preloadAdapter != null && preloadAdapter.isSelected()) {
                        // In selection mode a tap toggles the row's checkbox and mirrors the new
                        // state in both the adapter's position map and selectMap by URL.
                        PreloadAdapter.ViewHolder holder = (PreloadAdapter.ViewHolder) view.getTag();
                        holder.cb_select.toggle();
                        boolean isChecked = holder.cb_select.isChecked();
                        preloadAdapter.getSelectMap().put(position, isChecked);
                        ChapterBean chapterBean = (ChapterBean) preloadAdapter.getItem(position);
                        if (isChecked) {
                            selectMap.put(chapterBean.getUrl(), chapterBean);
                        } else {
                            selectMap.remove(chapterBean.getUrl());
                        }
                    } else {
                        // The notice about next pages is shown once, on the first chapter tap
                        // after detection.
                        if (hasNext) {
                            hasNext = false;
                            Toast.makeText(CatalogActivity.this, "提醒：当前书籍不支持更新目录", Toast.LENGTH_SHORT).show();
                        }
                        lyLoading.setVisibility(View.VISIBLE);
                        previewChapter(showList.get(position));
                    }
                } else {
                    //加载更多状态并点击最后一项
                    if (webView != null) {
                        // Tapping the footer abandons the pending page: loading stops and the
                        // footer hides, but nextUrl stays, so scrolling to the end again retries
                        // it.
                        webView.stopLoading();
                    }
                    loadComplete();
                    lyLoading.setVisibility(View.GONE);
                    Toast.makeText(CatalogActivity.this, "已停止加载", Toast.LENGTH_SHORT).show();
                }
            }
        });
        lv_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Long press does nothing in selection mode or before a catalog has loaded.
                if (preloadAdapter == null || preloadAdapter.isSelected()) {
                    return true;
                }
                if (showList == null || showList.size() == 0 || position >= showList.size()) {
                    return true;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(CatalogActivity.this);
                String[] list = {"选中后面全部", "重命名本章", "查看原网页"};
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            ChapterBean chapterBean = (ChapterBean) preloadAdapter.getItem(position);
                            // The range starts at the chapter's stored position rather than the
                            // pressed row; with position 7 in a list of 20, rows 7 to 19 are
                            // ticked and put into a fresh selectMap.
                            int location = chapterBean.getPosition();
                            for (int i = location; i < showList.size(); i++) {
                                preloadAdapter.getSelectMap().put(i, true);
                            }
                            // toselect switches the bottom bar and adapter into selection mode and
                            // redraws the rows so the ticks show.
                            toselect();
                            selectMap = new HashMap<String, ChapterBean>();
                            for (int i = location; i < showList.size(); i++) {
                                selectMap.put(showList.get(i).getUrl(), showList.get(i));
                            }
                            bt_selectall.setText("取消选择");
                        } else if (which == 1) {
                            ChapterBean chapterBean = (ChapterBean) preloadAdapter.getItem(position);
                            rename(chapterBean);
                        } else if (which == 2) {
                            ChapterBean chapterBean = (ChapterBean) preloadAdapter.getItem(position);
                            openUrl(chapterBean.getUrl());
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw_start.dismiss();
            }
        });
        rg_chapter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == rb_chapter_yes.getId()) {
                    autoChapter = true;
                } else if (checkedId == rb_chapter_no.getId()) {
                    autoChapter = false;
                }
            }
        });
        bt_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });
        // When ParamsUtils reports an outdated version the catalog is never loaded and either
        // button closes the screen; setCancelable(false) leaves no other way out.
        if (ParamsUtils.isUpdate()) {
            AlertDialog.Builder updateBuilder = new AlertDialog.Builder(this);
            updateBuilder.setTitle("更新提醒");
            updateBuilder.setMessage("您当前的版本过低，请更新到最新版再试");
            updateBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CatalogActivity.this.finish();
                }
            });
            updateBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CatalogActivity.this.finish();
                }
            });
            updateBuilder.setCancelable(false).show();
        } else {
            // Initial load: the InfoBean's HTML is used directly when present, otherwise the URI
            // is fetched.
            getCatalogList(infoBean.getUri(), infoBean.getHtml());
        }
    }

    /**
     * Shows infoBean's list after a reorder replaced it, saves the new order under the book id and
     * installs a fresh adapter, which drops any ticks; selectMap is cleared to match.
     */
    private void showNewList() {
        showList.clear();
        selectMap.clear();
        showList.addAll(infoBean.getList());
        DataManager.getInstance().putCatalog(infoBean.getId(), infoBean.getList());
        preloadAdapter = new PreloadAdapter(this, showList);
        lv_list.setAdapter(preloadAdapter);
    }
    /**
     * Opens the address in UrlActivity, passed under the extra key KEY.
     */
    private void openUrl(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY", url);
        Intent intent = new Intent(this, UrlActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void previewChapter(ChapterBean chapterBean) {
        // Only one preview runs at a time; isPreview is cleared when OpenChapterTask finishes.
        if (!isPreview) {
            isPreview = true;
            openChapter(chapterBean);
        } else {
            Toast.makeText(this, "正在加载章节内容，请稍候", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirm handler of the download popup: uses selectList, or the whole catalog when it is
     * empty, stores the book and that list in DataManager, and starts the download through
     * MainActivity's download fragment.
     */
    private void startDownload() {
        String bookName = edt_name.getText().toString();
        String catalogUrl = edt_url.getText().toString();
        List<ChapterBean> chapterList;
        if (selectList == null || selectList.size() == 0) {
            chapterList = infoBean.getList();
        } else {
            chapterList = selectList;
        }
        int threadNum = ParamsUtils.getThreadNum();
        // A blank or non-numeric thread field keeps the stored default; numbers above 5 become 5,
        // e.g. 8 is sent as 5.
        try {
            if (edt_thread.getText().toString().length() > 0) {
                threadNum = Integer.parseInt(edt_thread.getText().toString());
            }
            if (threadNum > 5) {
                threadNum = 5;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The loaded InfoBean and chosen list are stored before the check below, so they are saved
        // even when the download can't start.
        DataManager.getInstance().putInfo(infoBean, -1);
        DataManager.getInstance().putCatalog(infoBean.getId(), chapterList);
        if (chapterList == null || chapterList.size() == 0 || MainActivity.getActivity() == null) {
            ToastUtils.shortToast("未知错误，请重试");
        } else {
            // The new InfoBean takes address and name from the popup fields, and author, image and
            // chosen chapters from the loaded book.
            InfoBean infoBean = new InfoBean();
            infoBean.setUri(catalogUrl);
            infoBean.setName(bookName);
            infoBean.setAuthor(this.infoBean.getAuthor());
            infoBean.setImage(this.infoBean.getImage());
            infoBean.setList(chapterList);
            MainActivity.getActivity().downloadFragment.startDownload(infoBean, threadNum, autoChapter);
        }
        // The popup closes whether or not the download started.
        pw_start.dismiss();
    }

    /**
     * Asks for a new title and writes it to the entry at the bean's position in both infoBean's
     * list and showList, then redraws the rows.
     */
    private void rename(final ChapterBean chapterBean) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请输入新的章节名称");
        final EditText editText = new EditText(this);
        editText.setText(chapterBean.getTitle());
        builder.setView(editText);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String title = editText.getText().toString();
                int position = chapterBean.getPosition();
                infoBean.getList().get(position).setTitle(title);
                showList.get(position).setTitle(title);
                preloadAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_catalog, menu);
        return true;
    }

    /**
     * Toolbar menu handler. The refresh item is tested on its own before the else-if chain, which
     * then matches none of its items.
     */
    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.catalog_refresh) {
                //刷新列表
                urlMap.clear();
                // Toolbar refresh clears the list and both selection maps and reloads with
                // isRefresh set, so every link of the page is listed.
                showList.clear();
                selectMap.clear();
                infoBean.getList().clear();
                if (preloadAdapter != null) {
                    preloadAdapter.setSelected(false);
                }
                bt_selectall.setText("选择章节");
                isRefresh = true;
                getCatalogList(infoBean.getUri(), infoBean.getHtml());
            }
            if (item.getItemId() == R.id.catalog_more) {
            } else if (item.getItemId() == R.id.catalog_page) {
                //查看原网页
                openUrl(infoBean.getUri());
            } else if (item.getItemId() == R.id.catalog_sort) {
                //乱序排列
                infoBean.setList(StaticUtils.arrayAsUrl(infoBean.getList(), true));
                // The reordered list replaces the shown one and is saved; sortDialog then offers
                // to remember this site for automatic reordering.
                showNewList();
                sortDialog();
            } else if (item.getItemId() == R.id.catalog_reversal) {
                //倒序排列
                infoBean.setList(StaticUtils.reversalAsPosition(infoBean.getList(), true));
                // Same for reversing, with reversalDialog offering to remember the site.
                showNewList();
                reversalDialog();
            } else if (item.getItemId() == R.id.catalog_help) {
                //缓存帮助
                openUrl("http://help.example/cachehelp.html");
            }
            return true;
        }
    };

    /**
     * Requests the next catalog page when scrolling stops with the footer visible, outside
     * selection mode and with no load in flight; without nextUrl nothing happens.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (preloadAdapter != null && !preloadAdapter.isSelected() && lastIndex == totalIndex && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isLoading) {
            if (nextUrl != null) {
                isLoading = true;
                loadmoreView.setVisibility(View.VISIBLE);
                // Next pages pass null html, so getCatalogList loads nextUrl itself or runs it
                // when it is a javascript: address.
                getCatalogList(nextUrl, null);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // E.g. rows 40 to 49 visible out of 51 items (50 chapters plus footer) give 50 and 51, so
        // no request; one more row down makes both 51.
        lastIndex = firstVisibleItem + visibleItemCount;
        totalIndex = totalItemCount;
    }

    /**
     * Ends a next-page load: hides the footer, allows the next request and rebuilds the options
     * menu.
     */
    private void loadComplete() {
        loadmoreView.setVisibility(View.GONE);
        isLoading = false;
        invalidateOptionsMenu();
    }

    /**
     * Loads a catalog page into webView in one of three ways: a javascript: address runs in the
     * current page, supplied HTML is loaded with the URL as base, and otherwise the URL is
     * fetched.
     */
    private void getCatalogList(String url, String html) {
        if (url.startsWith("javascript")) {
            webView.loadUrl(url);
            // Snapshot of finished parses; if a result arrives within the 2 seconds,
            // loadCatalogNum moves on and the delayed script is skipped.
            final int num = loadCatalogNum;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // The site's script has its placeholder name replaced with showSource, the
                    // method the catalog bridge exposes.
                    String scriptStr = StaticUtils.getScriptWithUrl(infoBean.getUri()).replace("replaceScript", "showSource");
                    // The script runs only when progress is 100 or 0, not midway through a page
                    // load.
                    if (num == loadCatalogNum && (catalogProgress == 100 || catalogProgress == 0)) {
                        webView.loadUrl(scriptStr);
                    }
                }
            }, 2000);
        } else {
            if (html == null) {
                webView.loadUrl(url);
            } else {
                // Supplied HTML is treated as if it came from url, which also serves as the base
                // for relative links and as the history entry.
                webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
            }
        }
    }


    /**
     * Header and bottom-bar clicks. The three bottom buttons keep their mode in their label:
     * normal mode shows reorder, reverse and refresh; selection mode shows select all or deselect,
     * cancel and batch cache.
     */
    @OnClick({R.id.img_back, R.id.iv_more, R.id.ly_disorder, R.id.ly_backwards, R.id.ly_refresh})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.iv_more:
                // The menu popup is built once, on the first tap.
                if (popupWindow == null) {
                    popupWindow = new PopupWindow(this);
                    initPopupWindow();
                }
                showPopupWindow(ivMore);
                break;
            case R.id.ly_disorder:
                // In selection mode this button switches between ticking every row and clearing
                // them, swapping its label and icon each time.
                if (tvDieorder.getText().toString().equals("全部选择")) {
                    tvDieorder.setText("取消选择");
                    Drawable dieorderTop = getResources().getDrawable(R.mipmap.icon_tx_quxiao);
                    tvDieorder.setCompoundDrawablesWithIntrinsicBounds(null, dieorderTop, null, null);
                    for (int i = 0; i < showList.size(); i++) {
                        preloadAdapter.getSelectMap().put(i, true);
                    }
                    preloadAdapter.notifyDataSetChanged();
                    selectMap = new HashMap<String, ChapterBean>();
                    for (ChapterBean chapterBean : showList) {
                        selectMap.put(chapterBean.getUrl(), chapterBean);
                    }
                } else if (tvDieorder.getText().toString().equals("取消选择")) {
                    for (int i = 0; i < showList.size(); i++) {
                        preloadAdapter.getSelectMap().put(i, false);
                    }
                    tvDieorder.setText("全部选择");
                    Drawable dieorderTop = getResources().getDrawable(R.mipmap.icon_tx_select_all);
                    tvDieorder.setCompoundDrawablesWithIntrinsicBounds(null, dieorderTop, null, null);
                    // Clearing keeps the list in selection mode; only the cancel button leaves it.
                    preloadAdapter.setSelected(true);
                    preloadAdapter.notifyDataSetChanged();
                    selectMap.clear();
                } else {
                    infoBean.setList(StaticUtils.arrayAsUrl(infoBean.getList(), true));
                    // Outside selection mode the same button reorders the catalog and offers to
                    // remember the site.
                    showNewList();
                    sortDialog();
                }

                break;
            case R.id.ly_backwards:
                // The cancel label means selection mode: every tick is cleared, the adapter leaves
                // selection mode and all three buttons get back their normal labels and icons.
                if (tvBackwards.getText().toString().equals("取消")) {
                    for (int i = 0; i < showList.size(); i++) {
                        preloadAdapter.getSelectMap().put(i, false);
                    }
                    preloadAdapter.setSelected(false);
                    preloadAdapter.notifyDataSetChanged();
                    selectMap.clear();
                    tvDieorder.setText("乱序重排");
                    Drawable dieorderTop = getResources().getDrawable(R.mipmap.icon_tk_rearrange);
                    tvDieorder.setCompoundDrawablesWithIntrinsicBounds(null, dieorderTop, null, null);
                    tvBackwards.setText("倒序排列");
                    Drawable backwardsTop = getResources().getDrawable(R.mipmap.icon_tk_reverse);
                    tvBackwards.setCompoundDrawablesWithIntrinsicBounds(null, backwardsTop, null, null);
                    tvRefresh.setText("刷新");
                    Drawable refreshTop = getResources().getDrawable(R.mipmap.ic_nav_refresh);
                    tvRefresh.setCompoundDrawablesWithIntrinsicBounds(null, refreshTop, null, null);

                } else {
                    // Outside selection mode it reverses the catalog and offers to remember the
                    // site.
                    infoBean.setList(StaticUtils.reversalAsPosition(infoBean.getList(), true));
                    showNewList();
                    reversalDialog();
                }


                break;
            case R.id.ly_refresh:
                if (tvRefresh.getText().toString().equals("批量缓存")) {
                    // Nothing can be cached before a catalog is shown.
                    if (showList == null || showList.size() == 0) {
                        ToastUtils.longToast("未能获取到书籍信息");
                        return;
                    }
                    selectList = new ArrayList<>();
                    // selectMap is a HashMap with no order, so copies of the picked chapters are
                    // reordered by StaticUtils.arrayAsPosition and then renumbered from 0 for the
                    // download; the listed chapters keep their positions.
                    for (Map.Entry<String, ChapterBean> entry : selectMap.entrySet()) {
                        ChapterBean chapterBean = new ChapterBean();
                        chapterBean.setUrl(entry.getValue().getUrl());
                        chapterBean.setTitle(entry.getValue().getTitle());
                        chapterBean.setPosition(entry.getValue().getPosition());
                        selectList.add(chapterBean);
                    }
                    selectList = StaticUtils.arrayAsPosition(selectList);
                    for (int i = 0; i < selectList.size(); i++) {
                        selectList.get(i).setPosition(i);
                    }
                    // With nothing ticked, the whole catalog is used.
                    if (selectList.size() == 0) {
                        selectList = infoBean.getList();
                    }
                    // The popup is prefilled with the catalog address and book name, and
                    // startDownload reads both fields back.
                    pw_start.showAtLocation(lyRefresh, Gravity.CENTER, 0, 0);
                    edt_url.setText(infoBean.getUri());
                    edt_name.setText(infoBean.getName());
                } else {
                    // The bottom refresh reloads the page's detected catalog from scratch with
                    // isRefresh off, unlike the toolbar refresh.
                    urlMap.clear();
                    showList.clear();
                    selectMap.clear();
                    infoBean.getList().clear();
                    isRefresh = false;
                    getCatalogList(infoBean.getUri(), infoBean.getHtml());
                }


                break;

        }
    }

    private void showPopupWindow(View view) {
        // 如果当前弹窗不显示
        if (!popupWindow.isShowing()) {
            // The -5 offset raises the drop-down 5 pixels toward the anchor.
            popupWindow.showAsDropDown(view, 0, -5);
        } else {
            // 如果当前弹窗在显示状态，则关闭清窗
            popupWindow.dismiss();
        }
    }

    /**
     * Fills the drop-down on first use; its entries enter selection mode, open the catalog page or
     * open the help page, each closing the menu.
     */
    private void initPopupWindow() {
        // 加载布局资源文件
        View view = getLayoutInflater().inflate(R.layout.catalog_menu, null);

        TextView preload_select = (TextView) view.findViewById(R.id.preload_select);
        TextView catalog_page = (TextView) view.findViewById(R.id.catalog_page);
        TextView catalog_help = (TextView) view.findViewById(R.id.catalog_help);

        // 设置背景色
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 设置弹窗内容
        popupWindow.setContentView(view);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        preload_select.setOnClickListener(v -> {
            toselect();
            popupWindow.dismiss();
        });
        catalog_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(infoBean.getUri());
                popupWindow.dismiss();
            }
        });
        catalog_help.setOnClickListener(v -> {
            openUrl("http://help.example/cachehelp.html");
            popupWindow.dismiss();
        });
    }

    /**
     * Enters selection mode: relabels the three bottom buttons and puts the adapter into selection
     * mode; nothing happens while no catalog is shown.
     */
    private void toselect() {
        if (preloadAdapter == null || showList == null || showList.size() == 0) {
            return;
        }
        //选择功能
        tvDieorder.setText("全部选择");
        Drawable dieorderTop = getResources().getDrawable(R.mipmap.icon_tx_select_all);
        tvDieorder.setCompoundDrawablesWithIntrinsicBounds(null, dieorderTop, null, null);
        tvBackwards.setText("取消");
        Drawable backwardsTop = getResources().getDrawable(R.mipmap.icon_tx_select_cancel);
        tvBackwards.setCompoundDrawablesWithIntrinsicBounds(null, backwardsTop, null, null);
        tvRefresh.setText("批量缓存");
        Drawable refreshTop = getResources().getDrawable(R.mipmap.icon_tk_cache);
        tvRefresh.setCompoundDrawablesWithIntrinsicBounds(null, refreshTop, null, null);
        preloadAdapter.setSelected(true);
        preloadAdapter.notifyDataSetChanged();
    }

    /**
     * In dynamic mode the chapter loads in readView and OpenChapterTask starts only when
     * TxtJavaScriptInterface receives its HTML; otherwise the task starts at once.
     */
    private void openChapter(ChapterBean chapterBean) {
        if (ParamsUtils.isDynamicMode()) {
            initWebView();
            cacheChapter = chapterBean;
            readView.loadUrl(chapterBean.getUrl());
        } else {
            new OpenChapterTask().execute(chapterBean);
        }
    }

    /**
     * Creates readView on first use and exposes TxtJavaScriptInterface on it under local_obj, the
     * same name the catalog view uses.
     */
    @SuppressLint("AddJavascriptInterface")
    private void initWebView() {
        if (readView == null) {
            readView = new ReadWebView(this);
            readView.addJavascriptInterface(new TxtJavaScriptInterface(), "local_obj");
        }
    }

    /**
     * Offers to add this site to the reorder list only when DataManager doesn't have it yet;
     * confirming stores it under SITE_SORT.
     */
    private void sortDialog() {
        if (!DataManager.getInstance().isSortSet(infoBean.getUri())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("是否将本网站加入乱序重排列表？（今后可自动重新排序）");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DataManager.getInstance().addSite(DataManager.SITE_SORT, infoBean.getUri(), "");
                    ToastUtils.longToast("添加成功");
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    /**
     * Same as sortDialog for the reverse-order list, stored under SITE_REVERSAL.
     */
    private void reversalDialog() {
        if (!DataManager.getInstance().isReversalSet(infoBean.getUri())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("是否将本网站加入倒序排列列表？（今后可自动倒序排列）");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DataManager.getInstance().addSite(DataManager.SITE_REVERSAL, infoBean.getUri(), "");
                    ToastUtils.longToast("添加成功");
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    /**
     * Stores webView's progress for getCatalogList's delayed check and shows the loading overlay
     * while a page is partly loaded.
     */
    private class CatalogWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            catalogProgress = newProgress;
            if (newProgress > 0 && newProgress < 100 && lyLoading.getVisibility() == View.GONE) {
                lyLoading.setVisibility(View.VISIBLE);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Called from page script with the page source and its address; parsing runs in
     * CatalogAsyncTask and the result reaches the list in onPostExecute.
     */
    public class CatalogJavaScriptInterface {
        @JavascriptInterface
        public void showSource(String html, String url) {
            new CatalogAsyncTask().execute(html, url);
        }
    }

    /**
     * Parses one catalog page in the background and merges its chapters into infoBean's list in
     * onPostExecute.
     */
    private class CatalogAsyncTask extends AsyncTask<String, Void, List<ChapterBean>> {
        @Override
        protected List<ChapterBean> doInBackground(String... params) {
            GetCatalog getCatalog = new GetCatalog(params[0], params[1]);
            // The next-page address is worked out from the previous one first. For select-driven
            // paging the number StaticUtils.getLong reads from it is raised by one, e.g. val(3)
            // becomes val(4); otherwise GetCatalog's own next link, possibly null, is used.
            String preUrl = nextUrl;
            if (preUrl != null && preUrl.contains("$('select')")) {
                long num = StaticUtils.getLong(preUrl) + 1;
                nextUrl = "javascript:$('select').val(" + num + ").change()";
            } else if (preUrl != null && preUrl.contains("selectedIndex")) {
                long num = StaticUtils.getLong(preUrl) + 1;
                // String.replace changes every occurrence of the old number's digits in the
                // address to the new number.
                nextUrl = preUrl.replace(String.valueOf(num - 1), String.valueOf(num));
            } else {
                nextUrl = getCatalog.getNextUrl();
            }
            if (infoBean.getName() == null) {
                infoBean.setName(getCatalog.getTitle());
            }
            // isRefresh chooses between every link on the page and the detected catalog.
            if (isRefresh) {
                return getCatalog.getAllUrls();
            } else {
                return getCatalog.getCatalog();
            }
        }

        @Override
        protected void onPostExecute(List<ChapterBean> newList) {
            // Counting each result here stops a pending delayed script from getCatalogList.
            loadCatalogNum++;
            loadComplete();
            lyLoading.setVisibility(View.GONE);
            // An empty result changes nothing; in refresh mode the user is still told to pick a
            // catalog link by hand.
            if (newList == null || newList.size() == 0 || infoBean.getList() == null) {
                if (isRefresh) {
                    ToastUtils.longToast("已显示页面全部链接，请手动选择目录链接后阅读");
                }
                return;
            }
            // 已加载过的页面不再重复添加
            if (newList.size() > 2 && infoBean.getList().size() != 0) {
                // The middle entry stands for the page: with 9 new entries index 4 is checked, and
                // if that URL is already listed the whole page is dropped. Results of 1 or 2
                // entries and the first page skip this check.
                String middle = newList.get(newList.size() / 2).getUrl();
                for (ChapterBean chapterBean : infoBean.getList()) {
                    if (chapterBean.getUrl().equals(middle)) {
                        return;
                    }
                }
            }
            for (ChapterBean chapterBean : newList) {
                // Only URLs not seen before are appended, and each is then recorded in urlMap.
                if (urlMap.get(chapterBean.getUrl()) == null) {
                    infoBean.getList().add(chapterBean);
                    urlMap.put(chapterBean.getUrl(), true);
                }
            }
            // Positions are renumbered to list indexes, e.g. 30 old plus 20 new chapters get 0 to
            // 49; rename and the select-following action read these positions.
            for (int i = 0; i < infoBean.getList().size(); i++) {
                infoBean.getList().get(i).setPosition(i);
            }
            showList.clear();
            showList.addAll(infoBean.getList());
            // First load or refresh gets a new adapter and stores the book with position 0; later
            // pages update the existing adapter.
            if (preloadAdapter == null || isRefresh) {
                if (nextUrl != null) {
                    hasNext = true;
                    ToastUtils.longToast("检测到到下一页，到底部后可继续加载");
                }
                DataManager.getInstance().putInfo(infoBean, 0);
                preloadAdapter = new PreloadAdapter(CatalogActivity.this, showList);
                lv_list.setAdapter(preloadAdapter);
            } else {
                preloadAdapter.updateView(showList);
            }
            // The merged list is saved under the book id after every page.
            DataManager.getInstance().putCatalog(infoBean.getId(), infoBean.getList());
            if (isRefresh) {
                ToastUtils.longToast("已显示页面全部链接，请手动选择目录链接后阅读");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Fetches one chapter and opens the reader on the book; used for both normal and dynamic
     * previews.
     */
    private class OpenChapterTask extends AsyncTask<ChapterBean, Void, ChapterBean> {
        @Override
        protected void onPreExecute() {
            // Runs before the background work: a file at the book id's path means the book was
            // saved earlier.
            isSaved = new File(infoBean.getId()).exists();
        }

        @Override
        protected ChapterBean doInBackground(ChapterBean... params) {
            GetDetail getDetail = new GetDetail(infoBean.getUri(), infoBean.getList());
            // GetDetail gets the catalog URI and chapter list, and its result for this chapter is
            // stored as the chapter's saved flag.
            params[0].setIssaved(getDetail.execute(params[0]));
            return params[0];
        }

        @Override
        protected void onPostExecute(ChapterBean chapterBean) {
            isPreview = false;
            // The book record is reset to address 0 with the current next-page link and the tapped
            // chapter's position before OpenRead opens it by id.
            infoBean.setAddress(0);
            infoBean.setNextUrl(nextUrl);
            DataManager.getInstance().putInfo(infoBean, chapterBean.getPosition());
            OpenRead openRead = new OpenRead(CatalogActivity.this);
            openRead.openBook(infoBean.getId(), isSaved);
            // Only unsaved books are reported to ConnManager as a preview, with chapter count,
            // name, author and address.
            if (!isSaved) {
                ConnManager.getInstance().bookRecords(ConnManager.CACHE_PREVIEW, infoBean.getList().size(), infoBean.getName(),
                        infoBean.getAuthor(), infoBean.getUri());
            }
            lyLoading.setVisibility(View.GONE);
            if (isFinish) {
                CatalogActivity.this.finish();
            }
        }
    }

    /**
     * Bridge for readView in dynamic mode: attaches the returned HTML to cacheChapter and runs
     * OpenChapterTask on it, so openChapter must set cacheChapter before loading.
     */
    public class TxtJavaScriptInterface {
        @JavascriptInterface
        public void showSource(String html, String url) {
            cacheChapter.setHtml(html);
            new OpenChapterTask().execute(cacheChapter);
        }
    }
}
