package com.dordevio.bbm.activity;

import com.dordevio.bbm.http.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * friend/guide 的回复：成功时填好友格子
 */
class GuideResponseCallback extends RequestCallBack {
    private final SelectFriendActivity activity;

    GuideResponseCallback(SelectFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadingComplete(String result) {
        activity.dismissLoading();
        try {
            JSONObject response = new JSONObject(result);
            if (response.getInt("code") == 1) {
                SelectFriendActivity.handleGuideResult(activity, response.getJSONObject("data"));
            } else {
                activity.showToast(response.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
