/*
 * Shows feed posts in a staggered grid that are fetched from a list endpoint, either for everyone
 * or, when a non-empty uid argument is given, requested with that id and with the header hidden.
 * onCreateView wires the views and listeners. onActivityCreated, pull-to-refresh and RefreshEvent
 * each load the first page through loadFeels, while loadMore asks for the next page keyed by the
 * last item's id. parseFeels turns a response into FeelModel objects and either replaces or
 * extends the adapter's data. The static helpers and nested listeners receive the fragment
 * explicitly and share its feelModels, dialog and hasMore fields.
 */
package com.dordevio.bbm.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.ShowFeelMessageActivity;
import com.dordevio.bbm.adapter.FeelAdapter;
import com.dordevio.bbm.event.RefreshEvent;
import com.dordevio.bbm.http.HttpHelper;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.model.FeelModel;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.utils.AccountUtils;
import com.dordevio.bbm.utils.PreferenceUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.widget.WaterView.StaggeredGridView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowFeelFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	private TextView titleView;
	private ImageView backView;
	private TextView actionView;

	private StaggeredGridView gridView = null;
	FeelAdapter feelAdapter = null;
	SwipeRefreshLayout refreshLayout; // 下拉刷新组件
	/**
	 * Starts false, so loadMore does nothing before the first successful parse. loadMore clears it
	 * and parseFeels sets it again, so only one next-page request is in flight at a time.
	 */
	boolean hasMore = false; // 是否可以加载更多

	/**
	 * The same list is handed to the adapter, and grid positions are used directly as indexes into
	 * it by the click, dialog and delete code.
	 */
	LinkedList feelModels;

	IWXAPI wxApi;
	private String uid = "";
	/**
	 * Holds the operate dialog that is showing, or null; showFeelDialog replaces it and
	 * clearDialog drops it.
	 */
	Dialog dialog = null;
	Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		// This registration is undone by the matching call in onDestroyView, so the two must stay
		// paired.
		de.greenrobot.event.EventBus.getDefault().register(this);
		wxApi = WXAPIFactory.createWXAPI(getActivity(),
				"YOUR_WEIXIN_APP_ID", false);
		wxApi.registerApp("YOUR_WEIXIN_APP_ID");

		View view = inflater.inflate(R.layout.fragment_show_feel, container,
				false);
		
		// getArguments() is null when the fragment was created without a bundle. The exception
		// that follows is caught here, which leaves uid empty and the header visible.
		try {
			if (getArguments().getString("uid") != null 
					&& !getArguments().getString("uid").isEmpty()) {
				uid = getArguments().getString("uid");
				
				View headerLayout = view.findViewById(R.id.header_layout);
				headerLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		backView = (ImageView) view.findViewById(R.id.header_left);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new BackClickListener(this));

		titleView = (TextView) view.findViewById(R.id.header_title);
		titleView.setText(getString(R.string.new_feel));

		actionView = (TextView) view.findViewById(R.id.header_right);
		actionView.setText(getString(R.string.pubish_));
		actionView.setVisibility(View.VISIBLE);
		actionView.setOnClickListener(new PublishClickListener(this));

		gridView = (StaggeredGridView) view
				.findViewById(R.id.staggeredGridView1);
		feelModels = new LinkedList();
		feelAdapter = new FeelAdapter(this, getActivity(), feelModels);
		gridView.setAdapter(feelAdapter);
		feelAdapter.notifyDataSetChanged();

		gridView.setOnItemClickListener(new ItemClickListener(this));
		// The long-press menu is attached only when the requested list id equals the logged-in
		// user's id, so share and delete are offered only on that list.
		if (!uid.isEmpty()) {
			if (uid.equals(AccountUtils.getUserId(context))) {
				gridView.setOnItemLongClickListener(new ItemLongClickListener(this));
			}
		}

		refreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.refresh_layout);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorScheme(R.color.refresh_color_one,
				R.color.refresh_color_two, R.color.refresh_color_three,
				R.color.refresh_color_four);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads the first page, keyed by an empty string, once the host activity exists.
		loadFeels("");
	}

	/**
	 * Sends the logged-in user id and token from preferences plus a page key. An empty fid means
	 * the first page; otherwise it is the id of the last shown item. Any exception while building
	 * or sending the request goes to onRequestError.
	 */
	private void loadFeels(String fid) {
		String tokens = PreferenceUtils.getString(context,
				"tokens", "");
		String userId = PreferenceUtils.getString(context,
				"user_id", "");
		try {
			RequestParams params = new RequestParams();
			params.put("uid", userId);
			params.put("token", tokens);
			params.put("page", fid);
			// The list owner's id is added only for a uid-specific list; the general feed sends no
			// id.
			if (!uid.isEmpty()) {
				params.put("id", uid);
			}

			HttpHelper helper = new HttpHelper();
			// fid travels with the callback; parseFeels clears existing items only when its page
			// argument is empty.
			helper.request(context, "https://api.app.example/xinde/list", params, new FeelListCallback(this, fid));
		} catch (Exception e) {
			e.printStackTrace();
			onRequestError();
		}
	}

	/**
	 * 加载更多
	 */
	public final void loadMore() {
		// Example: with items "11", "12", "13" loaded and hasMore true, this requests page "13"
		// and sets hasMore false, so repeated calls send nothing until the next parse succeeds.
		if (hasMore) {
			loadFeels(((FeelModel) feelModels.get(feelModels.size() - 1))
					.getId());
			hasMore = false;
		}
	}

	/**
	 * 显示操作对话框（分享、删除、取消）
	 */
	static void showFeelDialog(ShowFeelFragment fragment, long position) {
		FeelModel model = (FeelModel) fragment.feelModels.get((int) position);
		// Dismisses any earlier dialog first so only one operate dialog exists at a time.
		if (fragment.dialog != null) {
			fragment.dialog.dismiss();
			fragment.dialog = null;
		}
		fragment.dialog = new Dialog(fragment.getActivity(), R.style.dialog_style);
		fragment.dialog.setContentView(R.layout.dialog_feel_operate);
		// The dialog is 80% of the screen width, e.g. 1080 px gives 864 px.
		fragment.dialog.getWindow().getAttributes().width = (int) (Utils
				.getScreenWidth(fragment.getActivity()) * 0.8);
		((Button) fragment.dialog.findViewById(R.id.share_friend))
				.setOnClickListener(new FriendShareClickListener(fragment, model));
		((Button) fragment.dialog.findViewById(R.id.share_timeline))
				.setOnClickListener(new TimelineShareClickListener(fragment, model));
		((Button) fragment.dialog.findViewById(R.id.delete))
				.setOnClickListener(new DeleteClickListener(fragment, position));
		((Button) fragment.dialog.findViewById(R.id.cancel))
				.setOnClickListener(new CancelClickListener(fragment));
		fragment.dialog.show();
	}

	/**
	 * 解析心得列表，page 为空时先清空已有数据
	 */
	static void parseFeels(ShowFeelFragment fragment, JSONObject object, String page) {
		List list = new ArrayList();
		try {
			JSONArray dataArray = object.getJSONArray("data");
			// xid, images, width, height, ding and icon are required. A missing one throws
			// JSONException and abandons the whole response: nothing is added, the spinner keeps
			// running and hasMore is left unchanged.
			for (int index = 0; index < dataArray.length(); index++) {
				JSONObject item = (JSONObject) dataArray.get(index);
				FeelModel model = new FeelModel();
				model.setId(item.getString("xid"));
				model.setPhotoUrl(item.getString("images"));
				model.setWidth(item.getInt("width"));
				model.setHeight(item.getInt("height"));
				model.setCommentNumber(item.getString("ding"));
				// Content is optional; without it the model keeps its default empty string and is
				// still added.
				try {
					model.setContent(item.getString("content"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				Friend friend = new Friend();
				friend.setPhotoUrl(item.getString("icon"));
				model.setFriend(friend);
				list.add(model);
			}
			// An empty page replaces the shown items (first load or refresh); any other page, such
			// as "13", appends after them.
			if (page.equals("")) {
				fragment.feelAdapter.clear();
			}
			fragment.feelAdapter.addAll(list);
			fragment.feelAdapter.notifyDataSetChanged();
			fragment.refreshLayout.setRefreshing(false);
			// Set even when the data array is empty, so the next loadMore still sends a request.
			fragment.hasMore = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the id of the item at position and passes position to DeleteCallback. Nothing is
	 * removed from the local list here, and any exception goes to onRequestError.
	 */
	static void deleteFeel(ShowFeelFragment fragment, long position) {
		try {
			RequestParams params = new RequestParams();
			String tokens = PreferenceUtils.getString(fragment.getActivity(), "tokens", "");
			params.put("uid", PreferenceUtils.getString(fragment.getActivity(), "user_id", ""));
			params.put("token", tokens);
			params.put("id", ((FeelModel) fragment.feelModels.get((int) position)).getId());
			new HttpHelper().request(fragment.getActivity(),
					"https://api.app.example/xinde/delete", params,
					new DeleteCallback(fragment, position));
		} catch (Exception e) {
			fragment.onRequestError();
		}
	}

	/**
	 * Example: prefix "a" at 42 ms gives "a42".
	 */
	static String appendTimestamp(String prefix) {
		return prefix + System.currentTimeMillis();
	}

	/**
	 * Always returns null. Clearing the field after a dismiss keeps the next showFeelDialog from
	 * dismissing a stale dialog.
	 */
	static Dialog clearDialog(ShowFeelFragment fragment) {
		fragment.dialog = null;
		return null;
	}

	@Override
	public void onRefresh() {
		// A pull-down refresh reloads the first page, which replaces the list in parseFeels.
		loadFeels("");
	}

	/*--------------------------------------事件 --------------------------------------*/

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		de.greenrobot.event.EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus delivers this on the main thread because of the onEventMainThread name; each
	 * RefreshEvent reloads the first page.
	 */
	public void onEventMainThread(RefreshEvent event) {
		loadFeels("");
	}

	/*------------------------- 列表和对话框的监听（同包 GroupBuyFragment 有同名类） -------------------------*/

	static class ItemClickListener implements StaggeredGridView.OnItemClickListener {
		private final ShowFeelFragment fragment;

		ItemClickListener(ShowFeelFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
			FeelModel model = (FeelModel) fragment.feelModels.get(position);
			// Opens the detail screen for the tapped item's id.
			ShowFeelMessageActivity.start(fragment.getActivity(), model.getId(), "0");
		}
	}

	static class ItemLongClickListener implements StaggeredGridView.OnItemLongClickListener {
		private final ShowFeelFragment fragment;

		ItemLongClickListener(ShowFeelFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public boolean onItemLongClick(StaggeredGridView parent, View view, int position, long id) {
			showFeelDialog(fragment, position);
			return true;
		}
	}

	static class DeleteClickListener implements View.OnClickListener {
		private final ShowFeelFragment fragment;
		private final long position;

		DeleteClickListener(ShowFeelFragment fragment, long position) {
			this.fragment = fragment;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The delete request is sent before the dialog is dismissed, then the field is
			// cleared.
			deleteFeel(fragment, position);
			fragment.dialog.dismiss();
			clearDialog(fragment);
		}
	}

	static class CancelClickListener implements View.OnClickListener {
		private final ShowFeelFragment fragment;

		CancelClickListener(ShowFeelFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(View v) {
			// Closes the dialog without changing any data.
			fragment.dialog.dismiss();
			clearDialog(fragment);
		}
	}

}
