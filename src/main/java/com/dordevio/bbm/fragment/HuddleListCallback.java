/*
 * Handles the reply for the group-buy list. On code 1 it passes the JSON to parseHuddles and
 * records the refresh time. Otherwise it shows the server's msg.
 */
package com.dordevio.bbm.fragment;

import com.dordevio.bbm.activity.Prompts;
import com.dordevio.bbm.http.RequestCallBack;
import com.dordevio.bbm.utils.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拼列表的返回：{code, msg, data:[拼]}
 */
class HuddleListCallback extends RequestCallBack {

    private final GroupBuyFragment fragment;

    HuddleListCallback(GroupBuyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadingComplete(String result) {
        try {
            JSONObject object = new JSONObject(result);
            if (object.getInt("code") == 1) {
                fragment.parseHuddles(object);
                // The time is recorded only after parseHuddles returns without throwing.
                fragment.refreshTime = DateUtil.getCurrentDateTime();
            } else {
                Prompts.alert(fragment.getActivity(), null, object.getString("msg"));
            }
        } catch (JSONException e) {
            fragment.onLoadFailed();
        }
        // Called after success, server error and parse error alike, so the fragment's loading
        // state always ends.
        fragment.onLoadFinished();
    }
}
