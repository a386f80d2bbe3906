/*
 * Lists the stored sites of one category, chosen by the int extra "KEY" (SITE_NAME when absent),
 * and lets the user delete or add entries. onCreate picks a title for the category, loads the list
 * from DataManager and hands it to SiteAdapter, with this activity as the callback. Deletions come
 * back through click, and additions come through the toolbar's add item and the dialog in addSite.
 * In both cases DataManager is changed first, then the local list, and the adapter is then
 * refreshed.
 */
package com.obvadex.sixbrowser.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.adapter.SiteAdapter;
import com.obvadex.sixbrowser.bean.SiteBean;
import com.obvadex.sixbrowser.manager.DataManager;

import java.util.List;

/**
 * 网站列表
 */
public class SiteListActivity extends BaseViewActivity implements SiteAdapter.Callback {
    private Toolbar toolbar;
    private ListView lv_show;
    private SiteAdapter siteAdapter;
    private List<SiteBean> list;
    private int type;

    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.sitelist_add) {
                addSite();
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sitelist);
        toolbar = (Toolbar) findViewById(R.id.sitelist_toolbar);
        lv_show = (ListView) findViewById(R.id.sitelist_list);

        // Any category that is not given a title in the switch below keeps the default "网站配置列表".
        type = getIntent().getIntExtra("KEY", DataManager.SITE_NAME);
        String title = "网站配置列表";
        switch (type) {
            case DataManager.SITE_NAME:
                title = "网站名称列表";
                break;
            case DataManager.SITE_SEARCH:
                title = "站内搜索列表";
                break;
            case DataManager.SITE_SHIELD:
                title = "屏蔽搜索列表";
                break;
            case DataManager.SITE_DYNAMIC:
                break;
            case DataManager.SITE_SORT:
                title = "乱序重排列表";
                break;
            case DataManager.SITE_REVERSAL:
                title = "倒序排列列表";
                break;
            case DataManager.SITE_NEXT:
                title = "翻页标识列表";
                break;
        }

        initNightMode(toolbar, title);
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        // list is kept as a field because click and addSite edit it by position alongside the
        // adapter.
        list = DataManager.getInstance().getSiteList(type);
        siteAdapter = new SiteAdapter(this, list, this);
        lv_show.setAdapter(siteAdapter);
    }

    @Override
    public void click(View v) {
        // The row index comes from the clicked view's tag, which must hold an Integer. That index
        // picks the row both for the DataManager delete and for the local removal.
        int position = (Integer) v.getTag();
        SiteBean siteBean = list.get(position);
        // The stored entry is deleted by its category and url before the local row is removed,
        // which keeps the two in step.
        DataManager.getInstance().deleteSite(siteBean.getType(), siteBean.getUrl());
        list.remove(position);
        siteAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sitelist, menu);
        return true;
    }

    //添加配置链接
    private void addSite() {
        String message = "请输入要添加的网站域名";
        String hint = "示例：baidu.com";
        // SITE_NAME and SITE_NEXT entries carry a second value after a comma (a display name or a
        // next-page marker), while other categories take only a domain.
        if (type == DataManager.SITE_NAME) {
            message = "请输入要添加的网站域名和显示名称，以英文逗号分隔";
            hint = "示例：baidu.com,百度";
        } else if (type == DataManager.SITE_NEXT) {
            message = "请输入要添加的网站域名和翻页标识，以英文逗号分隔";
            hint = "示例：baidu.com,下一页";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("新增配置");
        builder.setMessage(message);
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setHint(hint);
        builder.setView(editText);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String url = editText.getText().toString();
                String other = "";
                // Only input that splits into exactly two parts is separated. For example,
                // "baidu.com,百度" gives url "baidu.com" and other "百度", while "a,b,c" or a bare
                // "baidu.com" is stored whole as url with other left empty.
                String[] array = url.split(",");
                if (array.length == 2) {
                    url = array[0];
                    other = array[1];
                }
                // Stored first, so the new top row holds the key addSite stored (deleteSite needs it).
                DataManager.getInstance().addSite(type, url, other);
                list.add(0, DataManager.getInstance().getSiteList(type).get(0));
                siteAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
