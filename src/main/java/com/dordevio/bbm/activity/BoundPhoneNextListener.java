/*
 * On click, disables activity.nextButton before calling submitPhone, so a second tap cannot send
 * another request while the first is pending; this listener never re-enables it.
 */
package com.dordevio.bbm.activity;

import android.view.View;

/**
 * 绑定手机页面的下一步：提交手机号，等结果时不能再点
 */
class BoundPhoneNextListener implements View.OnClickListener {
    private final BoundPhoneActivity activity;

    BoundPhoneNextListener(BoundPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.nextButton.setEnabled(false);
        activity.submitPhone();
    }
}
