/*
 * Enables the activity's sendButton whenever the watched text is non-empty and disables it when it
 * becomes empty; only onTextChanged does any work.
 */
package com.dordevio.bbm.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 有内容时才能发送评论
 */
class CommentTextWatcher implements TextWatcher {

    private final GroupBuyMessageActivity activity;

    CommentTextWatcher(GroupBuyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any character counts, so text made only of spaces still enables sending.
        activity.sendButton.setEnabled(s.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
