/*
 * Shows which friends voted for which option. It posts the stored user id and token, plus the
 * "fid" intent extra, to the votelog endpoint. Each element of the returned data array becomes a
 * VoteResultModel holding the option text, its count and its voter list. Parsing happens in
 * getReplyList, which calls setResultView once all items are read, and setResultView adds one
 * VoteResultView per option with a nonzero count to lay_result.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.model.VoteResultModel;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.widget.VoteResultView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteResultActivity extends BaseActivity{

    private static final String TAG = "VoteResultActivity";
    private ImageView ivBack;
    /**
     * Filled only by getReplyList; it is created in the constructor so it exists before any
     * response arrives.
     */
    private ArrayList<VoteResultModel> resultModelArrayList;
    private LinearLayout layout;

    private Context context;

    public VoteResultActivity() {
        resultModelArrayList = new ArrayList<VoteResultModel>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.vote_result_activity);
        initView();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout = (LinearLayout) findViewById(R.id.lay_result);
        // The vote id comes from the launching intent under "fid" and is sent as the request's id
        // parameter.
        String fid = getIntent().getStringExtra("fid");
        loadData(fid);
    }

    private void setResultView() {
        Log.e(TAG,"sum is " + resultModelArrayList.size());
        for (int i = 0; i < resultModelArrayList.size(); ++i) {
            // Counts are kept as strings, so only the exact text "0" is skipped: an option whose
            // ding is "3" gets a view, and one whose ding is "0" does not.
            if (!"0".equals(resultModelArrayList.get(i).getNumber())) {
                Log.e(TAG,"i is " + i);
                VoteResultView view = new VoteResultView(context);
                view.setTitle(resultModelArrayList.get(i).getText(),resultModelArrayList.get(i).getNumber());
                view.setContent(resultModelArrayList.get(i).getFriends());
                layout.addView(view);
            }
        }
    }

    private void loadData(String id) {
        // Both values default to an empty string when nothing was stored, and they are sent
        // unchanged.
        String tokens = PreferencesUtils.getStringPreference(this, "tokens", "");
        String user_id = PreferencesUtils.getStringPreference(this, "user_id", "");
        try {
            RequestParams params = new RequestParams();
            params.put("uid",user_id);
            params.put("token",tokens);
            params.put("id",id);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(this, "https://api.app.example/feed/votelog", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    Log.e(TAG, "++++++++++onStart");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        Log.e(TAG, "++++++++++++++++++++++" + content);
                        // Only code 1 is handled; any other code leaves the screen without result
                        // views and without a message.
                        if (1 == jsonObject.getInt("code")) {
                            JSONArray array = (JSONArray)jsonObject.get("data");
                            getReplyList(array);
                        }

                    } catch (JSONException e) {
                        alert(e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    error.printStackTrace();
                    alert(getString(R.string.net_error));
                }

            });
        } catch (Exception e ) {
            alert(e.getMessage());
            closeRequestDialog();
        }
    }

    /**
     * A missing value or ding aborts the whole loop through the outer catch. In that case
     * setResultView is not called, and nothing is shown, not even the items parsed before the
     * error.
     */
    private void getReplyList(JSONArray array) {
        try {
            for (int i = 0;i < array.length();++i) {
                JSONObject jsonObject = (JSONObject)array.get(i);
                VoteResultModel voteResultModel = new VoteResultModel();
                voteResultModel.setText(jsonObject.getString("value"));
                voteResultModel.setNumber(jsonObject.getString("ding"));
                // The voter list is parsed in its own try, so a missing or malformed users array
                // only leaves that option without friends set; the option itself is still added to
                // the list.
                try {
                    JSONArray friends = (JSONArray) jsonObject.get("users");
                    ArrayList<Friend> friendArrayList = new ArrayList<Friend>();
                    for (int j = 0; j < friends.length(); ++j) {
                        JSONObject item = friends.getJSONObject(j);
                        Friend friend = new Friend();
                        friend.setUid(item.getString("uid"));
                        Log.e(TAG,"id is " + friend.getUid());
                        friend.setPhotoUrl(item.getString("icon"));
                        Log.e(TAG,"icon is " + friend.getPhotoUrl());
                        friendArrayList.add(friend);
                    }
                    voteResultModel.setFriends(friendArrayList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                resultModelArrayList.add(voteResultModel);

            }

            Log.e(TAG,"list size is " + resultModelArrayList.size());
            setResultView();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
