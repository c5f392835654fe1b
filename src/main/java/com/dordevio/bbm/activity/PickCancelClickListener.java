/*
 * Cancels the photo dialog: dismisses it and calls ShareFeelActivity.clearDialog, the same cleanup
 * the album and camera choices do first.
 */
package com.dordevio.bbm.activity;

import android.view.View;

/**
 * 选照片框：取消
 */
class PickCancelClickListener implements View.OnClickListener {

    private final ShareFeelActivity activity;

    PickCancelClickListener(ShareFeelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
        ShareFeelActivity.clearDialog(activity);
    }
}
