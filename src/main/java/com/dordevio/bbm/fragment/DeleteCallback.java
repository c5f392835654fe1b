/*
 * Handles the server reply to deleting one of the user's own feel posts. If the state field
 * matches Constant.RESULT_STATE_OK (ignoring case), it removes the row at the stored position.
 * Otherwise it shows the server's info text.
 */
package com.dordevio.bbm.fragment;

import com.dordevio.bbm.activity.Constant;
import com.dordevio.bbm.http.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除自己的心得：成功后从列表去掉
 */
class DeleteCallback extends RequestCallBack {

    private final ShowFeelFragment fragment;
    private final long position;

    DeleteCallback(ShowFeelFragment fragment, long position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onLoadingComplete(String result) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.getString(Constant.RESULT_STATE).equalsIgnoreCase(Constant.RESULT_STATE_OK)) {
                // The cast to int makes this call remove(int index) rather than remove(Object).
                // The position is the row index captured when the delete was requested.
                fragment.feelModels.remove((int) position);
                fragment.feelAdapter.notifyDataSetChanged();
            } else {
                fragment.showToast(json.getString("info"));
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing field shows the generic request-error toast.
            fragment.onRequestError();
        }
    }
}
