/*
 * Shows the message menu, where one row opens the new-friend messages screen and another opens the
 * system messages screen. initView finds both rows in the inflated layout and attaches a click
 * listener to each that starts its activity. The fragment keeps no other state and loads no data.
 */
package com.dordevio.bbm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.MessageMainActivity;
import com.dordevio.bbm.activity.MessageNewFriendActivity;

public class MeMessageFragment extends Fragment {

	private LinearLayout layFriendMessage = null;

	private LinearLayout laySystemMessage = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.me_message_fragment, container,
				false);
		initView(view);
		return view;
	}

	/**
	 * The layout must contain both row ids, because setOnClickListener is called on each without a
	 * null check.
	 */
	private void initView(View view) {
		layFriendMessage = (LinearLayout) view
				.findViewById(R.id.lay_friend_message);

		laySystemMessage = (LinearLayout) view.findViewById(R.id.lay_system_message);

		layFriendMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),MessageNewFriendActivity.class);
				startActivity(intent);				
			}
		});

		laySystemMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),MessageMainActivity.class);
				startActivity(intent);				
			}
			
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
