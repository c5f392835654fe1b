/*
 * Handles the server reply to publishing a shared experience. It hides the loading indicator and
 * always toasts the reply's info text. Only when the state field matches the OK constant, ignoring
 * case, does it post a RefreshEvent on the default EventBus and close the screen.
 */
package com.dordevio.bbm.activity;

import com.dordevio.bbm.event.RefreshEvent;
import com.dordevio.bbm.http.RequestCallBack;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享心得：提交的回应。成功后通知心得列表刷新并关闭本界面
 */
class PublishResponseCallback extends RequestCallBack {

    private final ShareFeelActivity activity;

    PublishResponseCallback(ShareFeelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadingComplete(String result) {
        activity.hideLoading();
        try {
            JSONObject json = new JSONObject(result);
            activity.showToast(json.getString("info"));
            if (json.getString(Constant.RESULT_STATE).equalsIgnoreCase(Constant.RESULT_STATE_OK)) {
                EventBus.getDefault().post(new RefreshEvent());
                activity.finish();
            }
        } catch (JSONException e) {
            // Malformed JSON, or a missing info or state key, shows the parser's message instead,
            // and the screen stays open.
            activity.showToast(e.getMessage());
        }
    }
}
