/*
 * Searches for novels matching a keyword passed by jumpTo and shows the results in a RecyclerView
 * as they arrive. StartSearchBookTask checks the isSearch flag before it starts a SearchBookTask.
 * SearchBookTask queries several search URLs through one GetSearch instance and publishes each
 * batch. onProgressUpdate appends the filtered results to the list that backs the adapter. A tap
 * runs ClickResultTask, which resolves redirect links. goToCatalog then builds an InfoBean from
 * GetSearch's shared result map and opens CatalogActivity.
 */
package com.obvadex.sixbrowser.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.adapter.SearchBookAdapter;
import com.obvadex.sixbrowser.base.Constants;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.bean.SearchBean;
import com.obvadex.sixbrowser.manager.ConnManager;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.model.GetSearch;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.utils.StaticUtils;
import com.obvadex.sixbrowser.utils.ToastUtils;
import com.obvadex.sixbrowser.webview.DividerDecoration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class SearchBookActivity extends BaseBookActivity {

    @BindView(R.id.status_bar_view)
    View statusBarView;
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_tit)
    TextView tvTit;
    @BindView(R.id.recyclerview)
    RecyclerView mRecyclerView;
    private String searchKey;
    /**
     * The same list object backs the adapter, takes the appends in onProgressUpdate and is indexed
     * by the click handler, all on the main thread.
     */
    private List<SearchBean> list;
    private String title;
    private SearchBookAdapter searchBookAdapter;
    @BindView(R.id.ly_loading)
    LinearLayout lyLoading;
    /**
     * Set in StartSearchBookTask.onPostExecute and cleared in SearchBookTask.onPostExecute. Both
     * run on the main thread, so no locking is used.
     */
    private boolean isSearch =false;

    public static void jumpTo(Context context,String searchKey,String title){
        Intent intent = new Intent(context, SearchBookActivity.class);
        intent.putExtra("key", searchKey);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_book;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        searchKey=getIntent().getStringExtra("key");
        title = getIntent().getStringExtra("title");
        tvTit.setText(title);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerDecoration(this));
        list = new ArrayList<>();
        searchBookAdapter=new SearchBookAdapter(list);
        searchBookAdapter.setKey(searchKey);
        mRecyclerView.setAdapter(searchBookAdapter);
        searchBookAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                String url = list.get(position).getUrl();
                // Results whose link contains so.com or sm.cn do nothing when tapped.
                if (url.contains("so.com") || url.contains("sm.cn")) return;
                new ClickResultTask().execute(url, list.get(position).getTitle());

            }
        });

        // The loading view stays visible until the first published batch hides it.
        lyLoading.setVisibility(View.VISIBLE);
        // The isSearch check runs in this task's onPostExecute, on the main thread.
        new StartSearchBookTask().execute(searchKey);
    }

    @OnClick(R.id.img_back)
    public void onViewClicked() {
        finish();
    }
    ///搜索功能核心代码
    private class SearchBookTask extends AsyncTask<String, List<SearchBean>, List<SearchBean>> {

        private int progress;
        private String searchName;
        private boolean isFinished;

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected List<SearchBean> doInBackground(String... params) {

            searchName = params[0];
            String searchUrl = "";

            List<SearchBean> resultList = new ArrayList<>();

            GetSearch getSearch = new GetSearch();
            // Called once with the keyword before any execute call on the same instance.
            getSearch.getSubMap(searchName);


            // One query per entry in the search set, limited to that site. For example, name "X"
            // and key "a.com" encode "X site:a.com". UTF-8 is always supported, so the catch
            // blocks do not fire in practice.
            for (String key : DataManager.getInstance().getSearchSet()) {
                try {
                    searchUrl = Constants.BAIDU_HEAD
                            + URLEncoder.encode(searchName + " site:" + key, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                List<SearchBean> tempList = getSearch.execute(searchName, searchUrl);
                resultList.addAll(tempList);
                // Each batch is published as soon as it is fetched, so results appear step by
                // step. resultList keeps every result, unfiltered, for the counts in
                // onPostExecute.
                publishProgress(tempList);
            }

            try {
                searchUrl = Constants.SO_HEAD + URLEncoder.encode(searchName + " 小说", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Fetches two pages, with pn set to 1 and then 2.
            for (int i = 0; i < 2; i++) {

                String tempUrl = searchUrl + "&pn=" + String.valueOf(i + 1);
                List<SearchBean> tempList = getSearch.execute(searchName, tempUrl);
                resultList.addAll(tempList);
                publishProgress(tempList);
            }
            try {
                searchUrl = Constants.BAIDU_HEAD
                        + URLEncoder.encode(searchName + " 在线阅读", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Fetches four pages, with pn at 0, 10, 20 and 30, which steps the offset by ten
            // results per page.
            for (int i = 0; i < 4; i++) {
                String tempUrl = searchUrl + "&pn=" + String.valueOf(i * 10);
                List<SearchBean> tempList = getSearch.execute(searchName, tempUrl);
                resultList.addAll(tempList);
                publishProgress(tempList);
            }

            return resultList;
        }

            @Override
            protected void onProgressUpdate(List<SearchBean>... values) {

                if (lyLoading != null) {
                    // Hidden on the first batch, even an empty one.
                    lyLoading.setVisibility(View.GONE);
                    if (values[0].size() != 0) {

                        for (SearchBean searchBean : values[0]) {

                            // Only results with a non-empty author other than "未知" are shown.
                            // goToCatalog uses that same string as its default author.
                            if(searchBean.getAuthor()!=null&&!"".equals(searchBean.getAuthor())&&!"未知".equals(searchBean.getAuthor())){
                                list.add(searchBean);
                            }
                        }
                        searchBookAdapter.setNewData(list);
                        searchBookAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            protected void onPostExecute(List<SearchBean> result) {

                // Clearing the flag lets a later StartSearchBookTask begin a new search.
                isSearch = false;
                int litenum = 0, pagenum = 0;
                for (SearchBean searchBean : result) {
                    // The counts come from the unfiltered results, so they include entries hidden
                    // by the author filter.
                    if (searchBean.isNovel()) litenum++;
                    else pagenum++;
                }

                ConnManager.getInstance().keywords(searchName, litenum, pagenum);
            }
        }
    private class StartSearchBookTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {

            if (!isSearch) {
                isSearch = true;
                // THREAD_POOL_EXECUTOR keeps this long search from queuing behind other AsyncTasks
                // on the default serial executor.
                new SearchBookTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
            } else {
                ToastUtils.longToast("请等待当前搜索结束后再试");
            }
        }
    }
    private class ClickResultTask extends AsyncTask<String, Void, String> {

        private String searchBookTitle;

        @Override
        protected String doInBackground(String... params) {

            // execute is called as (url, title), so params[1] holds the title.
            searchBookTitle = params[1];

            String url = params[0];

            // Baidu result links are redirects. Reading Location with followRedirects(false) gives
            // the target without loading it. If the request fails or the answer has no Location,
            // url stays the original link.
            if (params[0].contains("www.baidu.com/link")) {

                Connection.Response res = null;
                try {
                    res = Jsoup.connect(params[0]).timeout(10000).method(Connection.Method.GET).followRedirects(false).execute();
                } catch (IOException e) {

                    e.printStackTrace();
                }
                if (res != null && res.header("Location") != null) {
                    url = res.header("Location");
                    // Qidian links are replaced by a mobile catalog address built from
                    // StaticUtils.getLong(url).
                    if (url.contains("qidian.com")) {
                        url = "https://m.qidian.com/book/" + StaticUtils.getLong(url)
                                + "/catalog";
                    }
                    // The map entry is copied to the resolved address because goToCatalog and
                    // bookInfo look results up by the final url. Without the copy, they would lose
                    // the author and image.
                    SearchBean searchBean=GetSearch.getResultMap().get(params[0]);
                    GetSearch.getResultMap().put(url,searchBean);
                }
            }
            return url;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.split("/").length > 3) {
                goToCatalog(result, searchBookTitle, null, Constants.DESKTOP_USER_AGENT);
                // Gets the map entry for the final url, which may be null when no search result
                // was stored under it.
                ConnManager.getInstance().bookInfo(result,GetSearch.getResultMap().get(result));
            } else {
                ToastUtils.longToast("该网址不可用，请尝试其他结果");
            }
        }
    }
    private void goToCatalog(String url, String name, String html, String ua) {

        // Defaults used when the result map has no entry for this url.
        String author = "未知";
        String image = Constants.DEFAULT_COVER;
        if (GetSearch.getResultMap().get(url) != null) {
            author = GetSearch.getResultMap().get(url).getAuthor();
            image = GetSearch.getResultMap().get(url).getImage();
        }

        InfoBean preInfo = new InfoBean();
        preInfo.setUa(ua);
        preInfo.setUri(url);
        preInfo.setName(name);
        preInfo.setAuthor(author);
        preInfo.setImage(image);
        // ClickResultTask passes null here, so the catalog screen gets no pre-fetched HTML.
        preInfo.setHtml(html);
        preInfo.setList(new ArrayList<>());

        Bundle mBundle = new Bundle();
        Intent mIntent = new Intent(this, CatalogActivity.class);
        mBundle.putSerializable("PREINFO", preInfo);
        mIntent.putExtras(mBundle);
        startActivity(mIntent);
        // Set after the catalog activity has been started.
        ParamsUtils.setIsRead(true);
    }
}
