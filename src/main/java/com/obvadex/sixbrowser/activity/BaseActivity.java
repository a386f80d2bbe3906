package com.obvadex.sixbrowser.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

/**
 * 浏览器主页面的基类。onCreate 调用 setupData 建立界面，然后申请读取手机信息和读写存储两项权限
 * (请求码 123，结果由子类的 onRequestPermissionsResult 处理)。返回键交给 exit。
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Request code of the permission request; subclasses match it in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 123;
    /**
     * A dialog the subclass shows; it is dismissed when the activity is destroyed.
     */
    protected AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupData();
        // Both permissions are always asked together, so the result carries exactly two entries.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
        }
    }

    /**
     * 设置布局和数据，在 onCreate 中调用
     */
    protected abstract void setupData();

    /**
     * 退出程序，按返回键时调用
     */
    public abstract void exit();

    /**
     * 保护程序：默认关闭当前页面
     */
    protected void protectApp() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
