/*
 * Shows the site-management screen, where seven rows each open SiteListActivity for one
 * DataManager site category, passing the category constant under the extra "KEY". The toolbar's
 * add item and the refresh icon both reload the site configuration from a link through ImportTask,
 * which calls DataManager.updateSites off the main thread and shows a toast once it returns. The
 * add item first lets the user edit the link in a dialog, while the refresh icon uses the preset
 * link directly. ButterKnife binds the toolbar views and findViewById finds the rows, both after
 * the content view is set.
 */
package com.obvadex.sixbrowser.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.utils.ToastUtils;

/**
 * 网站管理类
 */
public class SiteActivity extends BaseViewActivity {

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_tit)
    TextView tvTit;
    @BindView(R.id.img_refresh)
    ImageView imgRefresh;
    private LinearLayout ll_search;
    private LinearLayout ll_shield;
    private LinearLayout ll_dynamic;
    private LinearLayout ll_sort;
    private LinearLayout ll_reversal;
    private LinearLayout ll_next;
    private LinearLayout ll_charset;


    /**
     * Handles clicks from both the toolbar and the options menu. Only site_add does anything, but
     * it returns true for every item, so each one counts as handled.
     */
    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.site_add) {
                addSite();
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site);
        // Binding must come after setContentView, because ButterKnife looks the annotated views up
        // in the inflated layout. Called earlier, tvTit and imgRefresh could not be bound.
        ButterKnife.bind(this);
        ll_search = (LinearLayout) findViewById(R.id.site_search);
        ll_shield = (LinearLayout) findViewById(R.id.site_shield);
        ll_dynamic = (LinearLayout) findViewById(R.id.site_dynamic);
        ll_sort = (LinearLayout) findViewById(R.id.site_sort);
        ll_reversal = (LinearLayout) findViewById(R.id.site_reversal);
        ll_next = (LinearLayout) findViewById(R.id.site_next);
        ll_charset = (LinearLayout) findViewById(R.id.site_charset);
        tvTit.setText("网站管理");
        // The refresh icon is shown because this screen uses it to reload the configuration, and
        // its click is handled in onViewClicked.
        imgRefresh.setVisibility(View.VISIBLE);


        // The seven row listeners differ only in the category constant each hands to openSiteList.
        ll_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSiteList(DataManager.SITE_SEARCH);
            }
        });
        ll_shield.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSiteList(DataManager.SITE_SHIELD);
            }
        });
        ll_dynamic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSiteList(DataManager.SITE_DYNAMIC);
            }
        });
        ll_sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSiteList(DataManager.SITE_SORT);
            }
        });
        ll_reversal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSiteList(DataManager.SITE_REVERSAL);
            }
        });
        ll_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSiteList(DataManager.SITE_NEXT);
            }
        });
        ll_charset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSiteList(DataManager.SITE_CHARSET);
            }
        });
    }

    /**
     * The category travels in a Bundle under "KEY". SiteListActivity reads it back with
     * getIntExtra("KEY", ...) and uses it to choose both its title and its list.
     */
    private void openSiteList(int type) {
        Bundle mBundle = new Bundle();
        mBundle.putInt("KEY", type);
        Intent mIntent = new Intent(this, SiteListActivity.class);
        mIntent.putExtras(mBundle);
        startActivity(mIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_site, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sends options-menu selections to the same listener as the toolbar, so site_add acts the
        // same from either place.
        return onMenuItemClickListener.onMenuItemClick(item);
    }

    /**
     * Runs updateSites with the first execute argument on a background thread. Since the task
     * returns nothing, onPostExecute shows the toast on the main thread without checking any
     * outcome.
     */
    private class ImportTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            DataManager.getInstance().updateSites(strings[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ToastUtils.shortToast("更新结束");
        }
    }

    //添加配置链接
    private void addSite() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("更新配置");
        builder.setMessage("请输入配置链接");
        // The field is prefilled with the same link the refresh icon uses, so confirming without
        // editing reloads from that link.
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setText("http://config.example/sites.txt");
        builder.setView(editText);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String url = editText.getText().toString();
                new ImportTask().execute(url);
            }
        });
        // Cancel has an empty listener, and the dialog's default button handling dismisses it.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @OnClick({R.id.img_back, R.id.img_refresh})
    public void onViewClicked(View view) {
        // Back closes this screen. Refresh builds a new ImportTask on every tap, because an
        // AsyncTask instance can be executed only once.
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.img_refresh:
                new ImportTask().execute("http://config.example/sites.txt");
                break;
        }
    }

}
