/*
 * A dialog without a title that shows a fixed layout and closes when its button is tapped or the
 * user touches outside it.
 */
package com.obvadex.sixbrowser.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.obvadex.sixbrowser.R;

/**
 * 分享开通会员的说明对话框，与分享面板同时弹出；“知道了”关闭。
 */
public class VipOpenDialog extends Dialog {

    public VipOpenDialog(Context context) {
        super(context);
        // Window features must be requested before content is set; Android throws if this call
        // comes after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_vip_open);
        setCanceledOnTouchOutside(true);
        // The button can be found only after setContentView has inflated the layout.
        findViewById(R.id.vip_open_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
