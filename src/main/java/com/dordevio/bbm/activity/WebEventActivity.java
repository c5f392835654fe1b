/*
 * Shows a web page in a WebView, loaded with the stored nickname, icon and user id as query
 * parameters, and turns certain page navigations into WeChat share requests. onCreate reads the
 * preferences, creates and registers the WeChat API, wires the back button and installs a
 * WebViewClient. That client intercepts URLs containing one of three markers and hands them to
 * shareToWeChat. shareToWeChat picks a title, link, thumbnail and target scene from the URL's
 * query pieces and sends one request through the api field, so onCreate must run before any share.
 */
package com.dordevio.bbm.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.utils.WxUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 活动网页，可将页面分享到微信
 */
public class WebEventActivity extends BaseActivity {
    /**
     * Kept as a field because the client's URL override reloads the starting page through it.
     */
    WebView webView = null;

    private IWXAPI api;
    private Handler mHandler = null;

    private ImageView ivBack = null;

    static final String TAG = "WebEventActivity";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_event_activity);
        // Missing preferences fall back to empty strings, so the page URL is still built, with
        // empty values.
        final String name =
                PreferencesUtils.getStringPreference(WebEventActivity.this, "nickname", "");
        final String photo =
                PreferencesUtils.getStringPreference(WebEventActivity.this, "icon", "");
        final String user_id =
                PreferencesUtils.getStringPreference(WebEventActivity.this, "user_id", "");


        // The api object created and registered here is the one shareToWeChat later uses to send
        // every request.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");

        mHandler = new Handler();

        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.web_view);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the app handled the URL, so it does not
                // navigate there; every other URL loads normally.
                boolean flag = false;
                Log.e("WebEventActivity==new", "webView new url " + url);

                if (url.contains("caidanweixin") || url.contains("inspector")
                        || url.contains("shareIs")) {
                    shareToWeChat(url);
                    // After a menu-share link (caidanweixin without inspector), the starting page
                    // is loaded again with the same parameters; inspector and shareIs links leave
                    // the current page as it is.
                    if (url.contains("caidanweixin") && !url.contains("inspector")) {
                        webView.loadUrl("http://api.sharehost.example/share/shareIs.php?username="
                                + Utils.uRLEncoderUtil(name) + "&icon=" + Utils.uRLEncoderUtil(photo) + "&user_id="
                                + user_id);
                    }
                    flag = true;
                }

                return flag;
            }

            @Override
            public void onLoadResource(WebView view, String url) {

                Log.e("==", "webView url  onLoadResource   " + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                Log.e("==", "webView url onPageStarted   " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("==", "webView url onPageFinished   " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                Log.e("==", "webView url  onReceivedError   " + failingUrl);
            }

        });
        webView.loadUrl("http://api.sharehost.example/share/shareIs.php?username="
                + Utils.uRLEncoderUtil(name) + "&icon=" + Utils.uRLEncoderUtil(photo) + "&user_id=" + user_id);

        Log.e(TAG, "++++http://api.sharehost.example/share/shareIs.php?username="
                + Utils.uRLEncoderUtil(name) + "&icon=" + Utils.uRLEncoderUtil(photo) + "&user_id="
                + user_id);

    }

    /**
     * Example: a URL ending "inspector?x=1&desc=Hi%20there&link=abc" splits on "&" into three
     * pieces. The desc piece gives a title passed through Utils.uRLDecoderUtil, and the link piece
     * gives myurl "abc". sort becomes 1, so the message goes to a chat session with the bomb_share
     * string as its title and the decoded desc text as its description.
     */
    private void shareToWeChat(String url) {
        int sort = 0;
        String title = "";
        String myurl = "";

        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.boom_we_chat);

        Log.e(TAG, "+++++++++++++++++++++++");

        // Branch order matters: a URL with both inspector and caidanweixin takes this branch.
        // Pieces are matched with contains, so any piece holding "desc" or "link" counts, and a
        // later match overwrites an earlier one. split("=", 2) keeps further "=" signs inside the
        // value, but a matching piece with no "=" throws ArrayIndexOutOfBoundsException.
        if (url.contains("inspector")) {
            String[] strings = url.split("&");
            for (int i = 0; i < strings.length; i++) {
                Log.e(TAG, strings[i]);
                if (strings[i].contains("desc")) {
                    title = Utils.uRLDecoderUtil(strings[i].split("=", 2)[1]);
                    Log.e(TAG, title);
                }
                if (strings[i].contains("link")) {
                    myurl = strings[i].split("=", 2)[1];
                    Log.e(TAG, myurl);
                }
            }
            sort = 1;
        } else if (url.contains("caidanweixin")) {
            String[] strings = url.split("&");
            for (int i = 0; i < strings.length; i++) {
                Log.e(TAG, strings[i]);
                if (strings[i].contains("title")) {
                    title = Utils.uRLDecoderUtil(strings[i].split("=", 2)[1]);
                    Log.e(TAG, title);
                }
            }

            // The whole intercepted URL is shared, and the title stays empty if no piece contains
            // "title".
            myurl = url;
            Log.e(TAG, myurl);
        } else if (url.contains("shareIs")) {
            String[] strings = url.split("&");
            for (int i = 0; i < strings.length; i++) {
                Log.e(TAG, strings[i]);
                if (strings[i].contains("title")) {
                    title = Utils.uRLDecoderUtil(strings[i].split("=", 2)[1]);
                    Log.e(TAG, title);
                }
            }

            myurl = url;
            // Result pages replace the default thumbnail decoded at the start of the method.
            thumb = BitmapFactory.decodeResource(getResources(), R.drawable.boom_result);
        }

        Log.e(TAG, "+++++++++++++++++++++++");

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = myurl;
        WXMediaMessage msg = new WXMediaMessage(webpage);

        Log.e(TAG, title);

        msg.title = title;

        // sort is 1 only for inspector links; those get a fixed title and go to a chat session
        // (see the scene choice below), while all others go to the timeline.
        if (1 == sort) {
            msg.description = title;
            msg.title = getString(R.string.bomb_share);
        } else {
            msg.title = title;
        }

        // The thumbnail is scaled to 150x150 before WxUtil turns it into bytes for thumbData.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 150, 150, true);
        msg.thumbData = WxUtil.bmpToByteArray(thumbBmp, true); // 设置缩略图

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        req.transaction = buildTransaction("webpage");

        req.message = msg;

        if (1 == sort) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        api.sendReq(req);
    }

    // 生成微信请求的唯一 transaction 标识
    private String buildTransaction(final String type) {
        // Yields "webpage" followed by the current millisecond count, or only the count when type
        // is null; two calls in the same millisecond return the same value.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();

    }

    public static final int REFRESH = 0x1;
}
