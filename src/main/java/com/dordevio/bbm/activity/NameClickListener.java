/*
 * Gives taps on the nickname exactly the same handling as AvatarClickListener, overriding nothing.
 */
package com.dordevio.bbm.activity;

/**
 * 点发起人的昵称：打开他的资料页
 */
class NameClickListener extends AvatarClickListener {

    NameClickListener(GroupBuyMessageActivity activity) {
        super(activity);
    }
}
