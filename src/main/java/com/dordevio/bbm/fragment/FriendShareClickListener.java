/*
 * Shares a feel post to WeChat as a web page link. The post id goes into the page URL, the post
 * content becomes the title, and a fixed string resource becomes the description. The two-argument
 * constructor targets a chat session, while TimelineShareClickListener passes the timeline scene
 * through the three-argument constructor. After sending, the handler dismisses and clears the
 * fragment's action dialog.
 */
package com.dordevio.bbm.fragment;

import android.view.View;

import com.dordevio.bbm.R;
import com.dordevio.bbm.model.FeelModel;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

/**
 * 心得操作框：分享给微信好友（TimelineShareClickListener 分享到朋友圈）
 */
class FriendShareClickListener implements View.OnClickListener {

    private final ShowFeelFragment fragment;
    private final FeelModel model;
    private final int scene;

    FriendShareClickListener(ShowFeelFragment fragment, FeelModel model) {
        this(fragment, model, SendMessageToWX.Req.WXSceneSession);
    }

    FriendShareClickListener(ShowFeelFragment fragment, FeelModel model, int scene) {
        this.fragment = fragment;
        this.model = model;
        this.scene = scene;
    }

    @Override
    public void onClick(View v) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://share.service.example/wap/xinde/?id=" + model.getId();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = model.getContent();
        msg.description = fragment.getString(R.string.NoSignContent);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction string tags this request, and appendTimestamp makes it differ between
        // sends.
        req.transaction = ShowFeelFragment.appendTimestamp("webpage");
        req.message = msg;
        req.scene = scene;
        fragment.wxApi.sendReq(req);
        // The dialog is dismissed while the fragment still holds it, and clearDialog then drops
        // the reference.
        fragment.dialog.dismiss();
        ShowFeelFragment.clearDialog(fragment);
    }
}
