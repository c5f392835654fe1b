/*
 * Extends BaseActivity1 with hideLoading, another name for closeRequestDialog, and a profile
 * launcher that forwards the given context and user id to FriendActivity.
 */
package com.dordevio.bbm.activity;

import android.content.Context;

/**
 * 普通页面的基类：提示和请求进度框（见 BaseActivity1），另有打开用户资料页
 */
public class BaseActivity extends BaseActivity1 {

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
