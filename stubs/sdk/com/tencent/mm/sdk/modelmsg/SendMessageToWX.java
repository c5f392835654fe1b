// Stand-in for the WeChat Open SDK class com.tencent.mm.sdk.modelmsg.SendMessageToWX (share to a chat or to Moments).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

    private SendMessageToWX() {
    }

    /**
     * Unlike the SDK, no WXSceneFavorite constant is defined.
     */
    public static class Req extends BaseReq {
        /** share to a chat */
        public static final int WXSceneSession = 0;
        /** share to Moments */
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
