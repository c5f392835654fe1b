/*
 * Switches the comment box back to commenting on the post: replyIndex becomes -1, the hint is
 * reset, and focus moves to commentEdit so typing goes there.
 */
package com.dordevio.bbm.activity;

import android.view.View;

/**
 * 点“评论”：评论楼主
 */
class CommentEntryListener implements View.OnClickListener {

    private final GroupBuyMessageActivity activity;

    CommentEntryListener(GroupBuyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.replyIndex = -1;
        activity.commentEdit.setHint("评论楼主……");
        activity.commentEdit.requestFocus();
    }
}
