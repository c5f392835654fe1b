/*
 * Success handler for saving completed profile data; the base CodeReplyCallback calls onSuccess.
 * It caches the trimmed nickname from the activity's field along with the activity's iconUrl. It
 * then opens the contacts-friend screen and finishes the activity, so back does not return to it.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;

import com.dordevio.bbm.utils.PreferencesManger;

import org.json.JSONObject;

/**
 * 完善资料保存后记下昵称和头像，进入开启通讯录好友页面
 */
class SaveInfoCallback extends CodeReplyCallback {
    private final CompleteMyMessageActivity activity;

    SaveInfoCallback(CompleteMyMessageActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    void onSuccess(JSONObject response) {
        PreferencesManger.setNickname(activity, activity.nicknameEdit.getText().toString().trim());
        PreferencesManger.setIcon(activity, activity.iconUrl);
        activity.startActivity(new Intent(activity, OpenMyFriendActivity.class));
        activity.finish();
    }
}
