/*
 * Builds a friend-picking screen from the device contacts. onCreate reads every phone number,
 * normalizes it, and posts all numbers as one comma-joined string, with the stored uid and token,
 * through HttpHelper. GuideResponseCallback gets the JSON reply, and handleGuideResult fills the
 * friends and suggestions lists that the two grid adapters share. The done button sends one
 * addFriend call for each entry still marked cool in either list. Done, the back icon and the back
 * key all return to MainActivity.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.adapter.FriendGridAdapter;
import com.dordevio.bbm.model.ContactsNative;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.http.HttpHelper;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.utils.AccountUtils;
import com.dordevio.bbm.utils.AppUtils;
import com.dordevio.bbm.util.FriendHelper;
import com.dordevio.bbm.utils.PreferenceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectFriendActivity extends BaseActivity1 implements
		OnClickListener {

	private Context context;
	private ImageView backView;
	private TextView titleView, doneView;
	private GridView friendGrid, suggestGrid;
	/**
	 * FriendGridAdapter is given this same list object, so entries added here appear once
	 * notifyDataSetChanged runs.
	 */
	ArrayList friends = new ArrayList();
	ArrayList suggestions = new ArrayList();

	FriendGridAdapter friendAdapter;
	FriendGridAdapter suggestAdapter;

	/**
	 * onCreate reads columns only by position, with the name at index 0 and the number at index 1,
	 * so reordering this array changes what it reads.
	 */
	private final static String[] PHONE_PROJECTION = { Phone.DISPLAY_NAME,
			Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID };

	// Fills both grids from the friend/guide response: "reg" and "weixin" go to the
	// friend grid, "rec" to the suggestion grid
	static void handleGuideResult(SelectFriendActivity activity,
			JSONObject object) {
		// A missing key or a wrong type stops the rest of the parsing. For example, if "rec" is
		// absent, the "reg" entries are kept but "weixin" is never read.
		try {
			JSONArray regArray = object.getJSONArray("reg");
			for (int i = 0; i < regArray.length(); i++) {
				JSONObject item = (JSONObject) regArray.get(i);
				Friend friend = new Friend();
				friend.setUid(item.getString("user_id"));
				friend.setName(item.getString("nickname"));
				friend.setPhotoUrl(item.getString("icon"));
				// Every parsed friend starts marked cool, so the done button adds it unless the
				// flag is cleared first.
				friend.setCool(true);
				activity.friends.add(friend);
			}
			JSONArray recArray = object.getJSONArray("rec");
			for (int i = 0; i < recArray.length(); i++) {
				JSONObject item = (JSONObject) recArray.get(i);
				Friend friend = new Friend();
				friend.setUid(item.getString("user_id"));
				friend.setName(item.getString("nickname"));
				friend.setPhotoUrl(item.getString("icon"));
				// Only suggestions carry a level and a helper; the level arrives as a string and
				// is converted with AppUtils.toInt.
				friend.setLevel(AppUtils.toInt(item.getString("level")));
				friend.setHelper(item.getString("helper"));
				friend.setCool(true);
				activity.suggestions.add(friend);
			}
			JSONArray weixinArray = object.getJSONArray("weixin");
			for (int i = 0; i < weixinArray.length(); i++) {
				JSONObject item = (JSONObject) weixinArray.get(i);
				Friend friend = new Friend();
				friend.setUid(item.getString("user_id"));
				friend.setName(item.getString("nickname"));
				friend.setPhotoUrl(item.getString("icon"));
				friend.setCool(true);
				activity.friends.add(friend);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// These calls also run after a parse failure, so the grids show whatever was added before
		// the exception.
		activity.friendAdapter.notifyDataSetChanged();
		activity.suggestAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the PreferenceUtils and AccountUtils calls, which take a Context.
		context = this;
		setContentView(R.layout.activity_select_friends);
		backView = (ImageView) findViewById(R.id.back_iv);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.title_tv);
		titleView.setText(getString(R.string.select_friend));
		doneView = (TextView) findViewById(R.id.btn_right);
		doneView.setText(getString(R.string.done));
		doneView.setVisibility(View.VISIBLE);
		doneView.setOnClickListener(this);

		friendGrid = (GridView) findViewById(R.id.friend_grid);
		suggestGrid = (GridView) findViewById(R.id.suggest_grid);
		friendGrid.setOnItemClickListener(new FriendGridClickListener(this));
		suggestGrid.setOnItemClickListener(new SuggestGridClickListener(this));
		// The adapters are attached before the request is posted, so handleGuideResult can notify
		// them when the reply arrives.
		friendAdapter = new FriendGridAdapter(SelectFriendActivity.this,
				friends);
		friendGrid.setAdapter(friendAdapter);
		suggestAdapter = new FriendGridAdapter(SelectFriendActivity.this,
				suggestions);
		suggestGrid.setAdapter(suggestAdapter);
		// Each phone row is one number, so a contact with several numbers produces several
		// entries.
		Cursor cursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				PHONE_PROJECTION, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String phone = cursor.getString(1);
				if (TextUtils.isEmpty(phone))
					continue; // 排除电话号码为空的情况
				String name = cursor.getString(0);
				ContactsNative contactsNative = new ContactsNative();
				contactsNative.setName(name);
				// For example, "+86 12 34" is stored as "1234".
				contactsNative.setPhone(normalizePhone(phone));
				contactsNative.setIcon("");
				contacts.add(contactsNative);
			}
			cursor.close();
		}
		// With numbers a and b this gives "a,b,", with a trailing comma; with no contacts it gives
		// an empty string. Normalizing the stored numbers again changes nothing.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < contacts.size(); i++) {
			sb.append(normalizePhone(((ContactsNative) contacts.get(i))
					.getPhone()));
			sb.append(",");
		}
		String dataString = sb.toString();
		showLoading(getString(R.string.populate_friend_list));
		// If building or posting the request throws, the message is toasted and the loading
		// indicator shown above is dismissed.
		try {
			RequestParams params = new RequestParams();
			// Both values default to an empty string when they are not stored.
			String uid = PreferenceUtils.getString(context, "user_id", "");
			String tokensString = PreferenceUtils.getString(context,
					"tokens", "");
			params.put("uid", uid);
			params.put("token", tokensString);
			params.put("data", dataString);
			new HttpHelper().post(this, "https://api.app.example/friend/guide",
					params, new GuideResponseCallback(
							SelectFriendActivity.this));
		} catch (Exception e) {
			showToast(e.getMessage());
			dismissLoading();
		}

	}

	private static String normalizePhone(String phone) {
		// replaceAll takes a regex, so the plus is escaped; every space and every "+86" in the
		// string is removed.
		return phone.replaceAll(" ", "").replaceAll("\\+86", "");
	}

	/**
	 * This is initialized when the object is built, before onCreate fills it.
	 */
	private ArrayList contacts = new ArrayList();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv: {
			startActivity(new Intent(SelectFriendActivity.this,
					MainActivity.class));
			finish();
		}
			break;
		case R.id.btn_right: {
			// There is one addFriend call per cool entry, so a uid present in both lists is sent
			// twice. The uid and token are read again for each call.
			for (int i = 0; i < friends.size(); i++) {
				if (((Friend) friends.get(i)).getCool()) {
					FriendHelper.addFriend(AccountUtils.getUid(context),
							AccountUtils.getToken(context),
							((Friend) friends.get(i)).getUid());
				}
			}
			for (int i = 0; i < suggestions.size(); i++) {
				if (((Friend) suggestions.get(i)).getCool()) {
					FriendHelper.addFriend(AccountUtils.getUid(context),
							AccountUtils.getToken(context),
							((Friend) suggestions.get(i)).getUid());
				}
			}
			// MainActivity is started as soon as both loops return.
			startActivity(new Intent(SelectFriendActivity.this,
					MainActivity.class));
			finish();
		}
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// finish() removes this screen from the back stack, so returning from MainActivity does
		// not reopen it.
		Intent intent = new Intent(SelectFriendActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

}
