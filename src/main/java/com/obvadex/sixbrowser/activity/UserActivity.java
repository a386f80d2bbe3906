/*
 * Fills the personal-info screen once in onCreate, writing values read through ParamsUtils into
 * six text fields.
 */
package com.obvadex.sixbrowser.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 个人信息
 */
public class UserActivity extends BaseViewActivity {

    private TextView tv_point;
    private TextView tv_install;
    private TextView tv_download;
    private TextView tv_read;
    private TextView tv_version;
    private TextView tv_type;
    @BindView(R.id.tv_tit)
    TextView tvTit;
    @BindView(R.id.img_back)
    ImageView imgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        ButterKnife.bind(this);
        tv_type = (TextView) findViewById(R.id.user_type_val);
        tv_point = (TextView) findViewById(R.id.user_point_val);
        tv_install = (TextView) findViewById(R.id.user_install_val);
        tv_download = (TextView) findViewById(R.id.user_download_val);
        tv_read = (TextView) findViewById(R.id.user_read_val);
        tv_version = (TextView) findViewById(R.id.user_version_val);

        tvTit.setText("个人中心");

        // The type label joins two independent flags: getCloseAd picks 会员 over 普通, and showOutput
        // picks 内测版 over 正式版. For example, both true gives "会员内测版".
        String vip = "普通";
        if (ParamsUtils.getCloseAd()) {
            vip = "会员";
        }
        String edition = "正式版";
        if (ParamsUtils.showOutput()) {
            edition = "内测版";
        }
        tv_type.setText(vip + edition);
        // getInstallTime is used as epoch milliseconds and shown as a date only, in the device's
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(ParamsUtils.getInstallTime());
        tv_install.setText("" + sdf.format(date));
        // Prefixing with "" turns the value into text, so a numeric count is not taken by setText
        // as a string resource id.
        tv_download.setText("" + ParamsUtils.getBookNum());
        tv_read.setText("" + ParamsUtils.getReadTimes());
        tv_version.setText(ParamsUtils.getVersionName());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @OnClick(R.id.img_back)
    public void onViewClicked() {
        finish();
    }
}
