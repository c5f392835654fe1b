/*
 * Handles the reply to deleting a group-buy entry. On code 1 it removes the row whose index the
 * fragment stored in pendingIndex, and in every parsed case it shows the server's msg.
 */
package com.dordevio.bbm.fragment;

import com.dordevio.bbm.activity.Prompts;
import com.dordevio.bbm.http.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除拼的返回：成功时去掉 pendingIndex 那一行
 */
class DeleteHuddleCallback extends RequestCallBack {

    private final GroupBuyFragment fragment;

    DeleteHuddleCallback(GroupBuyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadingComplete(String result) {
        try {
            JSONObject object = new JSONObject(result);
            if (object.getInt("code") == 1) {
                fragment.removeItem(fragment.pendingIndex);
            }
            Prompts.alert(fragment.getActivity(), null, object.getString("msg"));
        } catch (JSONException e) {
            fragment.onLoadFailed();
        }
        // Reset after success, server error and parse error alike, so pendingIndex holds an index
        // only while a delete is outstanding.
        fragment.pendingIndex = -1;
    }
}
