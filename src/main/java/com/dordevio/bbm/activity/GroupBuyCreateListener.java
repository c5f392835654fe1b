/*
 * When the create button on the group-buy list is tapped, starts the help-posting screen through
 * SentHelpActivity.actionSentHelpActivity.
 */
package com.dordevio.bbm.activity;

import android.view.View;

/**
 * 拼一下列表的“发起”：打开发布求助页
 */
class GroupBuyCreateListener implements View.OnClickListener {

    private final GroupBuyActivity activity;

    GroupBuyCreateListener(GroupBuyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SentHelpActivity.actionSentHelpActivity(activity);
    }
}
