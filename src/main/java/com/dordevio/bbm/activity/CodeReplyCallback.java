/*
 * Base for requests answered with a code/msg envelope: a subclass only implements onSuccess, which
 * runs for code 1 after the loading dialog is already closed.
 */
package com.dordevio.bbm.activity;

import com.dordevio.bbm.http.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复 {code, msg, data}：先关进度框，code 为 1 时交给 onSuccess，否则提示 msg
 */
abstract class CodeReplyCallback extends RequestCallBack {
    private final BaseActivity1 activity;

    CodeReplyCallback(BaseActivity1 activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadingComplete(String result) {
        // Closed first so the dialog goes away for every reply, including error codes and
        // unparsable text.
        activity.dismissLoading();
        try {
            JSONObject response = new JSONObject(result);
            if (response.getInt("code") == 1) {
                onSuccess(response);
            } else {
                activity.showToast(response.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    abstract void onSuccess(JSONObject response) throws JSONException;
}
