/*
 * Runs after the avatar URL has been sent to the user's profile. The URL is cached locally only
 * when the reply code is 1. The loading indicator is always dismissed and navigateNext is always
 * called, so a failed or unparsable save still moves on.
 */
package com.dordevio.bbm.activity;

import com.dordevio.bbm.http.RequestCallBack;
import com.dordevio.bbm.utils.PreferencesManger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转存的头像保存到资料后记下它，然后进入下一页（保存不成也进入）
 */
class SaveIconCallback extends RequestCallBack {
    private final WriteSecurityCodeActivity activity;
    private final String url;

    SaveIconCallback(WriteSecurityCodeActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onLoadingComplete(String result) {
        try {
            if (new JSONObject(result).getInt("code") == 1) {
                PreferencesManger.setIcon(activity, url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        activity.dismissLoading();
        activity.navigateNext();
    }
}
