/*
 * Lets the user pick up to ten friends to ask for help. A CallFriendFragment reports each add or
 * removal through the OnAddFriendListener callbacks. The picks are stored in the static
 * SentHelpActivity.callFriends list, shared with that activity, rather than in this one. The
 * confirm text finishes with result code 101 and a "friends" parcelable list extra.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.fragment.CallFriendFragment;
import com.dordevio.bbm.model.Friend;

import java.util.ArrayList;

/**
 * 选择要求助的人
 */
public class CallFriendActivity extends BaseFragmentActivity implements
		CallFriendFragment.OnAddFriendListener {
	private final String TAG="CallFriendActivity1";
	private ImageView ivBack = null;
	private TextView tvOk = null;
	private CallFriendFragment fragment;
	private FragmentTransaction fragmentTransaction;
	private Context context;
	//返回结果中的好友列表
	private ArrayList<Friend> friends=new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_friend_activity1);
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
		tvOk = (TextView) findViewById(R.id.call_tv);
		tvOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.putParcelableArrayListExtra("friends", friends);
				CallFriendActivity.this.setResult(101, intent);
				finish();
			}
		});
		// The fragment is added into lay_friend once, while onCreate runs, and this activity is
		// registered as its listener before the commit.
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragment = new CallFriendFragment();
		fragment.setListener(this);
		fragmentTransaction.add(R.id.lay_friend, fragment);
		fragmentTransaction.commit();
	}

	@Override
	public boolean onAddFriend(Friend friend) {
		boolean added = true;
		if (SentHelpActivity.callFriends.size() < 10) {
			if (!SentHelpActivity.callFriends.contains(friend)) {
				SentHelpActivity.callFriends.add(friend);
			}
		} else {
			added = false;
			alert(getString(R.string.only_ten));
		}
		return added;
	}

	@Override
	public void onDeleteFriend(Friend friend) {
		// Removing a friend who is not in the shared list does nothing.
		if (SentHelpActivity.callFriends.contains(friend)) {
			SentHelpActivity.callFriends.remove(friend);
		}
	}
}
