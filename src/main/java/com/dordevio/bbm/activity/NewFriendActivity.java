/*
 * Screen that offers ways to add friends. The back arrow closes it, a button and one row open
 * other activities, and another row shares an invitation web page to a WeChat chat. The WeChat API
 * object is created and registered in onCreate before initView wires any click, so the invite
 * handler always has it. Each invitation carries a title, the user's nickname followed by the
 * invite text, a 150-pixel square thumbnail and a transaction id from buildTransaction.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordevio.bbm.R;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.WxUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class NewFriendActivity extends BaseActivity {

    private RelativeLayout layAddWeChat = null;

    private RelativeLayout layAddLocation = null;

    private ImageView ivBack = null;

    private Button btAddFriend = null;

    private Context context;
    /**
     * Side length in pixels of the square thumbnail attached to the invitation.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Created and registered in onCreate; used only by the invite click handler.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.new_friend_activity);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");

        initView();
    }

    /**
     * 初始化试图控件
     */
    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btAddFriend = (Button) findViewById(R.id.bt_add_friend);
        btAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddFriendActivity.class);
                startActivity(intent);
            }
        });

        layAddWeChat = (RelativeLayout) findViewById(R.id.lay_add_we_chat);
        layAddWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 通过微信会话发送邀请网页

                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = "www.nearbyapp.example/app.html";
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = getString(R.string.help_me1);
                // A missing nickname gives an empty prefix, so the description is just the invite
                // text.
                String name = PreferencesUtils.getStringPreference(context, "nickname", "");
                msg.description = name + getResources().getString(R.string.invite_we_chat);
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.invite_we_chat2);
                // The drawable is scaled to 150x150 with filtering before being turned into bytes
                // for thumbData.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
                msg.thumbData = WxUtil.bmpToByteArray(thumbBmp, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                // WXSceneSession sends the page to a single chat rather than to the timeline or
                // favourites.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);

            }
        });

        layAddLocation = (RelativeLayout) findViewById(R.id.lay_add_location);
        layAddLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ContactsNativeActivity.class);
                startActivity(intent);
            }
        });

    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type, so each request gets a distinct id
        // such as "webpage" followed by the millisecond count. A null type yields the millisecond
        // count alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
