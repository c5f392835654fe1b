package com.dordevio.bbm.activity;

import android.content.Intent;

import com.dordevio.bbm.http.RequestCallBack;
import com.dordevio.bbm.utils.PreferencesManger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善资料保存后记下昵称和头像，进入开启通讯录好友页面
 */
class SaveInfoCallback extends RequestCallBack {
    private final CompleteMyMessageActivity activity;

    SaveInfoCallback(CompleteMyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadingComplete(String result) {
        activity.dismissLoading();
        try {
            JSONObject response = new JSONObject(result);
            if (response.getInt("code") == 1) {
                PreferencesManger.setNickname(activity, activity.nicknameEdit.getText().toString().trim());
                PreferencesManger.setIcon(activity, activity.iconUrl);
                activity.startActivity(new Intent(activity, OpenMyFriendActivity.class));
                activity.finish();
            } else {
                activity.showToast(response.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
