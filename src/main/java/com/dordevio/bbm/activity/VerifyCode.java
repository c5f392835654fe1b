/*
 * Requests an SMS verification code for a phone number on behalf of any BaseActivity1. A progress
 * dialog shows until the server answers, and the caller's continuation runs only on code 1.
 */
package com.dordevio.bbm.activity;

import android.util.Log;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送短信验证码，注册页和找回密码页共用
 */
final class VerifyCode {
    private static final String TAG = "VerifyCode";

    private VerifyCode() {
    }

    /**
     * 给 phone 发验证码，发出后运行 onSent
     */
    static void send(final BaseActivity1 activity, String phone, final Runnable onSent) {
        // Every path below closes this dialog: success, HTTP failure, and exceptions thrown while
        // building or posting the request.
        activity.showRequestDialog(activity.getString(R.string.register_please_wait));
        try {
            RequestParams params = new RequestParams();
            params.put("mobile", phone);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(activity, "https://api.app.example/auth/SendVerifyCode", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    Log.e(TAG, content);
                    activity.closeRequestDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // Any other code shows the generic failure message; the server's own
                        // message is not read.
                        if (1 == jsonObject.getInt("code")) {
                            onSent.run();
                        } else {
                            activity.alert(activity.getString(R.string.acct_code_fail));
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON, or that lacks code, shows the parser's
                        // exception message.
                        activity.alert(e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    activity.closeRequestDialog();
                    activity.alert(activity.getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            activity.alert(e.getMessage());
            activity.closeRequestDialog();
        }
    }
}
