/*
 * Handles taps on suggested people exactly as FriendGridClickListener handles friend taps.
 */
package com.dordevio.bbm.activity;

/**
 * 点推荐的人的头像：与好友格子相同
 */
class SuggestGridClickListener extends FriendGridClickListener {

    SuggestGridClickListener(SelectFriendActivity activity) {
        super(activity);
    }
}
