/*
 * Runs on the given looper after the photo upload step and decides whether to publish. A null
 * msg.obj skips parsing and publishes at once, leaving uploadedImage as it was. Otherwise a reply
 * with status 1 and data.url stores the URL and then publishes. Any other reply, or bad JSON,
 * hides the loading indicator, shows a failure toast and publishes nothing.
 */
package com.dordevio.bbm.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享心得：照片上传完（{status:1, data:{url}}）记下照片地址并提交心得；上传失败时提示
 */
class ShareFeelHandler extends Handler {

    private final ShareFeelActivity activity;

    ShareFeelHandler(ShareFeelActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.obj != null) {
            String url = null;
            try {
                JSONObject obj = new JSONObject((String) msg.obj);
                if (obj.getInt("status") == 1) {
                    url = obj.getJSONObject("data").getString("url");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (url == null) {
                activity.hideLoading();
                activity.showToast("照片上传失败");
                return;
            }
            activity.uploadedImage = url;
        }
        ShareFeelActivity.publish(activity);
    }
}
