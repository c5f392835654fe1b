/*
 * Handles deleting one of the user's replies in ShowFeelMessageActivity: when code reads as the
 * text 1 (case ignored), the reply at index is removed and the list refreshed; otherwise the
 * server's info field, not msg, is shown.
 */
package com.dordevio.bbm.activity;

import com.dordevio.bbm.common.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除自己的评论：成功后从列表去掉第 index 条
 */
class DeleteCommentHandler extends AsyncHttpResponseHandler {

    private final ShowFeelMessageActivity activity;
    private final int index;

    DeleteCommentHandler(ShowFeelMessageActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onSuccess(String content) {
        try {
            JSONObject json = new JSONObject(content);
            if (json.getString(Constant.RESULT_STATE).equalsIgnoreCase(Constant.RESULT_STATE_OK)) {
                activity.replies.remove(index);
                activity.adapter.notifyDataSetChanged();
            } else {
                activity.showToast(json.getString("info"));
            }
        } catch (JSONException e) {
            // A malformed reply shows the parser's own message.
            activity.showToast(e.getMessage());
        }
    }
}
