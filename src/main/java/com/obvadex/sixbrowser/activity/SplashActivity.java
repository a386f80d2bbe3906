/*
 * Shows the launch screen and then opens BookMainActivity, either after a two-second pause or at
 * once. goHome opens the main screen at most once per instance, guarded by the homeOpened flag.
 * onDestroy clears mHandler, so a delayed run that fires later sees null and does not start the
 * main screen.
 */
package com.obvadex.sixbrowser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvadex.sixbrowser.utils.ParamsUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obvadex.sixbrowser.R;

/**
 * 启动界面
 */
public class SplashActivity extends BaseViewActivity {
    private static final String SKIP_TEXT = "点击跳过 %d";
    private boolean homeOpened = false;
    Handler mHandler = new Handler();

    @BindView(R.id.app_logo)
    ImageView appLogo;
    @BindView(R.id.skip_view)
    TextView skipView;
    @BindView(R.id.splash_container)
    FrameLayout splashContainer;
    @BindView(R.id.splash_holder)
    ImageView splashHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ButterKnife.bind(this);
        // Waits two seconds on the splash screen before moving on, unless 跳过启动页 is set.
        goHome(!ParamsUtils.isJumpSplash());
    }

    private void goHome(boolean delay) {
        // The flag is set before anything is posted, so a second call cannot queue another launch.
        if (!homeOpened) {
            homeOpened = true;
            // delay true waits 2000 ms; false opens the main screen at once.
            if (delay) {
                if (mHandler != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mHandler != null) {
                                Intent intent = new Intent(SplashActivity.this, BookMainActivity.class);
                                startActivity(intent);
                                // finish removes the splash from the back stack, so Back from the
                                // main screen does not return here.
                                finish();
                            }
                        }
                    }, 2000);
                }
            } else if (mHandler != null) {
                Intent intent = new Intent(SplashActivity.this, BookMainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // The delayed Runnable checks this field, so after destruction it neither starts
        // BookMainActivity nor calls finish.
        mHandler = null;
    }
}
