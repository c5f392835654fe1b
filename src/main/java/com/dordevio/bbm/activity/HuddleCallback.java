/*
 * Parses the group-buy detail reply. When code is 1 it hands "data" to
 * GroupBuyMessageActivity.parseHuddle; otherwise it toasts the server's msg.
 */
package com.dordevio.bbm.activity;

import com.dordevio.bbm.R;
import com.dordevio.bbm.http.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拼详情的返回：{code, msg, data:拼}
 */
class HuddleCallback extends RequestCallBack {

    private final GroupBuyMessageActivity activity;

    HuddleCallback(GroupBuyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadingComplete(String result) {
        // Runs before parsing, so the refresh ends even for error or unparsable replies. It passes
        // false here, while LoadMoreCallback passes whether more comments may follow.
        GroupBuyMessageActivity.completeRefresh(activity, false);
        try {
            JSONObject object = new JSONObject(result);
            if (object.getInt("code") == 1) {
                GroupBuyMessageActivity.parseHuddle(activity, object.getJSONObject("data"));
            } else {
                activity.showToast(object.getString("msg"));
            }
        } catch (JSONException e) {
            activity.showToast(activity.getString(R.string.net_error));
        }
    }
}
