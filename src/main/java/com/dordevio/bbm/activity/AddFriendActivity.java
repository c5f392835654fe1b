/*
 * Lets the user search for other users by text and send a friend request to one of them. Any edit
 * in the search field clears the shown results, and it enables the search button only when the
 * trimmed text is non-empty. Tapping search posts the text with the stored uid and token, and a
 * reply with code 1 is parsed into Friend rows in the inherited listData. Each row's add icon
 * posts an apply request for that row's friend. Every request shows a progress dialog that each
 * reply path closes.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.widget.CircularImage;
import com.dordevio.bbm.widget.ClearEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加联系人到联系人列表,好友申请
 * 
 */
public class AddFriendActivity extends AdapterActivity<Friend> {
	private final String TAG = "AddFriendActivity";
	private ImageView ivBack = null;
	private Button btSearch = null;
	private ClearEditText etSearch = null;
	private Context context;

	@Override
	protected void setLayoutView() {
		// Kept so the anonymous listeners and response handlers below can read preferences through
		// it.
		this.context = this;
		setContentView(R.layout.add_friend_activity);
		setListView(R.id.lv_list_contacts);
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
		btSearch = (Button) findViewById(R.id.bt_search);
		etSearch = (ClearEditText) findViewById(R.id.ed_search);
		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Dropping the old results on every edit keeps the list from showing rows for a
				// query other than the current text.
				listData.clear();
				adapter.notifyDataSetChanged();
				// 搜索框为空时不给搜索按钮不可用
				if (s.toString().trim().isEmpty()) {
					btSearch.setEnabled(false);
				} else {
					btSearch.setEnabled(true);
				}
			}
		});
		btSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is normally disabled for blank text, but the text is checked again
				// here and an alert is shown instead of sending an empty search.
				if (!etSearch.getText().toString().trim().equals("")) {
					searchFriend(etSearch.getText().toString().trim());
				} else {
					alert(getString(R.string.no_text));
				}
			}
		});
	}

	private void initListDate() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new adapter is built on every onStart, so returning to this screen rebinds the list
		// view over the same listData.
		adapter = new Adapter(this);
		((ListView) listView).setAdapter(adapter);
	}

	@Override
	protected View getView(int position, View convertView) {
		// Inflates a row only when there is no recycled view to reuse. It caches the child views
		// in a Holder stored as the view's tag, so a reused row only needs to be rebound to the
		// friend at position.
		Holder holder = null;
		if (convertView == null) {
			convertView = LinearLayout.inflate(this, R.layout.add_friend_item,
					null);
			holder = new Holder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvPhoneNumber = (TextView) convertView
					.findViewById(R.id.tv_phone);
			holder.ivAddFriend = (ImageView) convertView
					.findViewById(R.id.iv_add_friend);
			holder.ivPhoto = (CircularImage) convertView
					.findViewById(R.id.civ_photo);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final Friend model = listData.get(position);
		holder.tvName.setText(model.getName());
		holder.tvPhoneNumber.setText(model.getPhoneNumber());
		// The photo URL is treated as a path and appended to a fixed server prefix.
		Utils.loadImage("http://203.0.113.10:9999" + model.getPhotoUrl(),
				holder.ivPhoto);
		// The listener is replaced on every bind, so a recycled row applies for the friend now at
		// position, captured through the final model.
		holder.ivAddFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applyFriend(model);
			}
		});
		return convertView;
	}

	/**
	 * 添加好友到通讯录
	 * 
	 * @param friend
	 */
	private void applyFriend(Friend friend) {
		// Every outcome closes the dialog opened here: code 1, another code with the server's msg,
		// a JSON parse error, a network failure, or an exception while building the request. A
		// missing token or user_id is sent as an empty string.
		showRequestDialog(getString(R.string.register_please_wait));
		String tokens = PreferencesUtils.getStringPreference(context, "tokens",
				"");
		String user_id = PreferencesUtils.getStringPreference(context,
				"user_id", "");
		try {
			RequestParams params = new RequestParams();
			params.put("uid", user_id);
			params.put("token", tokens);
			params.put("fid", friend.getUid());
			params.put("gid", "10");
			AsyncHttpClient client = new AsyncHttpClient();
			String url = "https://api.friendapp.example/friend/apply";
			client.post(AddFriendActivity.this, url, params,
					new AsyncHttpResponseHandler() {

						public void onStart() {
							super.onStart();
							Log.e(TAG, "++++++++++onStart");
						}

						public void onFinish() {
							super.onFinish();
						}

						public void onSuccess(String content) {
							super.onSuccess(content);
							try {
								JSONObject jsonObject = new JSONObject(content);
								// Only code 1 counts as success. Any other code shows the server's
								// msg field.
								if (1 == jsonObject.getInt("code")) {
									Log.e(TAG, "++++++++++++++++++++++onSuccess");
									alert(getString(R.string.search_friend_access));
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
						};

						public void onFailure(Throwable error, String content) {
							closeRequestDialog();
							alert(getString(R.string.net_error));
						};
					});
		} catch (Exception e) {
			alert(e.getMessage());
			closeRequestDialog();
		}
	}

	@Override
	protected void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {

	}

	/**
	 * 根据用户唯一标识查找用户
	 */
	private void searchFriend(String text) {
		// Unlike applyFriend, a reply whose code is not 1 only closes the dialog, with no message.
		// The list then stays as the text watcher left it, already cleared.
		showRequestDialog(getString(R.string.register_please_wait));
		String tokens = PreferencesUtils.getStringPreference(context, "tokens",
				"");
		String user_id = PreferencesUtils.getStringPreference(context,
				"user_id", "");
		try {
			RequestParams params = new RequestParams();
			params.put("uid", user_id);
			params.put("token", tokens);
			params.put("title", text);
			AsyncHttpClient client = new AsyncHttpClient();
			String url = "https://api.friendapp.example/friend/search";
			client.post(AddFriendActivity.this, url, params,
					new AsyncHttpResponseHandler() {

						public void onStart() {
							super.onStart();
							Log.e(TAG, "++++++++++onStart");
						}

						public void onFinish() {
							super.onFinish();
						}

						public void onSuccess(String content) {
							super.onSuccess(content);
							try {
								JSONObject jsonObject = new JSONObject(content);
								if (1 == jsonObject.getInt("code")) {
									getSearchFriendList(jsonObject
											.getJSONArray("data"));
									closeRequestDialog();
								} else {
									closeRequestDialog();
								}
							} catch (JSONException e) {
								alert(e.getMessage());
								closeRequestDialog();
								e.printStackTrace();
							}
						};

						public void onFailure(Throwable error, String content) {
							closeRequestDialog();
							alert(getString(R.string.net_error));
						};
					});
		} catch (Exception e) {
			alert(e.getMessage());
			closeRequestDialog();
		}
	}

	/**
	 * 解析返回的好友列表并刷新列表
	 * 
	 * @param jsonArray
	 */
	private void getSearchFriendList(JSONArray jsonArray) {
		// Replaces the whole list with the array's entries. An entry missing nickname, mobile,
		// icon or user_id throws JSONException and is skipped, so three valid entries out of four
		// give three rows.
		listData.clear();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				Friend friend = new Friend();
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				friend.setName(jsonObject.getString("nickname"));
				friend.setPhoneNumber(jsonObject.getString("mobile"));
				friend.setPhotoUrl(jsonObject.getString("icon"));
				friend.setUid(jsonObject.getString("user_id"));
				listData.add(friend);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Caches one row's child views so getView avoids a findViewById on every bind.
	 */
	private class Holder {
		public CircularImage ivPhoto;
		public TextView tvName, tvPhoneNumber;
		public ImageView ivAddFriend;
	}
}
