/*
 * Watches the share content field and clicks the activity's @ view when the user types '@', which
 * opens the friend picker.
 */
package com.dordevio.bbm.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 分享心得：内容里输入 @ 时打开选好友
 */
class ShareContentWatcher implements TextWatcher {

    private final ShareFeelActivity activity;

    ShareContentWatcher(ShareFeelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // count == 1 limits this to a single inserted character. Pasting text that contains @, or
        // deleting text, does not trigger it.
        if (count == 1 && s.charAt(start) == '@') {
            activity.atView.performClick();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
