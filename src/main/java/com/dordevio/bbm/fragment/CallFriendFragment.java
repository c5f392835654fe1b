/*
 * Shows the user's friends in a list and toggles which of them are marked to be @-mentioned. When
 * the activity is created, it posts the friend-list request through the static getFriendList.
 * FriendListHandler parses the JSON into Friend objects and hands them to onFriends, which refills
 * listData and pre-marks friends already held in SentHelpActivity.callFriends. Each row's check
 * image follows Friend.getCool. A tap flips that flag: the OnAddFriendListener is asked before a
 * friend is selected and is told after one is unselected. Without a listener, every friend can be
 * selected.
 */
package com.dordevio.bbm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.SentHelpActivity;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.widget.CircularImage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的好友列表，点一下选中/取消要@的好友，由 OnAddFriendListener 决定能否选中
 */
public class CallFriendFragment extends AdapterFragment<Friend> {
    private static final String TAG = "CallFriendFragment";
    /**
     * Optional. When it is null, selection is unlimited and unselections are reported to no one.
     */
    private OnAddFriendListener listener;

    /**
     * Lets the host keep its own list of chosen friends and refuse further selections.
     */
    public interface OnAddFriendListener {
        /**
         * @return false 不能再选
         */
        boolean onAddFriend(Friend f);

        /**
         * Called after a selected friend has been unselected. The listener cannot veto a removal.
         */
        void onDeleteFriend(Friend f);
    }

    public void setListener(OnAddFriendListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_friend_fragment, container, false);
        // listView is inherited from AdapterFragment and is stored as a plain view.
        // onActivityCreated casts it back to ListView to attach the adapter.
        listView = (ListView) view.findViewById(R.id.lv_list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Adapter is the inner AdapterFragment.Adapter, and its rows come from this class's
        // getView override.
        adapter = new Adapter(getActivity());
        ((ListView) listView).setAdapter(adapter);
        // The request runs every time the activity is created, so a recreated fragment reloads the
        // list from the server.
        getFriendList();
    }

    /**
     * 获取好友列表
     */
    private void getFriendList() {
        // The onFinish override below closes this dialog.
        showRequestDialog(getString(R.string.register_please_wait));
        getFriendList(getActivity(), new FriendListHandler() {
            @Override
            public void onFriends(ArrayList<Friend> friends) {
                // The list is cleared first, so a reload replaces the rows instead of appending.
                // If the response code is not 1, onFriends is never called and the old rows stay.
                listData.clear();
                // contains matches by uid through Friend.equals, so a new Friend object with the
                // same uid counts as already mentioned.
                for (Friend friend : friends) {
                    // 已经@过的好友显示为选中
                    friend.setCool(SentHelpActivity.callFriends.contains(friend));
                    listData.add(friend);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                closeRequestDialog();
            }
        });
    }

    /**
     * POST /friend/list：我的好友，交给 handler（FirstSentHelpActivity 也用）
     */
    public static void getFriendList(Context context, FriendListHandler handler) {
        RequestParams params = new RequestParams();
        // Missing preferences are sent as empty strings rather than left out.
        params.put("uid", PreferencesUtils.getStringPreference(context, "user_id", ""));
        params.put("token", PreferencesUtils.getStringPreference(context, "tokens", ""));
        // A new client is made for each call. Results arrive only through the handler, so this
        // method returns before any data exists.
        new AsyncHttpClient().post(context, "https://api.service.example/friend/list", params, handler);
    }

    /**
     * 好友列表的回应：code 为 1 时解析出好友交给 onFriends
     */
    public abstract static class FriendListHandler extends AsyncHttpResponseHandler {

        /**
         * Receives only fully parsed lists. It is not called for a failed request, a code other
         * than 1, or malformed JSON.
         */
        public abstract void onFriends(ArrayList<Friend> friends);

        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);
            try {
                JSONObject jsonObject = new JSONObject(content);
                // Any other code is dropped silently, with no callback to the subclass.
                if (1 == jsonObject.getInt("code")) {
                    JSONArray array = jsonObject.getJSONArray("data");
                    ArrayList<Friend> friends = new ArrayList<Friend>();
                    // Example: data with two entries yields two Friends in server order. An empty
                    // array still calls onFriends with an empty list, which clears the screen.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        Friend friend = new Friend();
                        // Every entry must carry nickname, icon and uid. A single missing key
                        // throws JSONException, and the whole list is discarded, not just that
                        // entry.
                        friend.setName(object.getString("nickname"));
                        friend.setPhotoUrl(object.getString("icon"));
                        friend.setUid(object.getString("uid"));
                        friends.add(friend);
                    }
                    onFriends(friends);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            // The failure is only logged. The subclass gets no failure callback from this handler.
            Log.e(TAG, "onFailure" + content);
        }
    }

    /**
     * Cached in each row's tag, so findViewById runs once per row view instead of on every bind.
     */
    private class Holder {
        public CircularImage ivPhoto;
        public TextView tvName;
        public ImageView ivCool;
    }

    @Override
    protected View getView(int position, View convertView) {
        Holder holder;
        if (convertView == null) {
            convertView = LinearLayout.inflate(getActivity(), R.layout.call_friend_fragment_item, null);
            holder = new Holder();
            holder.ivPhoto = (CircularImage) convertView.findViewById(R.id.iv_photo);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.ivCool = (ImageView) convertView.findViewById(R.id.iv_cool);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Friend friend = listData.get(position);
        // getPhotoUrl holds a path, which is appended to a fixed server base here.
        Utils.loadImage("http://203.0.113.10:9999" + friend.getPhotoUrl(), holder.ivPhoto);
        holder.tvName.setText(friend.getName());
        // The check image is set on every bind, so a recycled row never keeps the previous
        // friend's mark.
        holder.ivCool.setImageResource(friend.getCool() ? R.drawable.pictures_selected : R.drawable.picture_unselected);
        return convertView;
    }

    @Override
    protected void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Friend friend = listData.get(position);
        // Example: tapping an unselected friend calls onAddFriend, and if it returns false the
        // flag stays false. Tapping a selected friend clears the flag first and then calls
        // onDeleteFriend.
        if (friend.getCool()) {
            friend.setCool(false);
            if (listener != null) {
                listener.onDeleteFriend(friend);
            }
        } else if (listener == null || listener.onAddFriend(friend)) {
            friend.setCool(true);
        }
        // Redraws the rows so the changed check image appears.
        adapter.notifyDataSetChanged();
    }
}
