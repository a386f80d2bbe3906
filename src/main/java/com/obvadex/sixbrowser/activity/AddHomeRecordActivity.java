/*
 * Screen for adding a home-page tile. It reads a name and a URL, and the save button stores them
 * through DataManager with an icon id. It then posts an EventBus event and closes. The toolbar is
 * styled by initNightMode.
 */
package com.obvadex.sixbrowser.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.contant.Constant;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.utils.ToastUtils;

import org.simple.eventbus.EventBus;

/**
 * 添加主页网址
 */
public class AddHomeRecordActivity extends BaseViewActivity {

    private EditText edt_name;
    private EditText edt_url;

    public static void jumpTo(Context context) {
        context.startActivity(new Intent(context, AddHomeRecordActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_home_record);
        // This must come after setContentView, because the toolbar is looked up in the inflated
        // layout.
        initNightMode((Toolbar) findViewById(R.id.add_toolbar), "添加网址");
        edt_name = (EditText) findViewById(R.id.add_name);
        edt_url = (EditText) findViewById(R.id.add_url);
        findViewById(R.id.add_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * The tile gets a random icon from R.array.prodImg, as WebActivity.addShortCut gives one; the
     * home grid reloads on the HOME_TUIJIAN post.
     */
    private void save() {
        // Both inputs are trimmed, so a field of only spaces counts as empty and nothing is saved.
        String name = edt_name.getText().toString().trim();
        String url = edt_url.getText().toString().trim();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url)) {
            ToastUtils.shortToast("名称和网址不能为空");
            return;
        }
        TypedArray prodImg = getResources().obtainTypedArray(R.array.prodImg);
        // Math.random() is in [0, 1), so the index is 0 to 9; for example, 0.734 becomes 7.34 and
        // then 7.
        int i = (int) (Math.random() * 10);
        DataManager.getInstance().addHomeTuijian(name, url, prodImg.getResourceId(i, 0));
        // The id has already been read, so the TypedArray is released before anything else runs.
        prodImg.recycle();
        // This is posted after the insert, so a reload will find the new row; the payload is an
        // empty string.
        EventBus.getDefault().post("", Constant.HOME_TUIJIAN);
        finish();
    }
}
