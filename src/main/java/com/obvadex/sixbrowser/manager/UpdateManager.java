/*
 * Checks for a newer release: checkUpdate reads the installed versionCode, sends it to a fixed
 * update endpoint on a background thread, parses the reply into a VersionCodeBean and stores the
 * raw text in preferences. When the reply names a higher version, control returns to the main
 * thread through a Handler, and a dialog offers to open the download address in whatever app
 * handles it. The stored text is written whether or not an update is offered.
 */
package com.obvadex.sixbrowser.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obvadex.sixbrowser.bean.VersionCodeBean;
import com.obvadex.sixbrowser.utils.SharedPreferencesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查更新。The server's answer is kept under the preference "update", where HomeFragment and
 * ReadActivity read it as a VersionCodeBean (ReadActivity takes its share URL and text from it).
 */
public class UpdateManager {
    private Context context;

    /**
     * @param context an Activity: the update dialog is shown with it
     */
    public UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * Asks the server in a background thread. An answer that is not a VersionCodeBean is neither
     * stored nor shown; a failed request changes nothing.
     */
    public void checkUpdate() {
        // Read on the caller's thread before the worker starts; this final copy is both sent to
        // the server and compared with its answer.
        final int versionCode = getVersionCode();
        new Thread() {
            public void run() {
                try {
                    URL url = new URL("http://server.example:8080/Downloader/Update?version=" + versionCode);
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
                    StringBuilder result = new StringBuilder();
                    String inputLine;
                    // Lines are joined without separators, which keeps a JSON reply intact.
                    while ((inputLine = bufferedReader.readLine()) != null) {
                        result.append(inputLine);
                    }
                    bufferedReader.close();
                    final VersionCodeBean bean = new Gson().fromJson(result.toString(), VersionCodeBean.class);
                    // Gson yields null for an empty reply, and a reply without data has nothing to
                    // compare, so both stop here and leave any earlier stored answer untouched.
                    if (bean == null || bean.getData() == null) {
                        return;
                    }
                    SharedPreferencesUtil.getInstance().putString("update", result.toString());
                    // Example: installed 12 and server 13 shows the dialog; server 12 only stores
                    // the answer.
                    if (bean.getData().getVersioncode() > versionCode) {
                        // Dialogs must be built on the main thread, so the call is posted to the
                        // main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateDialog(bean.getData().getUrl());
                            }
                        });
                    }
                } catch (IOException | JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // With 0, any server version above 0 counts as newer and is offered.
            return 0;
        }
    }

    private void showUpdateDialog(final String downloadUrl) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage("是否下载新版本？")
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
