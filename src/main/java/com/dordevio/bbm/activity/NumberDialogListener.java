/*
 * Opens the quantity picker for signing up, by calling GroupBuyMessageActivity.showNumberDialog on
 * the activity held here.
 */
package com.dordevio.bbm.activity;

import android.view.View;

/**
 * 打开选数量的对话框（报名用）
 */
class NumberDialogListener implements View.OnClickListener {

    private final GroupBuyMessageActivity activity;

    NumberDialogListener(GroupBuyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        GroupBuyMessageActivity.showNumberDialog(activity);
    }
}
