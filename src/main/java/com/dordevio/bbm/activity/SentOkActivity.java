/*
 * Shows a counter climbing on a round progress bar after a send and offers to share the sent item
 * to WeChat. Each of two image buttons starts a thread that builds a web-page message linking to
 * fid, adds a 50x50 thumbnail from photo or the bundled logo, and sends it to a chat (ivFriend) or
 * the timeline (ivFriends). When its check box is ticked, the OK button reuses the timeline button
 * through performClick and then opens the main list. The WeChat API is registered in onCreate
 * before any share can send.
 */
package com.dordevio.bbm.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.utils.WxUtil;
import com.dordevio.bbm.widget.RoundProgressBar;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.net.URL;

public class SentOkActivity extends BaseActivity {
    private ImageView ivBack = null;//返回键
    private CheckBox cbFriends = null;//勾选分享给朋友圈
    private ImageView ivFriend = null;//分享按钮
    private ImageView ivFriends = null;//分享按钮
    private RoundProgressBar mRoundProgressBar = null;//圆形进度条
    private TextView tvOk = null;//确认分享键

    private TextView tvNumber = null;//动态数字
    private int progress = 0;//进度
    private int number = 0;//动态数字值

    private String text = "";//要分享文字
    private String photo = "";//要分享图片
    private String fid = "";//要分享内容的id

    /**
     * Created and registered with the app id in onCreate; both share threads send through it.
     */
    private IWXAPI api;
    static final String TAG="SentOkActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sent_ok_activity);//设置布局

        api= WXAPIFactory.createWXAPI(this,"YOUR_WX_APP_ID",false);
        api.registerApp("YOUR_WX_APP_ID");

        // text, photo and fid come from the launching intent; photo is a URL, or empty to use the
        // bundled logo.
        text=getIntent().getStringExtra("text");
        photo=getIntent().getStringExtra("photo");
        fid=getIntent().getStringExtra("fid");

        mRoundProgressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);//进度条
        tvNumber = (TextView) findViewById(R.id.tv_number);//动态数字

        //返回键
        ivBack = (ImageView) findViewById(R.id.iv_back);
        //设置返回键监听器
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cbFriends = (CheckBox) findViewById(R.id.cb_share_wx_friends);//分享到朋友圈按钮
        tvOk = (TextView) findViewById(R.id.ok_tv);//确定键

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cbFriends.isChecked()){
                    // ivFriends is looked up further down in onCreate, but this runs only on a
                    // click, by which time it is set; the share thread keeps running after finish.
                    ivFriends.performClick();//分享到朋友圈
                    MainActivity.actionToMainListActivity(SentOkActivity.this, 1);
                    finish();
                }else{
                    finish();
                }
            }
        });

        ivFriends = (ImageView) findViewById(R.id.iv_share_wx_friends);
        ivFriend = (ImageView) findViewById(R.id.iv_share_wx_friend);

        //微信分享点击监听
        ivFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { new Thread(new Runnable() {
                @Override
                public void run() {
                    WXWebpageObject webpage = new WXWebpageObject();
                    // The link embeds fid; this chat message has a fixed title and text as its
                    // description, while the timeline message below uses text as its title.
                    webpage.webpageUrl="http://api.share.example/wap/detail/?id="+fid;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = getString(R.string.help_me);
                    msg.description = text;
                    String url=photo;
                    Bitmap bmp;
                    try {
                        if(url.equals("")) {
                            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bbm_log);
                        }else {
                            bmp = BitmapFactory.decodeStream(new URL(url).openStream());
                        }
                        // The thumbnail is scaled to 50x50. On IOException or a photo that is no image
                        // thumbData stays unset and the message is still sent.
                        if (bmp != null) msg.thumbData = WxUtil.bmpToByteArray(Bitmap.createScaledBitmap(bmp, 50, 50, true), true);
                    }catch (IOException e){
                        e.printStackTrace();
                    }

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction =buildTransaction("webpage");
                    req.message = msg;
                    // WXSceneSession sends to a chat; the timeline handler below differs only in
                    // WXSceneTimeline and its title.
                    req.scene=SendMessageToWX.Req.WXSceneSession;
                    api.sendReq(req);
                }
            }).start();
            }
        });

        ivFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                     @Override
                     public void run() {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl="http://api.share.example/wap/detail/?id="+fid;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = text;


                     String url=photo;
                     Bitmap bmp;
                     try {
                        if(url.equals("")) {
                            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bbm_log);
                        }else {
                            bmp = BitmapFactory.decodeStream(new URL(url).openStream());
                        }
                        if (bmp != null) msg.thumbData = WxUtil.bmpToByteArray(Bitmap.createScaledBitmap(bmp, 50, 50, true), true);
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction =buildTransaction("webpage");
                    req.message = msg;
                    req.scene=SendMessageToWX.Req.WXSceneTimeline;
                    api.sendReq(req);
                }
            }).start();
            }
        });
    }

    private String buildTransaction(final String type) {
        // Appends the current milliseconds to the type, e.g. "webpage" followed by those digits,
        // to tell requests apart; a null type gives the digits alone.
        return (type==null)?String.valueOf(System.currentTimeMillis()):type+System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first resume only: progress is a field, so a return within the eight seconds
        // starts no second counting thread.
        if (progress == 0) setNumber();//设置动态数字
    }

    /**
     * 设置动态数字的值
     */
    private void setNumber(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs 101 steps, with progress going from 1 to 101 at about 80 ms each, roughly
                // eight seconds; number grows by 0 to 9 per step because the cast truncates
                // Math.random()*10.
                while (progress <= 100) {
                    progress += 1;
                    number += (int) (Math.random() * 10);
                    mRoundProgressBar.setProgress(progress);//设置进度条的值
                    // The text view is updated through post on the UI thread; the posted runnable
                    // reads number when it runs, so it may show a later value.
                    tvNumber.post(new Runnable() {
                        @Override
                        public void run() {
                            //设置动态数字的值
                            tvNumber.setText("" + number);
                        }
                    });
                    //降低数字的刷新速度
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
