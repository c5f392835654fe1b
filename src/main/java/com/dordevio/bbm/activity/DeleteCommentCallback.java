/*
 * Handles the reply to deleting a comment in GroupBuyMessageActivity: code 1 removes the entry at
 * the position fixed when the handler was built and refreshes the adapter, the server msg is shown
 * for every parsed reply, and parse or network failures show the net_error string.
 */
package com.dordevio.bbm.activity;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除评论的返回：成功时从列表去掉第 position 条
 */
class DeleteCommentCallback extends AsyncHttpResponseHandler {

    private final GroupBuyMessageActivity activity;
    private final int position;

    DeleteCommentCallback(GroupBuyMessageActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onSuccess(String content) {
        try {
            JSONObject object = new JSONObject(content);
            if (object.getInt("code") == 1) {
                // Removing before notifyDataSetChanged lets the adapter see the new size; entries
                // after position shift down by one.
                activity.comments.remove(position);
                activity.adapter.notifyDataSetChanged();
            }
            activity.showToast(object.getString("msg"));
        } catch (JSONException e) {
            activity.showToast(activity.getString(R.string.net_error));
        }
    }

    @Override
    public void onFailure(Throwable error, String content) {
        activity.showToast(activity.getString(R.string.net_error));
    }
}
