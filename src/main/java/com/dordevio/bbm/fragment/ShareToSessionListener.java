/*
 * Shares a group-buy entry to WeChat as a web page link built from its fid, with its text as both
 * the title and the description. The dialog is closed on the main thread. A background thread then
 * fetches the cover image for a 50 by 50 thumbnail, because Android forbids opening a network
 * stream on the main thread. ShareToTimelineListener reuses this class with the timeline scene.
 */
package com.dordevio.bbm.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.dordevio.bbm.R;
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.utils.WxUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.IOException;
import java.net.URL;

/**
 * 把拼分享给微信好友（ShareToTimelineListener：分享到朋友圈）
 */
class ShareToSessionListener implements View.OnClickListener {

    private final GroupBuyFragment fragment;
    private final HelpBuy buy;
    private final int scene;

    ShareToSessionListener(GroupBuyFragment fragment, HelpBuy buy) {
        this(fragment, buy, SendMessageToWX.Req.WXSceneSession);
    }

    ShareToSessionListener(GroupBuyFragment fragment, HelpBuy buy, int scene) {
        this.fragment = fragment;
        this.buy = buy;
        this.scene = scene;
    }

    @Override
    public void onClick(View v) {
        fragment.dialog.dismiss();
        fragment.dialog = null;
        // Decoded before the thread starts and used as the thumbnail when there is no cover image.
        final Bitmap logo = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.bbm_log);
        new Thread(new Runnable() {
            @Override
            public void run() {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = "http://share.service.example/wap/huddle/?id=" + buy.getFid();
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = buy.getText();
                msg.description = buy.getText();
                String url = GroupBuyFragment.getCoverImage(buy);
                try {
                    // An empty cover URL uses the logo directly. If decodeStream returns null for
                    // unreadable data, the next line also falls back to the logo.
                    Bitmap thumb = url.isEmpty() ? logo : BitmapFactory.decodeStream(new URL(url).openStream());
                    msg.thumbData = WxUtil.bmpToByteArray(Bitmap.createScaledBitmap(thumb == null ? logo : thumb, 50, 50, true), true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = GroupBuyFragment.buildTransaction("webpage");
                req.message = msg;
                req.scene = scene;
                // sendReq is called from the worker thread, not the main thread.
                fragment.wxApi.sendReq(req);
            }
        }).start();
    }
}
