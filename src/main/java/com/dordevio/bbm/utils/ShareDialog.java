/*
 * A dialog with two buttons that share a web page through the WeChat SDK, one to the timeline and
 * one to a chat session. The constructor registers the API and builds both buttons. The click
 * handler reads webpageUrl and content only at click time, so setWebpage must run before a tap or
 * the page URL is null.
 */
package com.dordevio.bbm.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信分享对话框：分享到朋友圈、发给微信好友，分享的文字为 content，网页为 webpageUrl（setWebpage 设置）
 */
public class ShareDialog extends Dialog {

    private IWXAPI api;

    private String content;

    private String webpageUrl;

    public ShareDialog(Context context, String toCircle, String content, String toTalk) {
        super(context);
        this.content = content;
        api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Button labels come from toCircle and toTalk; the scene constant decides where the
        // message goes.
        layout.addView(shareButton(context, toCircle, SendMessageToWX.Req.WXSceneTimeline));
        layout.addView(shareButton(context, toTalk, SendMessageToWX.Req.WXSceneSession));
        setContentView(layout);
    }

    private Button shareButton(Context context, String text, final int scene) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = webpageUrl;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                // The same text is used as both title and description.
                msg.title = content;
                msg.description = content;
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds labels this request.
                req.transaction = "webpage" + System.currentTimeMillis();
                req.message = msg;
                req.scene = scene;
                api.sendReq(req);
                // The dialog closes as soon as the request is handed to the SDK, whatever the
                // outcome.
                dismiss();
            }
        });
        return button;
    }

    public void setWebpage(String webpageUrl, String content) {
        this.webpageUrl = webpageUrl;
        this.content = content;
    }
}
