/*
 * Receives WeChat SDK callbacks. onCreate passes the launch intent to the SDK, and the SDK calls
 * onResp with the result. A successful login response carries a code. That code is exchanged over
 * HTTP for the open id and tokens. They are saved in preferences and in the static fields of
 * Constants, and WelcomeActivity is then brought back to finish the login. Any other response, a
 * parse error or a network failure ends at finish() with no login.
 */
package com.dordevio.bbm.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.BaseActivity1;
import com.dordevio.bbm.activity.WelcomeActivity;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.config.Constants;
import com.dordevio.bbm.utils.PreferencesManger;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信回调页：微信授权成功后用 code 换取 access_token、refresh_token 和 openid，再回到欢迎页做微信登录
 */
public class WXEntryActivity extends BaseActivity1 implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The third argument asks the SDK to check the signature of the calling app.
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // When the SDK does not take the intent, no onResp will come to close this screen, so it
        // closes itself here.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a login (SendAuth) response with ERR_OK continues; a cancelled or denied login and
        // responses to other requests, such as shares, just close the screen.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            getAccessToken(((SendAuth.Resp) resp).code);
        } else {
            finish();
        }
    }

    /**
     * 用授权 code 换取 access_token，保存后回到欢迎页（WelcomeActivity.onNewIntent）登录
     */
    private void getAccessToken(String code) {
        RequestParams params = new RequestParams();
        params.put("appid", "YOUR_WECHAT_APP_ID");
        params.put("secret", "YOUR_WECHAT_APP_SECRET");
        params.put("code", code);
        params.put("grant_type", "authorization_code");
        // The four parameters are sent as the query string of a GET request; the reply arrives in
        // onSuccess or onFailure.
        new AsyncHttpClient().get(this, "https://api.weixin.qq.com/sns/oauth2/access_token", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // getString throws JSONException when a key is missing, e.g. for an error
                    // reply without openid. Open id and access token are read before anything is
                    // saved, but a missing refresh_token is found only after those two are saved.
                    String openid = jsonObject.getString("openid");
                    String accessToken = jsonObject.getString("access_token");
                    PreferencesManger.setOpenid(WXEntryActivity.this, openid);
                    PreferencesManger.setAccessToken(WXEntryActivity.this, accessToken);
                    PreferencesManger.setRefreshToken(WXEntryActivity.this, jsonObject.getString("refresh_token"));
                    // Held in static fields too, so other screens can read the session without
                    // going to preferences.
                    Constants.openId = openid;
                    Constants.accessToken = accessToken;
                    Intent intent = new Intent(WXEntryActivity.this, WelcomeActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP removes the screens above an existing
                    // WelcomeActivity and hands it this intent, instead of creating a second
                    // instance.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } catch (JSONException e) {
                    alert(e.getMessage());
                }
                // Runs after both a saved login and a parse error, so this screen never stays open
                // once a reply has arrived.
                finish();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                alert(getString(R.string.net_error));
                finish();
            }
        });
    }
}
