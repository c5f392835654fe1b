/*
 * Handles a friend guide reply by handing its "data" object to
 * SelectFriendActivity.handleGuideResult; a reply without "data" throws JSONException out of
 * onSuccess.
 */
package com.dordevio.bbm.activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * friend/guide 的回复：成功时填好友格子
 */
class GuideResponseCallback extends CodeReplyCallback {
    private final SelectFriendActivity activity;

    GuideResponseCallback(SelectFriendActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    void onSuccess(JSONObject response) throws JSONException {
        SelectFriendActivity.handleGuideResult(activity, response.getJSONObject("data"));
    }
}
