/*
 * Back arrow handler for the share screen; it only calls finish on the activity, with no
 * confirmation step.
 */
package com.dordevio.bbm.activity;

import android.view.View;

/**
 * 分享心得：返回
 */
class ShareBackClickListener implements View.OnClickListener {

    private final ShareFeelActivity activity;

    ShareBackClickListener(ShareFeelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
