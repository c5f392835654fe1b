/*
 * Opens MessageMainActivity from the given GroupBuyMessageActivity when the view it is attached to
 * is clicked, using an explicit Intent with no extras.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;
import android.view.View;

/**
 * 点“@我”的数量：打开消息中心
 */
class AtClickListener implements View.OnClickListener {

    private final GroupBuyMessageActivity activity;

    AtClickListener(GroupBuyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, MessageMainActivity.class));
    }
}
