/*
 * Sends phone-number and friend requests to the server without waiting for the replies. The two
 * phone calls share postMobile, which posts the number as "mobile". On success it parses the reply
 * as JSON and posts either a PhoneSubmitEvent or a SecurityCodeEvent on the default EventBus, so a
 * screen must be registered for that event to see the result.
 */
package com.dordevio.bbm.util;

import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.event.PhoneSubmitEvent;
import com.dordevio.bbm.event.SecurityCodeEvent;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * 绑定手机和加好友的请求；手机号的两步结果用 EventBus 发出
 */
public class FriendHelper {

    /**
     * 检查手机号：1 可用，40004 已注册，-1 号码不对；结果为 PhoneSubmitEvent
     */
    public static void submitPhone(String phone) {
        postMobile("/auth/checkmobile", phone, true);
    }

    /**
     * 给手机号发短信验证码；结果为 SecurityCodeEvent
     */
    public static void requestSecurityCode(String phone) {
        postMobile("/auth/SendVerifyCode", phone, false);
    }

    /**
     * submit chooses the event type: true wraps the reply in a PhoneSubmitEvent, false in a
     * SecurityCodeEvent. Only onSuccess is overridden, so a failed request posts no event from
     * here.
     */
    private static void postMobile(String path, String phone, final boolean submit) {
        RequestParams params = new RequestParams();
        params.put("mobile", phone);
        new AsyncHttpClient().post("https://api.app.example" + path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject response = new JSONObject(content);
                    EventBus.getDefault().post(submit ? new PhoneSubmitEvent(response) : new SecurityCodeEvent(response));
                } catch (JSONException e) {
                    // A reply that is not valid JSON is only logged, so no event is posted and
                    // subscribers hear nothing.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 申请加好友
     */
    public static void addFriend(String uid, String token, String fid) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("fid", fid);
        params.put("gid", "10");
        // No callback is overridden, so nothing here reacts to the reply, and the caller learns
        // nothing about success or failure.
        new AsyncHttpClient().post("https://api.app.example/friend/apply", params, new AsyncHttpResponseHandler());
    }
}
