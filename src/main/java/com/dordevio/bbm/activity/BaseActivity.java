package com.dordevio.bbm.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

/**
 * 普通页面的基类：提示和请求进度框
 */
public class BaseActivity extends Activity {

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

    public void hideLoading() {
        closeRequestDialog();
    }

    /**
     * 打开用户资料页
     */
    public void startPersonDetailActivityById(Context context, String uid) {
        FriendActivity.actionToFriendActivity(context, uid);
    }
}
