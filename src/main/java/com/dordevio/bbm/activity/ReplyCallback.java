/*
 * Handles the reply to posting a comment on a group-buy message. The send button is re-enabled
 * before parsing, so a failed or unparsable reply still leaves it usable. On code 1 the input and
 * its hint are reset, replyIndex is set to -1, and onRefresh reloads the page.
 */
package com.dordevio.bbm.activity;

import com.dordevio.bbm.R;
import com.dordevio.bbm.http.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论的返回：成功时清空输入框并重新加载拼（content 为发出的内容）
 */
class ReplyCallback extends RequestCallBack {

    private final GroupBuyMessageActivity activity;

    ReplyCallback(GroupBuyMessageActivity activity, String content) {
        this.activity = activity;
    }

    @Override
    public void onLoadingComplete(String result) {
        activity.sendButton.setEnabled(true);
        try {
            JSONObject object = new JSONObject(result);
            if (object.getInt("code") == 1) {
                activity.commentEdit.setText("");
                activity.commentEdit.setHint("评论楼主……");
                activity.replyIndex = -1;
                activity.onRefresh();
            }
            // The server's msg is shown for success and failure alike; only a reply that cannot be
            // parsed shows the generic network error.
            activity.showToast(object.getString("msg"));
        } catch (JSONException e) {
            activity.showToast(activity.getString(R.string.net_error));
        }
    }
}
