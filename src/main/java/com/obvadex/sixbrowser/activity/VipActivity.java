/*
 * Shows the membership page: the device identifier with a copy button, the current membership
 * status, and a web page in a WebView whose script can start a payment through a bridge object. A
 * numeric invite code is derived from the device identifier, and a toolbar menu opens a dialog to
 * submit someone else's code or to copy one's own. Two background tasks call the server: one loads
 * membership fields into ParamsUtils, the other submits an invite code. Both redraw the status
 * line through refreshStatus once they finish.
 */
package com.obvadex.sixbrowser.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.manager.ConnManager;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.utils.ToastUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VipActivity extends BaseViewActivity {
    private Toolbar toolbar;
    private TextView tv_imei;
    private TextView tv_copy;
    private TextView tv_status;
    private TextView iv_refresh;
    private WebView wv_url;
    /**
     * Numeric invite code derived from the device identifier; it is left unset when the identifier
     * is missing or shorter than ten characters.
     */
    String code;
    /**
     * Holds either the real identifier or the placeholder text shown when none is available;
     * copyImei compares against that same placeholder.
     */
    String imei;

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        toolbar = findViewById(R.id.vip_toolbar);
        tv_imei = findViewById(R.id.vip_imei);
        tv_copy = findViewById(R.id.vip_copy);
        tv_status = findViewById(R.id.vip_status);
        iv_refresh = findViewById(R.id.vip_refresh);
        wv_url = findViewById(R.id.vip_url);

        // JavaScript must be enabled for page script to reach the bridge registered below as
        // local_obj, e.g. local_obj.donate().
        wv_url.getSettings().setJavaScriptEnabled(true);
        wv_url.setWebChromeClient(new WebChromeClient());
        wv_url.addJavascriptInterface(new AdJavaScriptInterface(), "local_obj");

        initNightMode(toolbar, "会员服务");
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener);

        // Draws the status from values already stored in ParamsUtils, before any server refresh.
        refreshStatus();
        wv_url.loadUrl("http://vip-server.example:8080/Downloader/Vip");
        imei = ParamsUtils.getImei();
        if (imei == null || imei.length() < 10) {
            imei = "无法获取设备号";
        } else {
            // The hash is folded into a short number, e.g. a hash of -1234567 becomes 1234567, and
            // 1234567 % 1000000 gives 234567.
            int x = Math.abs(imei.hashCode()) % 1000000;
            code = String.valueOf(x);
        }
        tv_imei.setText("本机设备号：" + imei);
        tv_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyImei();
            }
        });
        iv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CheckTask().execute();
            }
        });
    }

    private void copyImei() {
        // Matching the placeholder set in onCreate means there is no real identifier to copy.
        if (!imei.equals("无法获取设备号")) {
            // 获取剪贴板管理器
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("Label", imei);
            cm.setPrimaryClip(mClipData);
            ToastUtils.longToast("已复制设备号，支付时请将设备号粘贴在付款备注中");
        } else {
            ToastUtils.longToast("无法获取设备号，请检查是否已开启相关权限");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vip, menu);
        return true;
    }

    /**
     * Only the vip_code item opens the invite dialog, but every item click is reported as handled
     * by returning true.
     */
    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.vip_code) {
                showCode();
            }
            return true;
        }
    };

    /**
     * Three cases: without the ad-free flag it shows the regular version; with the flag and a
     * deadline more than six hours away it shows the expiry date and hides the refresh button;
     * with the flag and a nearer or past deadline it shows member text without a date.
     */
    private void refreshStatus() {
        if (ParamsUtils.getCloseAd()) {
            // 6 * 3600 * 1000 = 21,600,000 ms, which is six hours; the L suffixes keep the
            // arithmetic in long.
            if (ParamsUtils.getDeadLine() > System.currentTimeMillis() + 6 * 3600L * 1000L) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date(ParamsUtils.getDeadLine());
                tv_status.setText("当前版本：会员版（有效期" + sdf.format(date) + "）");
                iv_refresh.setVisibility(View.GONE);
            } else {
                tv_status.setText("当前版本：会员版（无广告）");
            }
        } else {
            tv_status.setText("当前版本：普通版（有广告）");
        }
    }

    private void showCode() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("邀请码");
        builder.setMessage("请输入邀请人的邀请码，验证成功后双方均可获取10天会员奖励");
        final EditText editText = new EditText(this);
        // Number-only input matches the numeric code produced in onCreate.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setHint("请输入邀请码");
        builder.setView(editText);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = editText.getText().toString();
                // The entered text goes straight to InviteTask, so an empty entry is still sent.
                new InviteTask().execute(text);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNeutralButton("我的邀请码", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The share message carries the code derived in onCreate.
                ClipData mClipData = ClipData.newPlainText("Label", "我正在使用【69书吧器】，可转码阅读全网任意小说。链接http://share.example/app 邀请码" + code);
                cm.setPrimaryClip(mClipData);
                ToastUtils.longToast("已复制邀请码，赶快邀请其他人使用吧！");
            }
        });

        builder.show();
    }

    private class CheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // getBaseInfo supplies the query string. An empty imei parameter, seen as "imei=&",
            // skips the request entirely, but onPostExecute still refreshes and shows the toast.
            String strUrl = "http://vip-server.example:8080/Downloader/Verify?" + ParamsUtils.getBaseInfo();
            if (!strUrl.contains("imei=&")) {
                try {
                    URL url = new URL(strUrl);
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(in);
                    String result = "";
                    // Lines are joined without separators to form one JSON body.
                    while (true) {
                        String readLine = bufferedReader.readLine();
                        if (readLine == null) {
                            break;
                        }
                        result += readLine;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Each getInt or getLong throws JSONException when its key is missing, so
                        // fields stored before that key keep their new values and later ones are
                        // not written.
                        int closead = jsonObject.getInt("closead");
                        ParamsUtils.setCloseAd(closead);
                        int needpoint = jsonObject.getInt("needpoint");
                        ParamsUtils.setNeedPoint(needpoint == 1);
                        int update = jsonObject.getInt("update");
                        ParamsUtils.setUpdate(update == 1);
                        // The deadline is in epoch milliseconds, since refreshStatus compares it
                        // with System.currentTimeMillis.
                        long deadLine = jsonObject.getLong("deadline");
                        ParamsUtils.setDeadLine(deadLine);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void integer) {
            // Runs on the main thread, so the TextView updates here are allowed.
            refreshStatus();
            ToastUtils.shortToast("已刷新会员状态");
        }
    }

    private class InviteTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            String strUrl;
            // The result stays "0" when the entered code equals this device's own code or when the
            // request throws IOException; both cases show the same message.
            String result = "0";
            String code = params[0];
            if (code != null && !code.equals(VipActivity.this.code)) {
                try {
                    String imei = ParamsUtils.getImei();
                    // verify is the String hash of "hash" followed by the code, and it is sent
                    // along with the code.
                    String verify = String.valueOf(("hash" + code).hashCode());
                    strUrl = "http://vip-server.example:8080/Downloader/Invite?&imei=" + imei + "&code=" + code + "&verify=" + verify;
                    URL newUrl = new URL(strUrl);
                    HttpURLConnection urlConn = (HttpURLConnection) newUrl.openConnection();
                    InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(in);
                    String readLine;
                    // Only the last line of the response is kept.
                    while (((readLine = bufferedReader.readLine()) != null)) {
                        result = readLine;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return Integer.valueOf(result);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Reply 0 means failure, 1 means success, 2 means this device was already invited; any
            // other value gets the connection-failure message.
            if (integer == 0) {
                ToastUtils.shortToast("验证失败，请不要使用自身邀请码");
            } else if (integer == 1) {
                ParamsUtils.setCloseAd(0);
                // 10 * 86400 * 1000 = 864,000,000 ms, a deadline ten days from now, matching the
                // dialog text.
                ParamsUtils.setDeadLine(System.currentTimeMillis() + 10L * 86400L * 1000L);
                refreshStatus();
                ToastUtils.shortToast("已刷新会员状态");
            } else if (integer == 2) {
                ToastUtils.shortToast("验证失败，每台设备只能受邀一次");
            } else {
                ToastUtils.shortToast("验证失败，可能无法连接服务器");
            }

        }
    }

    public class AdJavaScriptInterface {
        @JavascriptInterface
        public void donate() {
            try {
                String url = "intent://platformapi/startapp?saId=10000007&" +
                        "clientVersion=3.7.0.0718&qrcode=https%3A%2F%2Fqr.alipay.com%2FPAYEE_QR_CODE%3F_s" +
                        "%3Dweb-other&_t=1472443966571#Intent;" +
                        "scheme=alipayqr;package=com.eg.android.AlipayGphone;end";
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                startActivity(intent);
                ConnManager.getInstance().tempVip();
                // Also copies the identifier, and the toast asks the user to paste it into the
                // payment note.
                copyImei();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

        }
    }
}
