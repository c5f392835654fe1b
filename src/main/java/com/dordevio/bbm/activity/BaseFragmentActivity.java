/*
 * Repeats the BaseActivity1 prompt helpers for FragmentActivity screens: mToast and mDialog are
 * kept per activity and handed back to Prompts on each call, so each call works on the instance
 * the previous call returned.
 */
package com.dordevio.bbm.activity;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * 带 Fragment 页面的基类：提示和请求进度框
 */
public class BaseFragmentActivity extends FragmentActivity {

    protected Dialog mDialog;

    private Toast mToast;

    /**
     * 居中提示
     */
    public void alert(String msg) {
        mToast = Prompts.alert(this, mToast, msg);
    }

    /**
     * 显示请求进度框
     */
    public void showRequestDialog(String msg) {
        mDialog = Prompts.showRequestDialog(this, mDialog, msg);
    }

    /**
     * 关闭请求进度框，可在子线程调用
     */
    public void closeRequestDialog() {
        Prompts.closeRequestDialog(mDialog);
    }
}
