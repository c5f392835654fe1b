/*
 * Opens the profile of the group buy's starter: on click it reads activity.groupBuy.getUserId() at
 * that moment and hands it to startPersonDetailActivityById.
 */
package com.dordevio.bbm.activity;

import android.view.View;

/**
 * 点发起人的头像（NameClickListener：昵称）：打开他的资料页
 */
class AvatarClickListener implements View.OnClickListener {

    private final GroupBuyMessageActivity activity;

    AvatarClickListener(GroupBuyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startPersonDetailActivityById(activity, activity.groupBuy.getUserId());
    }
}
