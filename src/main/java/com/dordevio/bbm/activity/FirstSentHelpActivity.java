/*
 * Lets the user pick up to ten friends before writing a help request: the friend list loads into a
 * grid on create, addFriend and deleteFriend maintain selectFriends, and the next button copies
 * that selection into SentHelpActivity.callFriends, opens SentHelpActivity and closes this screen.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.adapter.FirstSentHelpGirdAdapter;
import com.dordevio.bbm.fragment.CallFriendFragment;
import com.dordevio.bbm.model.Friend;

import java.util.ArrayList;

/**
 * 第一次发求助：先从好友里选要@的人（最多10位），再进入发布页
 */
public class FirstSentHelpActivity extends BaseActivity {
    private Context context;
    private FirstSentHelpGirdAdapter adapter;
    private ArrayList<Friend> friends = new ArrayList<Friend>();
    // 选中的好友
    private ArrayList<Friend> selectFriends = new ArrayList<Friend>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.first_sent_help_activity);

        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        GridView gridView = (GridView) findViewById(R.id.pGridView);
        adapter = new FirstSentHelpGirdAdapter(context, friends);
        gridView.setAdapter(adapter);

        Button btNext = (Button) findViewById(R.id.bt_next);
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first replaces any selection left in the static list by an earlier
                // visit, rather than adding to it.
                SentHelpActivity.callFriends.clear();
                SentHelpActivity.callFriends.addAll(selectFriends);
                SentHelpActivity.actionSentHelpActivity(context);
                finish();
            }
        });
        getFriendList();
    }

    /**
     * 选中一位好友
     * 
     * @return false 已选满10位
     */
    public boolean addFriend(Friend friend) {
        // The cap is checked before the duplicate test, so with ten already chosen even re-adding
        // a chosen friend returns false.
        if (selectFriends.size() >= 10) {
            alert(getString(R.string.only_select_ten));
            return false;
        }
        // contains goes by Friend.equals, so a friend already chosen is not added twice but still
        // returns true.
        if (!selectFriends.contains(friend)) {
            selectFriends.add(friend);
        }
        return true;
    }

    /**
     * 取消选中
     */
    public void deleteFriend(Friend friend) {
        // Removing a friend who is not selected leaves the list unchanged.
        selectFriends.remove(friend);
    }

    /**
     * 获取好友列表
     */
    private void getFriendList() {
        showRequestDialog(getString(R.string.register_please_wait));
        CallFriendFragment.getFriendList(context, new CallFriendFragment.FriendListHandler() {
            @Override
            public void onFriends(ArrayList<Friend> list) {
                friends.clear();
                // Each successful load also empties selectFriends, so choices made before it are
                // lost.
                selectFriends.clear();
                friends.addAll(list);
                adapter.setListDate(friends);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                alert(getString(R.string.net_error));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The progress dialog is closed only here, not in onFriends or onFailure.
                closeRequestDialog();
            }
        });
    }
}
