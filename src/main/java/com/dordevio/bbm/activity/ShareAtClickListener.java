/*
 * Every click makes ShareFeelActivity.atFriends point at whatever list
 * SentHelpActivity.callFriends holds at that moment. The picker is then opened for a result with
 * request code 100.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;
import android.view.View;

/**
 * 分享心得：@ 好友。CallFriendActivity 把选中的人记在 SentHelpActivity.callFriends，
 * 返回（101）后本界面显示 ShareFeelActivity.atFriends，所以两者指向同一个列表。
 */
class ShareAtClickListener implements View.OnClickListener {

    private final ShareFeelActivity activity;

    ShareAtClickListener(ShareFeelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ShareFeelActivity.atFriends = SentHelpActivity.callFriends;
        activity.startActivityForResult(new Intent(activity, CallFriendActivity.class), 100);
    }
}
