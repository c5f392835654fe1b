/*
 * Disables the send button, then passes the untrimmed comment text to
 * GroupBuyMessageActivity.sendReply. The button stays disabled until a reply handler, such as
 * ReplyCallback, enables it again.
 */
package com.dordevio.bbm.activity;

import android.view.View;

/**
 * 发送评论（或对 replyIndex 那条评论的回复）
 */
class SendClickListener implements View.OnClickListener {

    private final GroupBuyMessageActivity activity;

    SendClickListener(GroupBuyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.sendButton.setEnabled(false);
        GroupBuyMessageActivity.sendReply(activity, activity.commentEdit.getText().toString(), "");
    }
}
