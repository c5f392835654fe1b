/*
 * Closes the GroupBuyMessageActivity it was built with by calling finish on any click of its view.
 */
package com.dordevio.bbm.activity;

import android.view.View;

/**
 * 拼详情的返回
 */
class BackClickListener implements View.OnClickListener {

    private final GroupBuyMessageActivity activity;

    BackClickListener(GroupBuyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
