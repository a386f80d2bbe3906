/*
 * Shows a settings screen that loads stored preferences from ParamsUtils into switches and labels,
 * and writes every change back as soon as the user makes it. initStatus fills the widgets first,
 * and only then are listeners attached, so filling the switches does not trigger the setters.
 * Switch toggles persist directly. Row taps open dialogs or a popup to edit the thread count,
 * start page, search engine, a six-character password, the next-page marker and the signature, or
 * to clear stored data. Backup writes the record table to a CSV file and copies the home
 * index.html into backupPath; restore reverses both steps.
 */
package com.obvadex.sixbrowser.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.base.DBHelper;
import com.obvadex.sixbrowser.utils.FileUtils;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Every preference value passes through ParamsUtils; this activity keeps no copy of its own apart
 * from the widgets that display it.
 */
public class SettingActivity extends BaseViewActivity {
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_tit)
    TextView tvTit;
    private RelativeLayout rl_firstpage;
    private RelativeLayout rl_clear;
    private RelativeLayout rl_backup;
    private RelativeLayout rl_threadnum;
    private RelativeLayout rl_secretpwd;
    private RelativeLayout rl_nextpage;
    private RelativeLayout rl_searchengine;
    private RelativeLayout rl_sign;
    private TextView tv_firstpage_val;
    private TextView tv_threadnum_val;
    private TextView tv_nextpage_val;
    private TextView tv_backup_val;
    private TextView tv_searchengine_val;
    private Switch sw_jumpsplash_val;
    private Switch sw_nopic_val;
    private Switch sw_revisetitle_val;
    private Switch sw_refreshcatalog_val;
    private Switch sw_autonext_val;
    protected Switch sw_hidenav_val;

    /**
     * Built once when the activity is created, from ParamsUtils.getFilePath(). Backup and restore
     * both use this folder, and initStatus shows it in the backup row label.
     */
    private String backupPath = ParamsUtils.getFilePath() + "/backup";
    /**
     * Items 0 to 2 are stored as the first-page value. Item 3 is not stored as a page; it only
     * sets the remember-page flag, so the list order must match that check in the start-page
     * dialog and in initStatus.
     */
    private String[] pageList = {"搜索界面", "下载界面", "本地界面", "上次退出界面"};
    /**
     * The position of the chosen item is stored as the search engine value, and initStatus indexes
     * this array with that value. Any stored value outside 0 to 4 would therefore not map to a
     * label.
     */
    private String[] searchList = {"小说搜索", "百度搜索", "搜狗搜索", "360搜索", "神马搜索"};
    /**
     * Item 0 runs the backup; any other choice runs the restore.
     */
    private String[] backupList = {"备份", "恢复"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);
        tvTit.setText("参数设置");
        rl_firstpage = findViewById(R.id.setting_firstpage);
        rl_searchengine = findViewById(R.id.preference_search);
        rl_clear = findViewById(R.id.setting_clear);
        rl_backup = findViewById(R.id.setting_backup);
        rl_secretpwd = findViewById(R.id.setting_secretpwd);
        rl_nextpage = findViewById(R.id.setting_nextpage);
        rl_threadnum = findViewById(R.id.setting_threadnum);
        rl_sign = findViewById(R.id.setting_sign);
        tv_firstpage_val = findViewById(R.id.setting_firstpage_val);
        tv_nextpage_val = findViewById(R.id.setting_nextpage_val);
        tv_threadnum_val = findViewById(R.id.setting_threadnum_val);
        tv_backup_val = findViewById(R.id.setting_backup_val);
        tv_searchengine_val = findViewById(R.id.preference_search_val);
        sw_jumpsplash_val = findViewById(R.id.setting_jumpsplash_val);
        sw_nopic_val = findViewById(R.id.setting_nopic_val);
        sw_revisetitle_val = findViewById(R.id.setting_revisetitle_val);
        sw_refreshcatalog_val = findViewById(R.id.setting_refreshcatalog_val);
        sw_autonext_val = findViewById(R.id.setting_autonext_val);
        sw_hidenav_val = findViewById(R.id.setting_hidenav_val);
        // Must run before the listeners below are attached; otherwise each setChecked call would
        // fire a listener and write the same value straight back through ParamsUtils.
        initStatus();
        sw_jumpsplash_val.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtils.setJumpSplash(isChecked);
            }
        });
        sw_nopic_val.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtils.setAutoNopic(isChecked);
            }
        });
        sw_revisetitle_val.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtils.setReviseTitle(isChecked);
            }
        });
        sw_refreshcatalog_val.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtils.setRefreshCatalog(isChecked);
            }
        });
        sw_autonext_val.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtils.setAutoNext(isChecked);
            }
        });
        sw_hidenav_val.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtils.setHideNav(isChecked);
            }
        });
        rl_threadnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("请输入线程数量(1~5个)");
                final EditText editText = new EditText(SettingActivity.this);
                // The number keyboard offers no minus sign, so the lowest value that can normally
                // be typed is 0.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Pre-fills the box with the stored count, so pressing OK without editing saves
                // the same value again.
                editText.setText(ParamsUtils.getThreadNum() + "");
                builder.setView(editText);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int threadNum;
                        try {
                            threadNum = Integer.parseInt(editText.getText().toString());
                        } catch (NumberFormatException e) {
                            // empty or out-of-range input keeps the current value
                            return;
                        }
                        // Clamps the parsed value into 1 to 5, so typing 0 saves 1 and typing 8
                        // saves 5.
                        if (threadNum < 1) {
                            threadNum = 1;
                        } else if (threadNum > 5) {
                            threadNum = 5;
                        }
                        ParamsUtils.setThreadNum(threadNum);
                        // Reads the label text back from ParamsUtils rather than from the local
                        // variable, so it shows what was actually stored.
                        tv_threadnum_val.setText(ParamsUtils.getThreadNum() + "个");
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
        rl_firstpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("选择启动界面");
                builder.setItems(pageList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choices 0 to 2 store the page index and clear the remember flag. Choice
                        // 3 only sets the flag and leaves the old first-page index untouched. For
                        // example, if 1 was stored and the user picks item 3, firstPage stays 1
                        // while initStatus shows pageList[3].
                        if (which < 3) {
                            ParamsUtils.setFirstPage(which);
                            ParamsUtils.setRemember_page(false);
                        } else {
                            ParamsUtils.setRemember_page(true);
                        }
                        tv_firstpage_val.setText(pageList[which]);
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        rl_searchengine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("选择搜索引擎");
                builder.setItems(searchList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item position is stored as is, which keeps it in step with the
                        // searchList lookup done in initStatus.
                        ParamsUtils.setSearchEngine(which);
                        tv_searchengine_val.setText(searchList[which]);
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        rl_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order of these labels fixes the case numbers in the switch below.
                final String[] clearList = {"清除搜索历史", "清除浏览历史", "清除所有缓存", "清除Cookie"};
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("请选择要清除的数据");
                builder.setItems(clearList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Each database case opens its own helper, runs one statement and
                                // closes the database before showing the toast.
                                DBHelper dbHelper = new DBHelper(SettingActivity.this);
                                SQLiteDatabase database = dbHelper.getWritableDatabase();
                                // Deletes only history rows whose time is above 1000; rows with a
                                // time at or below 1000 remain.
                                database.execSQL("delete from history where time>1000");
                                database.close();
                                Toast.makeText(SettingActivity.this, "已清除数据", Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                dbHelper = new DBHelper(SettingActivity.this);
                                database = dbHelper.getWritableDatabase();
                                // Deletes only record rows of type 1; rows of any other type, and
                                // the history table, are left as they are.
                                database.execSQL("delete from record where type=1");
                                database.close();
                                Toast.makeText(SettingActivity.this, "已清除数据", Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                // Clears both the internal and the external cache directories
                                // through FileUtils.
                                FileUtils.deleteFileOrDirectory((getCacheDir()));
                                FileUtils.deleteFileOrDirectory((getExternalCacheDir()));
                                Toast.makeText(SettingActivity.this, "已清除数据", Toast.LENGTH_SHORT).show();
                                break;
                            case 3:
                                // From Lollipop on, removeAllCookies runs asynchronously with no
                                // callback, and flush persists the change. Older versions need a
                                // CookieSyncManager instance created before cookies are removed
                                // and synced.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    CookieManager.getInstance().removeAllCookies(null);
                                    CookieManager.getInstance().flush();
                                } else {
                                    CookieSyncManager.createInstance(SettingActivity.this);
                                    CookieManager cookieManager = CookieManager.getInstance();
                                    cookieManager.removeAllCookie();
                                    CookieSyncManager.getInstance().sync();
                                }
                                Toast.makeText(SettingActivity.this, "已清除数据", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        rl_backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("备份/恢复数据");
                builder.setItems(backupList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One database connection serves both branches and is closed after either
                        // has finished.
                        DBHelper dbHelper = new DBHelper(SettingActivity.this);
                        SQLiteDatabase database = dbHelper.getWritableDatabase();
                        if (which == 0) {
                            String record = "";
                            // Backup turns each record row into one CSV line in the order
                            // time,type,url,title,ico, and restore reads the fields back in that
                            // same order.
                            Cursor cursor = database.rawQuery("select * from record", new String[]{});
                            while (cursor.moveToNext()) {
                                long time = cursor.getLong(cursor.getColumnIndex("time"));
                                int type = cursor.getInt(cursor.getColumnIndex("type"));
                                String url = cursor.getString(cursor.getColumnIndex("url"));
                                // Keeps each line split at exactly five commas. The url is cut at
                                // its first comma and commas in the title become full-width
                                // commas. For example, the title "A,B" is saved as "A，B" and the
                                // url "x,y" as "x".
                                url = url.split(",")[0];
                                String title = cursor.getString(cursor.getColumnIndex("title"));
                                title = title.replace(",", "，");
                                String ico = cursor.getString(cursor.getColumnIndex("ico"));
                                record += time + "," + type + "," + url + "," + title + "," + ico + "\n";
                            }
                            cursor.close();
                            File dir = new File(backupPath);
                            // Creates the backup folder and its parent folders on first use, so
                            // the CSV file can be created inside it.
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            // The toast reports only whether the CSV write succeeded; the result
                            // of the index.html copy is not checked.
                            boolean written = false;
                            try {
                                File file = new File(backupPath + "/record.csv");
                                file.createNewFile();
                                written = FileUtils.writeFile(backupPath + "/record.csv", record, false);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Copies the home page file from app external storage into the backup
                            // folder next to record.csv.
                            File oldIndex = new File(getExternalFilesDir(null) + "/home/index.html");
                            File newIndex = new File(backupPath + "/index.html");
                            FileUtils.fileChannelCopy(oldIndex, newIndex);
                            Toast.makeText(SettingActivity.this, written ? "备份数据结束" : "备份数据失败", Toast.LENGTH_SHORT).show();
                        } else {
                            // Restore copies index.html back first, whether or not record.csv
                            // exists.
                            File oldIndex = new File(backupPath + "/index.html");
                            File newIndex = new File(getExternalFilesDir(null) + "/home/index.html");
                            FileUtils.fileChannelCopy(oldIndex, newIndex);
                            File file = new File(backupPath + "/record.csv");
                            // Starts as true, so a missing record.csv still reports success,
                            // having restored only index.html.
                            boolean restored = true;
                            if (file.exists()) {
                                BufferedReader in;
                                try {
                                    in = new BufferedReader(new FileReader(file));
                                    String currentLine;
                                    while ((currentLine = in.readLine()) != null) {
                                        String[] record = currentLine.split(",");
                                        // Lines that do not split into exactly five fields are
                                        // skipped without counting as a failure.
                                        if (record.length == 5) {
                                            // In SQLite, REPLACE INTO removes a row that conflicts
                                            // on a unique constraint before inserting the new one,
                                            // instead of raising an error.
                                            String sqlStr = "replace into record(time,type,url,title,ico) values(?,?,?,?,?)";
                                            database.execSQL(sqlStr, new Object[]{record[0], record[1], record[2], record[3], record[4]});
                                        }
                                    }
                                    in.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any exception stops the read and reports failure, but rows
                                    // already written before the error stay in the table.
                                    restored = false;
                                }
                            }
                            Toast.makeText(SettingActivity.this, restored ? "恢复数据结束" : "恢复数据失败", Toast.LENGTH_SHORT).show();
                        }
                        database.close();
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        rl_secretpwd.setOnClickListener(new View.OnClickListener() {//修改密码
            @Override
            public void onClick(View v) {
                // The popup fills the screen, and its shadow layer dims the activity behind the
                // password form.
                final View popupView = getLayoutInflater().inflate(R.layout.pw_secretpwd, null);
                final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
                popup.setOutsideTouchable(true);
                popup.setFocusable(true);
                // PopupWindow needs a background drawable for outside touches and back presses to
                // dismiss it on older platform versions.
                popup.setBackgroundDrawable(new BitmapDrawable());
                FrameLayout fl_shadow = popupView.findViewById(R.id.secretpwd_shadow);
                // mutate gives this view its own copy of the drawable, so setting alpha 127 (about
                // half opacity) does not change other views that share the same background
                // resource.
                fl_shadow.getBackground().mutate().setAlpha(127);
                fl_shadow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
                final EditText edt_old = popupView.findViewById(R.id.secretpwd_old);
                final EditText edt_new = popupView.findViewById(R.id.secretpwd_new);
                final EditText edt_repeat = popupView.findViewById(R.id.secretpwd_repeat);
                Button bt_cancel = popupView.findViewById(R.id.secretpwd_cancel);
                Button bt_finish = popupView.findViewById(R.id.secretpwd_finish);
                bt_finish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String oldPwd = edt_old.getText().toString();
                        String newPwd = edt_new.getText().toString();
                        String repeatPwd = edt_repeat.getText().toString();
                        // The new password must be exactly six characters and match the repeat
                        // box. The old password is then checked, unless the stored value is "0",
                        // in which case any old input is accepted. For example, with "0" stored,
                        // typing 123456 twice saves it.
                        if (newPwd.length() == 6 && newPwd.equals(repeatPwd)) {
                            if (ParamsUtils.getSecretPwd().equals("0") || ParamsUtils.getSecretPwd().equals(oldPwd)) {
                                ParamsUtils.setSecretPwd(newPwd);
                                Toast.makeText(SettingActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SettingActivity.this, "原密码输入错误", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(SettingActivity.this, "密码长度不符或两次输入不一致", Toast.LENGTH_SHORT).show();
                        }
                        // The popup closes after every attempt, successful or not, so a failed
                        // attempt has to be started again from the row.
                        popup.dismiss();
                    }
                });
                bt_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
                popup.showAtLocation(v,
                        Gravity.CENTER, 0, 0);
            }
        });
        rl_nextpage.setOnClickListener(new View.OnClickListener() {//自定义翻页
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("请输入自定义翻页标识");
                final EditText editText = new EditText(SettingActivity.this);
                // Pre-fills the current marker from ParamsUtils, called with a null argument.
                editText.setText(ParamsUtils.getNextPage(null));
                builder.setView(editText);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String nextpage = editText.getText().toString();
                        // An empty entry is ignored, so the stored marker and its label keep their
                        // previous value.
                        if (!nextpage.equals("")) {
                            ParamsUtils.setNextPage(nextpage);
                            tv_nextpage_val.setText(nextpage);
                        }
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
        rl_sign.setOnClickListener(new View.OnClickListener() {//修改签名
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("请输入签名信息");
                final EditText editText = new EditText(SettingActivity.this);
                editText.setText(ParamsUtils.getSign());
                builder.setView(editText);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String sign = editText.getText().toString();
                        // An empty signature is ignored. No label on this screen shows the
                        // signature, so a saved change is not displayed here.
                        if (!sign.equals("")) {
                            ParamsUtils.setSign(sign);
                        }
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });

    }

    /**
     * Copies every stored preference into its widget. firstPage and searchEngine are used directly
     * as array indexes, so they must lie within pageList and searchList. When the remember flag is
     * set, the start-page label shows item 3, whatever firstPage holds.
     */
    private void initStatus() {
        sw_hidenav_val.setChecked(ParamsUtils.isHideNav());
        sw_autonext_val.setChecked(ParamsUtils.isAutoNext());
        sw_refreshcatalog_val.setChecked(ParamsUtils.isRefreshCatalog());
        sw_jumpsplash_val.setChecked(ParamsUtils.isJumpSplash());
        sw_revisetitle_val.setChecked(ParamsUtils.isReviseTitle());
        sw_nopic_val.setChecked(ParamsUtils.isAutoNopic());
        tv_threadnum_val.setText(ParamsUtils.getThreadNum() + "个");
        if (ParamsUtils.isRemember_page()) {
            tv_firstpage_val.setText(pageList[3]);
        } else {
            tv_firstpage_val.setText(pageList[ParamsUtils.getFirstPage()]);
        }
        tv_nextpage_val.setText(ParamsUtils.getNextPage(null));
        tv_backup_val.setText("备份文件夹:" + backupPath);
        tv_searchengine_val.setText(searchList[ParamsUtils.getSearchEngine()]);
    }

    /**
     * Bound through ButterKnife in onCreate; the back arrow simply finishes the activity, since
     * every change has already been saved.
     */
    @OnClick(R.id.img_back)
    public void onViewClicked() {
       finish();
    }
}
