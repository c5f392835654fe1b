/*
 * Shows the server's msg for a complaint reply whatever its code is; if the reply is not JSON or
 * has no msg, the JSONException leads to the generic network error text instead.
 */
package com.dordevio.bbm.activity;

import com.dordevio.bbm.R;
import com.dordevio.bbm.http.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 举报的返回：提示服务器的 msg
 */
class ComplainCallback extends RequestCallBack {

    private final GroupBuyMessageActivity activity;

    ComplainCallback(GroupBuyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadingComplete(String result) {
        try {
            activity.showToast(new JSONObject(result).getString("msg"));
        } catch (JSONException e) {
            activity.showToast(activity.getString(R.string.net_error));
        }
    }
}
