package com.dordevio.bbm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.model.AtMessage;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.widget.CircularImage;
import com.dordevio.bbm.widget.XListView;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReturnActivity extends BaseActivity implements XListView.IXListViewListener {
    private static final String TAG = "MessageReturnActivity";
    private ImageView ivBack = null;
    private String page = "";
    private Context context;
    private GoogleCardsAdapter mGoogleCardsAdapter;
    private XListView listView;
    private TextView tvClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.message_return_activity);
        initView();
        mGoogleCardsAdapter = new GoogleCardsAdapter(this);
        SwipeDismissAdapter adapter = new SwipeDismissAdapter(mGoogleCardsAdapter, new MyOnDismissCallback());
        adapter.setAbsListView(listView);
        listView.setAdapter(adapter);
        initListDate();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, HelpBuyMessageActivity.class);
                // the list header shifts item positions by one
                intent.putExtra("fid", mGoogleCardsAdapter.get(position - 1).getFid());
                intent.putExtra("from", 1);
                startActivity(intent);
            }
        });
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (XListView) findViewById(R.id.xlv_message);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(this);
        tvClear = (TextView) findViewById(R.id.tv_clear);
        tvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(getString(R.string.delete_return_message), context);
            }
        });
    }

    private void initListDate() {
        getMessageList(page);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        getMessageList(page);
    }

    private void onLoad() {
        listView.setPullLoadEnable(true);
        listView.stopLoadMore();
    }

    private void getMessageList(String page) {
        try {
            RequestParams params = new RequestParams();
            String token = PreferencesUtils.getStringPreference(context, "tokens","");
            String uid = PreferencesUtils.getStringPreference(context, "user_id","");
            params.put("uid", uid);
            params.put("token", token);
            params.put("page", page);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(this, "https://api.app.example/feed/flist", params, new AsyncHttpResponseHandler() {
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
                            onLoad();
                            setMessageList(jsonObject);
                            closeRequestDialog();
                        } else {
                            closeRequestDialog();
                            onLoad();
                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        closeRequestDialog();
                        e.printStackTrace();
                        onLoad();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    closeRequestDialog();
                    Log.e(TAG, "onFailure");
                    Log.e(TAG, "" + content);
                    onLoad();
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            alert(e.getMessage());
            onLoad();
            closeRequestDialog();
        }
    }

    private void setMessageList(JSONObject jsonObject) {
        JSONArray list;
        ArrayList<AtMessage> listAt = new ArrayList<>();
        try {
            list = jsonObject.getJSONArray("data");
            for (int i = 0; i < list.length(); i++) {
                JSONObject jo = (JSONObject) list.get(i);
                AtMessage at = new AtMessage();
                at.setNamePerson(jo.getString("nickname"));
                at.setPhotoUrl(jo.getString("icon"));
                at.setText(jo.getString("content"));
                at.setUserId(jo.getString("uid"));
                at.setAid(jo.getString("cid"));
                at.setFid(jo.getString("fid"));
                // the last comment id is the cursor for the next page
                page = at.getAid();
                listAt.add(at);
            }
            Log.e(TAG, "++++++++++++++++++++++++++++++++++");
            mGoogleCardsAdapter.addAll(listAt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void deleteMessage(String id) {
        try {
            RequestParams params = new RequestParams();
            String token = PreferencesUtils.getStringPreference(context, "tokens","");
            String uid = PreferencesUtils.getStringPreference(context, "user_id","");
            params.put("uid", uid);
            params.put("token", token);
            params.put("id", id);
            Log.e(TAG, "fid is " + id);
            params.put("type", "comment");
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(this, "https://api.app.example/feed/display", params, new AsyncHttpResponseHandler() {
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
                            // id "0" deletes all messages
                            if ("0".equals(id)) {
                                mGoogleCardsAdapter.clear();
                            }
                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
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

    private class GoogleCardsAdapter extends ArrayAdapter<AtMessage> {

        private final Context mContext;

        public GoogleCardsAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = LinearLayout.inflate(MessageReturnActivity.this, R.layout.message_return_activity_item, null);
                holder = new Holder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.ivPhoto = (CircularImage) convertView.findViewById(R.id.civ_photo);
                holder.tvText = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            AtMessage atMessage = mGoogleCardsAdapter.get(position);
            holder.tvName.setText(atMessage.getNamePerson());
            holder.tvText.setText(atMessage.getText());
            Utils.loadImage("http://203.0.113.1:9999" + atMessage.getPhotoUrl(), holder.ivPhoto);
            return convertView;
        }
    }

    private class Holder {
        public TextView tvName;
        public CircularImage ivPhoto;
        private TextView tvText;
    }

    private class MyOnDismissCallback implements OnDismissCallback {

        @Override
        public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
            for (int position : reverseSortedPositions) {
                Log.e(TAG, "dddd " + position + " id is " + mGoogleCardsAdapter.get(position).getAid());
                deleteMessage(mGoogleCardsAdapter.get(position).getAid());
                mGoogleCardsAdapter.remove(position);
            }
        }
    }

    private void dialog(String str, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(str);
        builder.setTitle(getString(R.string.dialog_title));
        builder.setPositiveButton(getString(R.string.app_upgrade_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteMessage("0");
            }
        });
        builder.setNegativeButton(getString(R.string.app_upgrade_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
