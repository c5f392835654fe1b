/*
 * Dismisses the activity's dialog field on click, so that dialog must already be non-null when the
 * cancel view is tapped.
 */
package com.dordevio.bbm.activity;

import android.view.View;

/**
 * 头像对话框的"取消"
 */
class CancelPhotoDialogListener implements View.OnClickListener {
    private final CompleteMyMessageActivity activity;

    CancelPhotoDialogListener(CompleteMyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
