package com.dordevio.bbm.activity;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.model.FriendMessage;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.widget.CircularImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageNewFriendActivity extends AdapterActivity<FriendMessage> {
    private static final String TAG = "MessageNewFriendActivity";
    private ImageView ivBack = null;
    private String page = "";

    @Override
    protected void setLayoutView() {
        setContentView(R.layout.message_new_friend_activity);
        setListView(R.id.lv_message);
        initView();
        initListDate();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initListDate() {
        getMessageList(page);
    }

    @Override
    protected void onStart() {
        super.onStart();
        adapter = new AdapterActivity.Adapter(this);
        ((ListView) listView).setAdapter(adapter);
    }

    @Override
    protected View getView(final int position, View convertView) {
        Holder holder;
        if (convertView == null) {
            convertView = LinearLayout.inflate(this, R.layout.message_activity_new_friend_item, null);
            holder = new Holder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.ivPhoto = (CircularImage) convertView.findViewById(R.id.iv_photo);
            holder.ivLevel = (ImageView) convertView.findViewById(R.id.iv_label);
            holder.btAgree = (Button) convertView.findViewById(R.id.bt_agree);
            holder.btRefuse = (Button) convertView.findViewById(R.id.bt_refuse);
            holder.tvSexAndAge = (TextView) convertView.findViewById(R.id.tv_age_sex);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.btAgree.setEnabled(true);
        holder.btRefuse.setEnabled(true);
        final FriendMessage model = listData.get(position);
        holder.tvName.setText(model.getName());
        if ("0".equals(model.getSex())) {
            holder.tvSexAndAge.setBackgroundResource(R.drawable.nearby_man_bg);
        } else if ("1".equals(model.getSex())) {
            holder.tvSexAndAge.setBackgroundResource(R.drawable.nearby_woman_bg);
        } else {
            holder.tvSexAndAge.setBackgroundResource(R.drawable.nearby_person_bg);
        }
        holder.tvSexAndAge.setText(Utils.getAge(model.getBirthday()) + "");
        holder.ivLevel.setImageResource(Utils.getMyDrawable(Utils.getLevel(model.getLevel())));
        Utils.loadImage("http://203.0.113.1:9999" + model.getPhotoUrl(), holder.ivPhoto);
        final Holder holderCopy = holder;
        holder.btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "agree");
                doApply(true, model.getUid());
                holderCopy.btAgree.setEnabled(false);
                holderCopy.btRefuse.setEnabled(false);
            }
        });
        holder.btRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "refuse");
                doApply(false, model.getUid());
                holderCopy.btAgree.setEnabled(false);
                holderCopy.btRefuse.setEnabled(false);
            }
        });
        return convertView;
    }

    @Override
    protected void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    private class Holder {
        public TextView tvName;
        public CircularImage ivPhoto;
        private ImageView ivLevel;
        public Button btAgree;
        public Button btRefuse;
        private TextView tvSexAndAge;
    }

    private void getMessageList(String page) {
        showRequestDialog(getString(R.string.register_please_wait));
        try {
            RequestParams params = new RequestParams();
            String tokens = PreferencesUtils.getStringPreference(this, "tokens","");
            String user_id = PreferencesUtils.getStringPreference(this, "user_id","");
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("page", page);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(this, "https://api.app.example/friend/applylist", params, new AsyncHttpResponseHandler() {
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
                    Log.e(TAG, content);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        Log.e(TAG,"getMessageList " + content);
                        Log.e(TAG,"getMessageList " + jsonObject.getString("msg"));
                        if (1 == jsonObject.getInt("code")) {
                            Log.e(TAG, "getMessageList onSuccess");
                            setMessageList(jsonObject);
                            closeRequestDialog();
                        } else {
                            closeRequestDialog();
                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        closeRequestDialog();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    closeRequestDialog();
                    Log.e(TAG, "onFailure");
                    Log.e(TAG, "" + content);
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            alert(e.getMessage());
            closeRequestDialog();
        }
    }

    private void setMessageList(JSONObject jsonObject) {
        JSONArray list;
        try {
            list = jsonObject.getJSONArray("data");
            for (int i = 0; i < list.length(); i++) {
                JSONObject jo = (JSONObject) list.get(i);
                FriendMessage msg = new FriendMessage();
                msg.setName(jo.getString("nickname"));
                msg.setPhotoUrl(jo.getString("icon"));
                msg.setBirthday(jo.getString("bday"));
                msg.setSex(jo.getString("sex"));
                msg.setUid(jo.getString("uid"));
                msg.setLevel(jo.getString("level"));
                listData.add(msg);
            }
            Log.e(TAG, "++++++++++++++++++++++++++++++++++");
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void doApply(boolean doApply, String uid) {
        showRequestDialog(getString(R.string.register_please_wait));
        try {
            RequestParams params = new RequestParams();
            String tokens = PreferencesUtils.getStringPreference(this, "tokens","");
            String user_id = PreferencesUtils.getStringPreference(this, "user_id","");
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("fid", uid);
            // state "1" accepts the friend request, "2" refuses it
            if (doApply) {
                params.put("state", "1");
            } else {
                params.put("state", "2");
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(this, "https://api.app.example/friend/doapply", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    Log.e(TAG, "doApplyonStart");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    Log.e(TAG, content);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        Log.e(TAG,"++++++++++++++++++++++" + content);
                        Log.e(TAG,"++++++++++++++++++++++" + jsonObject.getString("msg"));
                        if (1 == jsonObject.getInt("code")) {
                            Log.e(TAG, "doApply is onSuccess");
                            closeRequestDialog();
                        } else {
                            closeRequestDialog();
                            alert(jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        closeRequestDialog();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    closeRequestDialog();
                    Log.e(TAG, "onFailure");
                    Log.e(TAG, "" + content);
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            alert(e.getMessage());
            closeRequestDialog();
        }
    }
}
