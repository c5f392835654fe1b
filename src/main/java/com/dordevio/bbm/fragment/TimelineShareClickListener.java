/*
 * Shares a feel post the same way as FriendShareClickListener, but to the WeChat timeline instead
 * of a chat.
 */
package com.dordevio.bbm.fragment;

import com.dordevio.bbm.model.FeelModel;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * 心得操作框：分享到朋友圈
 */
class TimelineShareClickListener extends FriendShareClickListener {

    TimelineShareClickListener(ShowFeelFragment fragment, FeelModel model) {
        super(fragment, model, SendMessageToWX.Req.WXSceneTimeline);
    }
}
