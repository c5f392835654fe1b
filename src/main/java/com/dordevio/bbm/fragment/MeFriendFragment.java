/*
 * Shows the signed-in user's friends as a list, grouped under the upper-case pinyin initial of
 * each nickname, with a header row that opens the nearby-friend and add-friend screens and a
 * footer showing the friend count. onCreateView builds the list, header and side-bar index.
 * onActivityCreated starts the friend request and then assigns the adapter, which showFriendList
 * needs to be set by the time the reply arrives. showFriendList refills and sorts listData and
 * copies it into the host activity. getView and the side bar both look up letter groups in that
 * same sorted listData through getPositionForSection and getSectionForPosition.
 */
package com.dordevio.bbm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.FriendActivity;
import com.dordevio.bbm.activity.HelpFriendActivity;
import com.dordevio.bbm.activity.NearbyFriendActivity;
import com.dordevio.bbm.activity.NewFriendActivity;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.widget.CircularImage;
import com.dordevio.bbm.widget.sidebar.CharacterParser;
import com.dordevio.bbm.widget.sidebar.PinyinComparator;
import com.dordevio.bbm.widget.sidebar.SideBar;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeFriendFragment extends AdapterFragment<Friend> {
	private final String TAG = "MeFriendFragment";
	/**
	 * Host activity saved in onAttach; showFriendList casts it to HelpFriendActivity, so this
	 * fragment must be hosted by that activity.
	 */
	private Activity context;
	private CharacterParser characterParser;
	private TextView dialog;
	private SideBar sideBar;
	private PinyinComparator pinyinComparator;
	private RelativeLayout layNationFriend = null;
	private RelativeLayout layAddFriend = null;
	private RelativeLayout layNearbyFriend = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.me_friend_fragment, container,
				false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		// The parser turns nicknames into pinyin for the sort letters, and the comparator orders
		// listData before it is shown.
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();

		listView = (ListView) view.findViewById(R.id.lv_list_friend);
		sideBar = (SideBar) view.findViewById(R.id.sidrbar);
		dialog = (TextView) view.findViewById(R.id.dialog);
		// While a finger moves over the side bar, the touched letter is shown in this dialog view.
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = getPositionForSection(s.charAt(0));
				// -1 means no friend has that sort letter, for example touching Q when no nickname
				// starts with Q, so the list does not move.
				if (position != -1) {
					// 列表顶部有头部视图，需要加上头部数量
					listView.setSelection(position
							+ ((ListView) listView).getHeaderViewsCount());
				}
			}
		});
		// On older Android versions a ListView needs its headers added before setAdapter, and this
		// runs in onCreateView, before onActivityCreated sets the adapter.
		View headView = LayoutInflater.from(getActivity()).inflate(
				R.layout.me_friend_head, null);
		((ListView) listView).addHeaderView(headView);
		layNearbyFriend = (RelativeLayout) headView
				.findViewById(R.id.lay_r_nearby_friend);
		layNearbyFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						NearbyFriendActivity.class);
				startActivity(intent);
			}
		});
		layAddFriend = (RelativeLayout) headView
				.findViewById(R.id.lay_r_add_friend);
		layAddFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						NewFriendActivity.class);
				startActivity(intent);
			}
		});

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The request is asynchronous, so the adapter below is already in place when the reply is
		// handled.
		initListDate();
		adapter = new Adapter(getActivity());
		((ListView) listView).setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 初始化数据
	 */
	private void initListDate() {
		getFriendList();
	}

	/**
	 * 获取好友列表
	 */
	private void getFriendList() {
		// Every path below closes this dialog: success, a code other than 1, a JSON error, a
		// network failure, or an exception while the request is built.
		showRequestDialog(getString(R.string.register_please_wait));
		try {
			RequestParams params = new RequestParams();
			// The stored token and user id default to empty strings when absent and are sent as
			// the token and uid form fields.
			String tokens = PreferencesUtils.getStringPreference(
					getActivity(), "tokens", "");
			String user_id = PreferencesUtils.getStringPreference(
					getActivity(), "user_id", "");
			params.put("uid", user_id);
			params.put("token", tokens);
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(getActivity(), "https://api.service.example/friend/list", params,
					new AsyncHttpResponseHandler() {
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
								// Only a code of 1 counts as success; any other code just closes
								// the dialog and leaves the current list as it is.
								if (1 == jsonObject.getInt("code")) {
									Log.e(TAG,
											"++++++++++++++++++++++onSuccess");
									JSONArray array = jsonObject
											.getJSONArray("data");
									showFriendList(array);
									closeRequestDialog();
								} else {
									closeRequestDialog();
								}
							} catch (JSONException e) {
								closeRequestDialog();
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							closeRequestDialog();
							Log.e(TAG, "onFailure" + content);
						}
					});
		} catch (Exception e) {
			closeRequestDialog();
		}
	}

	/**
	 * 显示好友列表
	 */
	private void showFriendList(JSONArray array) {
		// Clearing first makes a repeat load replace the list instead of appending to it.
		listData.clear();
		for (int i = 0; i < array.length(); i++) {
			// org.json getString throws when a key is missing, so a friend lacking any field is
			// skipped and the rest are still loaded.
			try {
				Friend friend = new Friend();
				JSONObject jsonObject = (JSONObject) array.get(i);
				friend.setName(jsonObject.getString("nickname"));
				friend.setPhotoUrl(jsonObject.getString("icon"));
				friend.setUid(jsonObject.getString("uid"));
				friend.setHelper(jsonObject.getString("helper"));
				int level = Utils.getLevel(jsonObject.getString("level"));
				Log.e(TAG, "level is" + jsonObject.getString("level"));
				friend.setLevel(level);

				String pinyin = characterParser.getSelling(friend.getName());
				// Example: a nickname whose pinyin begins "zhang" gets "Z". An empty pinyin, or
				// one starting with a digit or symbol, falls to "#".
				String sortString = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();
				if (sortString.matches("[A-Z]")) {
					friend.setSortLetters(sortString.toUpperCase());
				} else {
					friend.setSortLetters("#");
				}
				listData.add(friend);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The list is sorted before it is copied, so the host activity's friends list is in the
		// same order as the rows on screen.
		Collections.sort(listData, pinyinComparator);
		((HelpFriendActivity) context).friends.clear();
		((HelpFriendActivity) context).friends.addAll(listData);
		adapter.notifyDataSetChanged();
		// The footer is added only when there is at least one friend; with 12 friends its text is
		// "12" followed by the friend_number string.
		if (listData.size() > 0) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.me_friend_fragment_footer, null);
			((ListView) listView).addFooterView(view);
			TextView footerView = (TextView) view;
			footerView.setText(listData.size()
					+ context.getString(R.string.friend_number));
		}
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private class Holder {
		public CircularImage ivPhoto;
		public TextView tvName;
		public TextView tvGroup;
		public ImageView ivLabel;
		public ImageView ivHelper;
	}

	@Override
	protected View getView(int position, View convertView) {
		Holder holder = null;
		if (convertView == null) {
			convertView = LinearLayout.inflate(getActivity(),
					R.layout.me_friend_fragment_item, null);
			holder = new Holder();
			holder.ivPhoto = (CircularImage) convertView
					.findViewById(R.id.iv_photo);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvGroup = (TextView) convertView.findViewById(R.id.tv_group);
			holder.ivLabel = (ImageView) convertView.findViewById(R.id.iv_label);
			holder.ivHelper = (ImageView) convertView
					.findViewById(R.id.iv_helper);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Friend model = listData.get(position);
		// The icon field holds a path, which is appended to a fixed host to build the image
		// address.
		Utils.loadImage("http://203.0.113.10:9999" + model.getPhotoUrl(),
				holder.ivPhoto);
		holder.tvName.setText(model.getName());
		Log.e(TAG, model.getLevel() + "");
		holder.ivLabel.setImageResource(Utils.getMyDrawable(model.getLevel()));
		// An empty helper string hides the helper icon; any other value shows it.
		if (model.getHelper().isEmpty()) {
			holder.ivHelper.setVisibility(View.GONE);
		} else {
			holder.ivHelper.setVisibility(View.VISIBLE);
		}
		// The letter header is shown only on the first row in listData with this sort letter, so
		// each group is labelled once.
		int section = getSectionForPosition(position);

		if (position == getPositionForSection(section)) {
			holder.tvGroup.setVisibility(View.VISIBLE);
			holder.tvGroup.setText(model.getSortLetters());
		} else {
			holder.tvGroup.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	protected void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// 列表头和尾部的好友数不是好友
		if (position < 1 || position > listData.size()) {
			return;
		}
		// Position 0 is the single header row, so subtracting 1 maps the clicked position to its
		// index in listData.
		Intent intent = new Intent(getActivity(), FriendActivity.class);
		intent.putExtra("uid", listData.get(position - 1).getUid());
		startActivity(intent);
	}

	/**
	 * Scans listData from the start and returns the index of the first friend whose sort letter
	 * equals the given character code, for example 66 for "B", or -1 if no friend matches.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < listData.size(); i++) {
			String sortStr = listData.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的char ascii值
	 */
	public int getSectionForPosition(int position) {
		return listData.get(position).getSortLetters().charAt(0);
	}

}
