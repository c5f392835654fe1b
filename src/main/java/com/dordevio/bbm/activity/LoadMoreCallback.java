/*
 * Handles a further page of comments. On code 1 GroupBuyMessageActivity.appendComments adds them;
 * otherwise the server msg, or a network error, is toasted.
 */
package com.dordevio.bbm.activity;

import com.dordevio.bbm.R;
import com.dordevio.bbm.http.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更多评论的返回：{code, msg, data:[评论]}，满 19 条时还可再加载
 */
class LoadMoreCallback extends RequestCallBack {

    private final GroupBuyMessageActivity activity;

    LoadMoreCallback(GroupBuyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadingComplete(String result) {
        // The size taken before parsing lets the last step count how many comments this page
        // added.
        int before = activity.comments.size();
        try {
            JSONObject object = new JSONObject(result);
            if (object.getInt("code") == 1) {
                GroupBuyMessageActivity.appendComments(activity, object);
            } else {
                activity.showToast(object.getString("msg"));
            }
        } catch (JSONException e) {
            activity.showToast(activity.getString(R.string.net_error));
        }
        // More can load only when exactly 19 comments were added, e.g. 20 before and 39 after
        // gives true. An error leaves the count unchanged and gives false.
        GroupBuyMessageActivity.completeRefresh(activity, activity.comments.size() - before == 19);
    }
}
