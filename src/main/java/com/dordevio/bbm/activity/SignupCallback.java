/*
 * Handles the server reply to a signup. On code 1 it adds the current user, with the chosen count,
 * to the group buy's participants. It then updates the signup total, rebinds the page and posts a
 * RefreshEvent so lists reload. Any other code re-enables the signup button so the user can retry.
 */
package com.dordevio.bbm.activity;

import com.dordevio.bbm.R;
import com.dordevio.bbm.event.RefreshEvent;
import com.dordevio.bbm.http.RequestCallBack;
import com.dordevio.bbm.model.GroupBuyPerson;
import com.dordevio.bbm.utils.AccountUtils;
import com.dordevio.bbm.utils.PreferencesManger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * 报名的返回：成功时自己（带数量）加入报名的人，更新报名数，通知列表刷新
 */
class SignupCallback extends RequestCallBack {

    private final GroupBuyMessageActivity activity;
    /**
     * Quantity the user picked before signing up; it is stored on the user's own participant
     * entry.
     */
    private final int count;

    SignupCallback(GroupBuyMessageActivity activity, int count) {
        this.activity = activity;
        this.count = count;
    }

    @Override
    public void onLoadingComplete(String result) {
        try {
            JSONObject object = new JSONObject(result);
            if (object.getInt("code") == 1) {
                GroupBuyPerson me = new GroupBuyPerson();
                me.setUid(AccountUtils.getUid(activity));
                me.setName(PreferencesManger.getNickname(activity));
                me.setPhotoUrl(PreferencesManger.getIcon(activity));
                me.setCount(count);
                ArrayList persons = activity.groupBuy.getPersons();
                // Removing an equal entry before appending keeps the user once, at the end,
                // instead of adding a second copy on a repeat signup.
                persons.remove(me);
                persons.add(me);
                // If data or baotuan_count is missing, a JSONException goes to the catch, which
                // shows the network-error toast instead.
                activity.groupBuy.setComment(object.getJSONObject("data").getString("baotuan_count"));
                activity.bindData();
                EventBus.getDefault().post(new RefreshEvent());
            } else {
                activity.signupButton.setEnabled(true);
            }
            // Shown for both outcomes. A missing msg throws into the catch, which re-enables the
            // button even after a successful signup.
            activity.showToast(object.getString("msg"));
        } catch (JSONException e) {
            activity.signupButton.setEnabled(true);
            activity.showToast(activity.getString(R.string.net_error));
        }
    }
}
