/*
 * Shares a group-buy entry the same way as ShareToSessionListener, but to the WeChat timeline
 * instead of a chat.
 */
package com.dordevio.bbm.fragment;

import com.dordevio.bbm.model.HelpBuy;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * 把拼分享到微信朋友圈
 */
class ShareToTimelineListener extends ShareToSessionListener {

    ShareToTimelineListener(GroupBuyFragment fragment, HelpBuy buy) {
        super(fragment, buy, SendMessageToWX.Req.WXSceneTimeline);
    }
}
