/*
 * Gives activities one reusable Toast and one progress Dialog: alert and showRequestDialog pass
 * the current instance to Prompts and keep whatever it returns for the next call, while showToast,
 * showLoading and dismissLoading simply forward to alert, showRequestDialog and
 * closeRequestDialog.
 */
package com.dordevio.bbm.activity;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

/**
 * 登录、注册、选商品等页面的基类：提示和请求进度框
 */
public class BaseActivity1 extends Activity {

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

    public void showToast(String msg) {
        alert(msg);
    }

    public void showLoading(String msg) {
        showRequestDialog(msg);
    }

    public void dismissLoading() {
        closeRequestDialog();
    }
}
