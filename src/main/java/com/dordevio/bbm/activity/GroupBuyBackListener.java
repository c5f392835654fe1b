/*
 * Closes the group-buy list when the back view is tapped, by calling finish on the activity held
 * here.
 */
package com.dordevio.bbm.activity;

import android.view.View;

/**
 * 拼一下列表的返回
 */
class GroupBuyBackListener implements View.OnClickListener {

    private final GroupBuyActivity activity;

    GroupBuyBackListener(GroupBuyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
