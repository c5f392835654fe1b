/*
 * Closes BoundPhoneActivity by calling finish when its view is clicked; nothing is saved or
 * returned.
 */
package com.dordevio.bbm.activity;

import android.view.View;

/**
 * 绑定手机页面的返回
 */
class BoundPhoneBackListener implements View.OnClickListener {
    private final BoundPhoneActivity activity;

    BoundPhoneBackListener(BoundPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
