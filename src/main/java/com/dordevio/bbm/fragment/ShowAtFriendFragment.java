/*
 * Shows the people mentioned on a feel post in a grid and opens a person's profile when tapped. It
 * works in two modes. Built with a list, it shows that list as it is. Built with a post id, it
 * starts empty and fills itself from the atuser array of the post detail request. The adapter is
 * given the same list object that the request later clears and refills, so notifyDataSetChanged is
 * enough to show the loaded people.
 */
package com.dordevio.bbm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.FriendActivity;
import com.dordevio.bbm.adapter.FriendGridAdapter;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.utils.PreferencesUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 心得 @ 的人：给定名单，或按心得 id 从 /xinde/detail 的 atuser 取；点一个人看其资料
 */
public class ShowAtFriendFragment extends Fragment {

    private String fid;
    /**
     * Starts empty, so the id constructor has a list for the adapter. The list constructor
     * replaces it with the caller's list object itself.
     */
    private ArrayList friends = new ArrayList();
    private BaseAdapter adapter;

    public ShowAtFriendFragment(String fid) {
        this.fid = fid;
    }

    public ShowAtFriendFragment(ArrayList friends) {
        this.friends = friends;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_at_friend, container, false);
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        ((TextView) view.findViewById(R.id.tv_title)).setText("提醒谁看");
        GridView gridView = (GridView) view.findViewById(R.id.gv_at_friends);
        // Anonymous subclass that overrides only getView. Each row is first bound by the parent
        // adapter, and only its alpha is changed here.
        adapter = new FriendGridAdapter(getActivity(), friends) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = super.getView(position, convertView, parent);
                item.setAlpha(1f); // 这里的人都被 @ 了，不分选中与否
                return item;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click reads from friends by position, so it relies on the grid showing this
                // same list in the same order.
                FriendActivity.actionToFriendActivity(getActivity(), ((Friend) friends.get(position)).getUid());
            }
        });
        // Only the id constructor sets fid, so a fragment built from a list never makes a request.
        if (fid != null) {
            loadFriends();
        }
        return view;
    }

    private void loadFriends() {
        RequestParams params = new RequestParams();
        // Missing preferences are sent as empty strings.
        params.put("uid", PreferencesUtils.getStringPreference(getActivity(), "user_id", ""));
        params.put("token", PreferencesUtils.getStringPreference(getActivity(), "tokens", ""));
        params.put("id", fid);
        new AsyncHttpClient().post(getActivity(), "https://api.app.example/xinde/detail", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            // Expects data.atuser to be an array whose elements each carry uid and
                            // icon. Names are not read, so Friend.name stays null for these
                            // people.
                            JSONArray array = new JSONObject(content).getJSONObject("data").getJSONArray("atuser");
                            // Cleared only after the array is found, so a reply without atuser
                            // leaves the earlier entries showing.
                            friends.clear();
                            for (int i = 0; i < array.length(); i++) {
                                Friend friend = new Friend();
                                friend.setUid(array.getJSONObject(i).getString("uid"));
                                friend.setPhotoUrl(array.getJSONObject(i).getString("icon"));
                                friends.add(friend);
                            }
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            // Parse errors are only printed, and the grid keeps what it had.
                            e.printStackTrace();
                        }
                    }
                });
    }
}
