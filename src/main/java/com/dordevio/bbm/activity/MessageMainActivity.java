/*
 * Shows the message centre with two entries, new friend requests and replies, each opening its own
 * screen and carrying an unread badge. Every onResume posts the stored token and user id to the
 * notify-count endpoint. When the reply code is 1, unread_follower and unread_comment go into the
 * two badges through showNumber. Failures are only logged, and the badges keep their previous
 * values.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.utils.PreferencesUtils;

import org.json.JSONObject;

/**
 * 消息中心：好友请求和回复我的，显示未读条数
 */
public class MessageMainActivity extends BaseActivity {

    private static final String TAG = "MessageMainActivity";

    private Context context;
    private TextView tvNewFriendNumber;// 未读的好友请求数
    private TextView tvReturnNumber;// 未读的回复数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.message_main_activity);

        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvNewFriendNumber = (TextView) findViewById(R.id.tv_new_friend_number);
        tvReturnNumber = (TextView) findViewById(R.id.tv_return_number);

        LinearLayout layNewFriend = (LinearLayout) findViewById(R.id.lay_new_friend);
        layNewFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, MessageNewFriendActivity.class));
            }
        });
        LinearLayout layReturn = (LinearLayout) findViewById(R.id.lay_return);
        layReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, MessageReturnActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 每次回到本界面时刷新未读数
        getMessageNumber();
    }

    /**
     * 得到未读消息的个数
     */
    private void getMessageNumber() {
        // Missing preferences fall back to empty strings, so the request is still sent, just
        // without a token or uid.
        String token = PreferencesUtils.getStringPreference(context, "tokens", "");
        String uid = PreferencesUtils.getStringPreference(context, "user_id", "");
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("uid", uid);
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.post(this, "https://api.helpshop.example/user/getnotifycount", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        super.onSuccess(content);
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            // Any other code is ignored silently, and the badges keep their
                            // previous state.
                            if (1 == jsonObject.getInt("code")) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                // The counts arrive as strings and are parsed. A non-numeric first
                                // count throws, is caught below and leaves the second badge
                                // untouched.
                                showNumber(tvNewFriendNumber, Integer.parseInt(data.getString("unread_follower")));
                                showNumber(tvReturnNumber, Integer.parseInt(data.getString("unread_comment")));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // Only the failure body is logged; no toast is shown and the badges stay
                        // unchanged.
                        Log.e(TAG, "getnotifycount failed: " + content);
                    }
                });
    }

    /**
     * 有未读时显示个数，没有时隐藏
     */
    private void showNumber(TextView textView, int number) {
        // A count of zero or less hides the badge: 3 shows "3", while 0 sets GONE so the badge
        // takes no layout space.
        if (number > 0) {
            textView.setText(String.valueOf(number));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
