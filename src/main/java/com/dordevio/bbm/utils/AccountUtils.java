/*
 * Reads the signed-in user's uid and token through PreferencesManger and sends the phone sign-in
 * requests. getUid and getUserId return the same stored value. register and sendSecurityCode post
 * to the server and report through events on the default EventBus. register posts a RegisterEvent
 * on both success and failure, so a waiting screen always gets an answer unless the reply is not
 * JSON. sendSecurityCode reports only success.
 */
package com.dordevio.bbm.utils;

import android.content.Context;

import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.event.RegisterEvent;
import com.dordevio.bbm.event.SendCodeEvent;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * 当前登录用户的 uid 和 token（设置里的 user_id、tokens）；手机号加验证码登录
 */
public class AccountUtils {

    public static String getUid(Context context) {
        return PreferencesManger.getUserId(context);
    }

    public static String getUserId(Context context) {
        return PreferencesManger.getUserId(context);
    }

    public static String getToken(Context context) {
        return PreferencesManger.getTokens(context);
    }

    /**
     * 手机号加验证码登录，新号码同时注册；结果为 RegisterEvent（回复里 isreg 为 1 表示新用户）
     */
    public static void register(String phone, String code, String cid) throws JSONException {
        RequestParams params = new RequestParams();
        params.put("mobile", phone);
        params.put("vcode", code);
        params.put("cid", cid);
        new AsyncHttpClient().post("https://api.app.example/auth/register", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                try {
                    // Passes the HTTP status code along with the parsed reply. A reply that is not
                    // JSON is only logged, and no RegisterEvent is posted.
                    EventBus.getDefault().post(new RegisterEvent(statusCode, new JSONObject(content)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // The reply is an empty object rather than null, so subscribers can still call
                // JSONObject methods on it; optString and optInt return their defaults.
                EventBus.getDefault().post(new RegisterEvent(0, new JSONObject())); // 请求失败：状态码 0
            }
        });
    }

    /**
     * 重新发送验证码；结果为 SendCodeEvent
     */
    public static void sendSecurityCode(String phone) throws JSONException {
        RequestParams params = new RequestParams();
        params.put("mobile", phone);
        // Uses the same endpoint as FriendHelper.requestSecurityCode but reports through a
        // SendCodeEvent, so only subscribers to that event hear the result.
        new AsyncHttpClient().post("https://api.app.example/auth/SendVerifyCode", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    EventBus.getDefault().post(new SendCodeEvent(new JSONObject(content)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
