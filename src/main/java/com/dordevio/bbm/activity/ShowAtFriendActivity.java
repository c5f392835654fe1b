/*
 * Hosts a ShowAtFriendFragment built in one of two modes, chosen from the launching intent: a
 * ready "friends" list, or a "fid" with sort 12. Any other sort, including a missing extra that
 * reads as 0, takes the list path, so launch through the two static starters.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.dordevio.bbm.fragment.ShowAtFriendFragment;

import java.util.ArrayList;

public class ShowAtFriendActivity extends SingleFragmentActivity {

	public static void startWithFriends(Context context, ArrayList friends) {
		Intent intent = new Intent(context, ShowAtFriendActivity.class);
		intent.putParcelableArrayListExtra("friends", friends);
		context.startActivity(intent);
	}

	public static void startByFid(Context context, String fid) {
		Intent intent = new Intent(context, ShowAtFriendActivity.class);
		intent.putExtra("sort", 12);
		intent.putExtra("fid", fid);
		context.startActivity(intent);
	}

	@Override
	protected final Fragment createFragment() {
		if (getIntent().getIntExtra("sort", 0) == 12) {
			String fid = getIntent().getStringExtra("fid");
			return new ShowAtFriendFragment(fid);
		} else {
			ArrayList friends = getIntent().getParcelableArrayListExtra(
					"friends");
			return new ShowAtFriendFragment(friends);
		}

	}

}
