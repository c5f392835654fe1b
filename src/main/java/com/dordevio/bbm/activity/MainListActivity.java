/*
 * Shows a paged feed of help-buy posts in a pull-to-refresh list and lets the user vote on polls,
 * open images and goods, and take moderator actions. Loading uses a cursor: getHelpList sends the
 * fid of the last loaded post as the page key, getData appends the parsed posts and moves pid
 * forward, and onLoad clears the finished flag that blocks overlapping requests. An empty pid
 * means "start over", so the next response replaces the whole list. Three other requests run from
 * onCreate: one shows an event dialog, one sets the unread-message dot, and one sends a vote.
 * Voting changes the local model before its request is sent. The shield dialog and the event
 * dialog share one dialog field.
 */
package com.dordevio.bbm.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.model.VoteModel;
import com.dordevio.bbm.utils.DateUtil;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.utils.ViewHelper;
import com.dordevio.bbm.widget.CircularImage;
import com.dordevio.bbm.widget.LabelImageView;
import com.dordevio.bbm.widget.VoteView;
import com.dordevio.bbm.widget.XListView;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainListActivity extends BaseFragmentActivity implements
		XListView.IXListViewListener {

	private static final String TAG = "MainListActivity";

	private Context context;
	private XListView listView;
	private GoogleCardsAdapter mGoogleCardsAdapter;
	/**
	 * Paging cursor sent as the "page" parameter. getData sets it to the fid of the last post it
	 * parsed. Resetting it to "" makes the next getData clear the adapter before adding posts, and
	 * makes onStart load the first page again.
	 */
	private String pid = "";// 下一步数据库查询需要的，也就是当前列表最后一条记录的fid
	/**
	 * Set when a list response returns code 1. onLoad passes it to the list header as the last
	 * refresh time.
	 */
	private String lastRefreshTime = "";// 刷新时需要的
	private String[] images;// 感谢的文字
	/**
	 * Shared by the shield dialog and the event dialog. Each one dismisses whatever is showing
	 * here before it creates its own, so only one of them is open at a time.
	 */
	private Dialog dialog = null;
	/**
	 * Set to false when getHelpList starts and back to true in onLoad. onRefresh and onLoadMore
	 * ignore gestures while it is false, so only one list request is in flight at a time.
	 */
	private boolean finished = true;// 网络请求是否已完成
	/**
	 * A TextView from the layout that getView uses to measure how many lines a post's text takes
	 * before it sizes the real card text.
	 */
	private TextView tvUse;
	/**
	 * Saved list position and the top offset of the first visible child. They are captured when
	 * scrolling settles and restored in onResume. A position of -1 means nothing has been saved
	 * yet.
	 */
	private int position = -1;// 记录listView位置
	private int scrolledY = -1;// 记录listView上一个item被遮挡的值

	/**
	 * Unread counts filled in from the notify-count response. Within this class they are only
	 * stored and exposed through the getters and setters.
	 */
	private Integer messageFriendNumber = 0;// 关注信息个数
	private Integer messageNewNumber = 0;// 新信个数
	private Integer messageAtNumber = 0;// @信息个数
	private ImageView ivPoint;// 消息那里的那个点
	/**
	 * Event page address taken from the settings response. The event icon reopens the dialog with
	 * it later. It stays "" until that response switches the event on.
	 */
	private String actionUrl = ""; // 活动url

	/**
	 * Convenience launcher that starts this activity from any context with a plain intent.
	 */
	public static void actionToMainListActivity(Context context) {
		Intent intent = new Intent(context, MainListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.main_list_activity);
		Log.e(TAG, "onCreate");
		AppApplication.getInstance().addActivity(this);
		// Starts the asynchronous check for the event dialog. Its callback runs after
		// setContentView, so looking up the event icon by id is valid there.
		isShowActivityDialog();
		// listView 的适配器

		tvUse = (TextView) findViewById(R.id.tv_use);

		listView = (XListView) findViewById(R.id.main_list_lv);
		// Pull refresh and load-more stay off until the first list response reaches onLoad, which
		// turns both on. This stops the user from pulling before any page exists.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Records the position only when scrolling stops. The first child's top is
				// negative when that item is partly scrolled off, for example -40 if 40 px are
				// hidden. With no children the offset is 0.
				if (scrollState == SCROLL_STATE_IDLE) {
					position = listView.getFirstVisiblePosition();

					View v = listView.getChildAt(0);
					scrolledY = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		// The card adapter is wrapped in the swing-in animation adapter. The wrapper gets the list
		// view and starts animating after a 300 ms delay. The list is bound to the wrapper, while
		// all data changes go through mGoogleCardsAdapter.
		mGoogleCardsAdapter = new GoogleCardsAdapter(this);
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
				mGoogleCardsAdapter);
		swingBottomInAnimationAdapter.setInitialDelayMillis(300);
		swingBottomInAnimationAdapter.setAbsListView(listView);
		listView.setAdapter(swingBottomInAnimationAdapter);
		images = getResources().getStringArray(R.array.thanks_text);

		// 添加主页的活动ImageView
		ImageView ivAction = (ImageView) findViewById(R.id.iv_action);
		ivAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reopens the event dialog with the address saved by the settings callback. Before
				// that callback sets it, actionUrl is "".
				showActivityDialog(actionUrl);
			}
		});

		// 将消息那个小图标的跳转
		ImageView ivMessage = (ImageView) findViewById(R.id.iv_message);
		ivMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MessageMainActivity.class);
				startActivity(intent);
				// Hides the red unread dot as soon as the message screen is opened, whatever the
				// counts were.
				ivPoint.setVisibility(View.GONE);
			}
		});
		ivPoint = (ImageView) findViewById(R.id.iv_point);

		// The loading dialog opened here is closed by every outcome of getHelpList: success, error
		// code, parse exception and network failure. The first getHelpList call itself comes from
		// onStart, because pid is still empty then.
		showRequestDialog(getString(R.string.loading));
		getMessageDate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppApplication.getInstance().deleteActivity(this);
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// A refresh resets the cursor so getData clears the adapter and the list is rebuilt from
		// the newest posts.
		if (true == finished) {
			pid = "";
			getHelpList("");
		}
	}

	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore() {
		// Loads the next page after the last loaded post, using the current pid as the key.
		if (true == finished) {
			getHelpList(pid);
		}
	}

	/**
	 * Runs after every list response, good or bad. It clears the busy flag, stops both header and
	 * footer spinners, and enables pulling in both directions.
	 */
	private void onLoad() {
		finished = true;
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setRefreshTime(lastRefreshTime);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e(TAG, "onStart");
		// Loads the first page only while no page has been parsed yet. When an earlier load added
		// no posts, pid is still empty, so the load is retried on each start.
		if (pid.isEmpty()) {
			getHelpList("");
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");
		// Restores the saved position and offset. onPause updates only the position, so the offset
		// is the one captured when scrolling last settled.
		if (position != -1) {
			listView.setSelectionFromTop(position, scrolledY);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		position = listView.getFirstVisiblePosition();
	}

	/**
	 * Jumps to the top, resets the cursor so the next response replaces the list, and clears the
	 * saved scroll state so onResume returns to the top.
	 */
	public void reloadFromTop() {
		listView.setSelection(0);
		pid = "";
		getHelpList("");
		position = 0;
		scrolledY = 0;
	}

	/**
	 * 更改帮买列表信息
	 * 
	 * @param helpBuy
	 */
	public void changeHelpBuyMessage(HelpBuy helpBuy) {
		// Finds the matching post with HelpBuy's equality and swaps in the new object. When no
		// post matches, indexOf gives -1 and nothing changes.
		int number = mGoogleCardsAdapter.indexOf(helpBuy);
		if (number >= 0) {
			mGoogleCardsAdapter.set(number, helpBuy);
		}
	}

	/**
	 * Scrolls to the first card and resets the saved state, without reloading any data.
	 */
	public void toTop() {
		listView.setSelection(0);
		position = 0;
		scrolledY = 0;
		Log.e(TAG, "toTop");
	}

	/**
	 * 图片显示的方法
	 * 
	 * @param postion
	 * @param layImage
	 * @param images
	 */
	private void showImage(final int postion, final LinearLayout layImage,
			final String[] images) {
		// Clears the container first because getView reuses rows, and a recycled row may still
		// hold the previous post's images.
		layImage.removeAllViews();
		layImage.setVisibility(View.VISIBLE);
		ArrayList<ImageView> voteImageViews = new ArrayList<ImageView>();
		for (int i = 0; i < images.length; i++) {
			final ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			layImage.addView(imageView);
			final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView
					.getLayoutParams();
			// A single image gets a 270×150 dp banner. Two or more images get 100 dp squares.
			// Every image after the first has a 4 dp left margin.
			if (images.length == 1) {
				final int height = ViewHelper.dip2px(context, 150);
				final int width = ViewHelper.dip2px(context, 270);
				lp.height = height;
				lp.width = width;
			} else {
				final int width = ViewHelper.dip2px(context, 100);
				lp.width = width;
				lp.height = width;
			}
			int left = ViewHelper.dip2px(context, 4);
			if (i == 0) {
				left = 0;
			}
			lp.setMargins(left, 0, 0, 0);
			imageView.setLayoutParams(lp);
			voteImageViews.add(imageView);
			// Post image paths are relative, so the image host is put in front of each one before
			// loading.
			Utils.loadImage("http://203.0.113.10:9999" + images[i], imageView);
			final int number = i;
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							ImagePagerActivity.class);
					// Passes the tapped index along with the full path array so the pager opens on
					// the same image.
					intent.putExtra("image_index", number);
					intent.putExtra("images", images);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * 图片显示的方法,使用自定义的显示商品徽章的ImageView
	 * 
	 * @param postion
	 * @param layImage
	 * @param goodsModels
	 */
	private void showLabelImage(final int postion, final LinearLayout layImage,
			final ArrayList<GoodsModel> goodsModels) {
		// Collects the image address of each goods item. These addresses are loaded as given, with
		// no host put in front as is done for post images.
		String[] images = new String[goodsModels.size()];
		for (int i = 0; i < goodsModels.size(); i++) {
			images[i] = goodsModels.get(i).getImage();
		}
		layImage.removeAllViews();
		layImage.setVisibility(View.VISIBLE);
		ArrayList<LabelImageView> voteImageViews = new ArrayList<LabelImageView>();
		for (int i = 0; i < images.length; i++) {
			final LabelImageView imageView = new LabelImageView(context);
			imageView.getImage().setScaleType(ImageView.ScaleType.CENTER_CROP);
			layImage.addView(imageView);
			final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView
					.getLayoutParams();
			if (images.length == 1) {
				final int height = ViewHelper.dip2px(context, 150);
				final int width = ViewHelper.dip2px(context, 270);
				lp.height = height;
				lp.width = width;
			} else {
				final int width = ViewHelper.dip2px(context, 100);
				lp.width = width;
				lp.height = width;
			}
			int left = ViewHelper.dip2px(context, 4);
			if (i == 0) {
				left = 0;
			}
			lp.setMargins(left, 0, 0, 0);
			imageView.setLayoutParams(lp);
			voteImageViews.add(imageView);
			Utils.loadImage(images[i], imageView.getImage());
			// Each goods image carries a badge drawable on top. A tap opens the detail screen for
			// the goods item at the same index.
			imageView.setLabel(R.drawable.goods_use_icon); // 设置现实的徽章
			final int number = i;
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GoodsMessageActivity.actionToGoodsMessageActivity(context,
							goodsModels.get(number));
				}
			});
		}
	}

	/**
	 * 显示投票的文字或是投票的方块图片
	 * 
	 * @param layVote
	 * @param isVoted
	 *            ：判断是否有投过票，0：没有投过，1：投过
	 * @param voteModels
	 */
	private void showVoteText(final int position,
			final LinearLayout layVote, String isVoted,
			final ArrayList<VoteModel> voteModels) {
		// Rebuilds the poll rows from scratch for the current row. The container's click opens the
		// vote results for this post's fid.
		layVote.removeAllViews();
		layVote.setVisibility(View.VISIBLE);
		layVote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainListActivity.this,
						VoteResultActivity.class);
				intent.putExtra("fid", mGoogleCardsAdapter
						.get(position).getFid());
				startActivity(intent);
			}
		});
		final ArrayList<VoteView> voteViews = new ArrayList<VoteView>();
		// 展示投票结果
		ArrayList<Integer> numbers = new ArrayList<Integer>();
		// Percentages are worked out only when the results will be shown: when the post is already
		// voted ("1") or when the current user matches the uid of the first option. Otherwise
		// numbers stays empty and is never indexed.
		if ("1".equals(isVoted)) {
			numbers = getNumbers(voteModels);
		}
		String user_id = PreferencesUtils.getStringPreference(context,
				"user_id", "");
		// Reads option 0, so the option list must not be empty. getView only calls this method
		// when the list size is above zero.
		if (user_id.equals(voteModels.get(0).getUid())) {
			numbers = getNumbers(voteModels);
		}
		for (int i = 0; i < voteModels.size(); i++) {
			final VoteView voteView = new VoteView(context);
			int mWidth = ViewHelper.dip2px(context, 16);
			// Each option row spans the screen width minus 16 dp and is 44 dp tall.
			voteView.setWidth(ViewHelper.getDisplayMetrics(context).widthPixels
					- mWidth);
			voteView.setTitle(voteModels.get(i).getTitle());
			layVote.addView(voteView);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) voteView
					.getLayoutParams();
			int height = ViewHelper.dip2px(context, 44);
			lp.height = height;
			voteView.setLayoutParams(lp);
			final int number = i;
			// 点击投票，切换到点击后的视图
			voteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 更改显示
					final ArrayList<VoteModel> voteModels = mGoogleCardsAdapter
							.get(position).getVoteModelArrayList();
					mGoogleCardsAdapter.get(position).getVoteModelArrayList()
							.get(number)
							.setNumber(voteModels.get(number).getNumber() + 1);
					mGoogleCardsAdapter.get(position).setVoted("1");
					ArrayList<Integer> numbers = getNumbers(voteModels);
					// voteViews holds every row by the time a tap can happen, because the loop
					// that builds them finishes before the method returns.
					for (int i = 0; i < voteViews.size(); i++) {
						voteViews.get(i).show(getVoteColor(i), numbers.get(i));
						voteViews.get(i).setClickable(false);
					}
					// 在此发送投票的请求
					doVote(voteModels.get(number).getFid(), voteModels
							.get(number).getId());
				}
			});
			// Voted posts and the poster's own posts open straight into result mode, with colors
			// and percentages and no further taps.
			if ("1".equals(isVoted)) {
				voteView.setShow(getVoteColor(i), numbers.get(i));
				voteView.setClickable(false);
			}
			if (user_id.equals(voteModels.get(0).getUid())) {
				voteView.setShow(getVoteColor(i), numbers.get(i));
				voteView.setClickable(false);
			}
			voteViews.add(voteView);
		}
	}

	/**
	 * 计算每个选项所占的投票百分比
	 * 
	 * @return
	 */
	private ArrayList<Integer> getNumbers(ArrayList<VoteModel> voteModels) {
		// Returns one whole-number percentage per option, in option order, each rounded down. For
		// counts 1 and 2 the sum is 3, which gives 33 and 66. When every count is 0, every entry
		// is 0 and no division takes place.
		ArrayList<Integer> numbers = new ArrayList<Integer>(voteModels.size());
		int sum = 0;
		for (int i = 0; i < voteModels.size(); i++) {
			sum = sum + voteModels.get(i).getNumber();
		}
		for (int i = 0; i < voteModels.size(); i++) {
			if (sum == 0) {
				numbers.add(0);
			} else {
				numbers.add(voteModels.get(i).getNumber() * 100 / sum);
			}
		}
		return numbers;
	}

	/**
	 * 获得颜色
	 * 
	 * @param number
	 * @return
	 */
	private int getVoteColor(int number) {
		// Maps options 0 to 3 to the four vote color resource ids. Any later index gets 0 instead
		// of a resource id.
		int i;
		switch (number) {
		case 0:
			i = R.color.voteColor1;
			break;
		case 1:
			i = R.color.voteColor2;
			break;
		case 2:
			i = R.color.voteColor3;
			break;
		case 3:
			i = R.color.voteColor4;
			break;
		default:
			i = 0;
			break;
		}
		return i;
	}

	/**
	 * 获取对应类型的数据
	 * 
	 * @param fid
	 */
	private void getHelpList(String fid) {
		// Marks a request as in flight. It is cleared again only through onLoad.
		finished = false;
		String tokens = PreferencesUtils.getStringPreference(context,
				"tokens", "");
		String user_id = PreferencesUtils.getStringPreference(context,
				"user_id", "");
		try {
			final RequestParams params = new RequestParams();
			params.put("uid", user_id);
			params.put("token", tokens);
			params.put("type", "");
			// Asks for 10 posts at a time. The page key is the fid of the last post, or "" for the
			// first page.
			params.put("size", "10");
			params.put("page", fid);
			// 发送网络请求，获取数据
			AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
			asyncHttpClient.get(context, "https://api.helpshop.example/feed/listfeed", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onFinish() {
							super.onFinish();
						}

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							try {
								JSONObject jsonObject = new JSONObject(content);
								int code = jsonObject.getInt("code");
								// Only code 1 counts as success. Any other code, and any parse
								// failure, still runs onLoad and closes the dialog, so the list is
								// never left locked or spinning.
								if (1 == code) {
									lastRefreshTime = DateUtil
											.getCurrentDateTime();
									JSONObject object = (JSONObject) jsonObject
											.get("data");
									getData(object);
									onLoad();
									closeRequestDialog();
								} else {
									closeRequestDialog();
									onLoad();
								}
							} catch (Exception e) {
								onLoad();
								closeRequestDialog();
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							closeRequestDialog();
							onLoad();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			closeRequestDialog();
		}
	}

	/**
	 * 解析返回的数据并添加到列表中
	 * 
	 * @param object
	 */
	private void getData(JSONObject object) {
		// An empty cursor means a fresh load, so the existing cards are dropped before the new
		// page is added.
		if (pid.isEmpty()) {
			mGoogleCardsAdapter.clear();
		}
		try {
			JSONArray list = object.getJSONArray("list");
			// Each post's base fields are read with getString. A missing key throws JSONException,
			// which ends the loop in the outer catch. Posts added before that point stay in the
			// adapter, but notifyDataSetChanged is not reached.
			for (int i = 0; i < list.length(); i++) {
				JSONObject jsonObject = (JSONObject) list.get(i);
				final HelpBuy helpBuy = new HelpBuy();
				helpBuy.setNamePerson(jsonObject.getString("nickname"));
				helpBuy.setPhotoUrl(jsonObject
						.getString("icon"));
				helpBuy.setText(jsonObject.getString("content"));
				helpBuy.setPhotoThingUrl(jsonObject
						.getString("images"));
				helpBuy.setFid(jsonObject.getString("fid"));
				helpBuy.setHelper(jsonObject.getString("helper")); // 判断是否是帮买
				helpBuy.setComment(jsonObject.getString("comment")); // 评论数
				helpBuy.setThankText(jsonObject.getString("remark"));
				helpBuy.setUserId(jsonObject.getString("user_id"));
				helpBuy.setLevel(jsonObject.getString("level"));
				helpBuy.setTime(jsonObject.getString("showtime"));
				helpBuy.setState(jsonObject.getString("state"));
				helpBuy.setVoted(jsonObject.getString("isvoted"));
				// 得到商品
				try {
					// Goods are parsed in their own try. A bad products array leaves the goods
					// list unset for this post only, without dropping the post.
					JSONArray goodsJson = jsonObject.getJSONArray("products");
					ArrayList<GoodsModel> goodsModels = new ArrayList<GoodsModel>();
					for (int j = 0; j < goodsJson.length(); j++) {
						JSONObject product = (JSONObject) goodsJson.get(j);
						GoodsModel goodsModel = new GoodsModel();
						goodsModel.setId(product.getString("pid"));
						goodsModel.setUrl(product.getString("url"));
						goodsModel.setPrice(product.getString("price"));
						goodsModel.setImage(product.getString("imgurl"));
						goodsModel.setText(product.getString("title"));
						goodsModels.add(goodsModel);
					}
					helpBuy.setGoodsModelList(goodsModels);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 得到投票数据,得到了所有的投票
				try {
					// Votes are parsed the same way. A non-numeric "ding" count throws
					// NumberFormatException, which is caught here and drops the whole poll for
					// that post.
					JSONArray votes = jsonObject.getJSONArray("votes");
					ArrayList<VoteModel> voteModels = new ArrayList<VoteModel>();
					for (int j = 0; j < votes.length(); j++) {
						JSONObject vote = (JSONObject) votes.get(j);
						VoteModel voteModel = new VoteModel();
						voteModel.setId(vote.getString("vid"));
						voteModel.setFid(vote.getString("fid"));
						voteModel.setTitle(vote.getString("value"));
						voteModel.setNumber(Integer.parseInt(vote
								.getString("ding")));
						// 一个判断投票的东西
						voteModel.setUid(vote.getString("uid"));
						voteModels.add(voteModel);
					}
					helpBuy.setVoteModelArrayList(voteModels);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 是否有@用户
				JSONArray atArray = null;
				// A missing "atuser" key only leaves atArray null, in which case no mention list
				// is set.
				try {
					atArray = jsonObject.getJSONArray("atuser");
				} catch (Exception e) {
				}
				ArrayList<Friend> friends = new ArrayList<Friend>();
				if (atArray != null) {
					for (int j = 0; j < atArray.length(); j++) {
						JSONObject atUser = (JSONObject) atArray.get(j);
						Friend friend = new Friend();
						friend.setUid(atUser.getString("uid"));
						friend.setPhotoUrl(atUser.getString("icon"));
						friends.add(friend);
					}
					helpBuy.setAtUserList(friends);
				}

				mGoogleCardsAdapter.add(helpBuy);

				// Moves the cursor forward with each post, so after the loop it holds the fid of
				// the last post in this page.
				pid = jsonObject.getString("fid");
			}
			mGoogleCardsAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 投票的网络请求
	 * 
	 * @param fid
	 * @param id
	 */
	private void doVote(String fid, String id) {
		// Sends the vote for option id of post fid. The response code is read but has no effect,
		// and a network failure is ignored.
		String tokens = PreferencesUtils.getStringPreference(context,
				"tokens", "");
		String user_id = PreferencesUtils.getStringPreference(context,
				"user_id", "");
		try {
			final RequestParams params = new RequestParams();
			params.put("uid", user_id);
			params.put("token", tokens);
			params.put("fid", fid);
			params.put("id", id);
			// 发送网络请求，获取数据
			AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
			asyncHttpClient.get(context, "https://api.helpshop.example/feed/voted", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onFinish() {
							super.onFinish();
						}

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							try {
								JSONObject jsonObject = new JSONObject(content);
								jsonObject.getInt("code");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			closeRequestDialog();
		}
	}

	/**
	 * 删除（封）
	 * 
	 * @param id
	 */
	private void doShield(final long id, final ImageView ivShield) {
		String tokens = PreferencesUtils.getStringPreference(context,
				"tokens", "");
		String user_id = PreferencesUtils.getStringPreference(context,
				"user_id", "");
		try {
			final RequestParams params = new RequestParams();
			params.put("uid", user_id);
			params.put("token", tokens);
			// The id argument is the adapter position. The post's fid at that position is what
			// gets sent.
			params.put("id", mGoogleCardsAdapter.get((int) id).getFid());
			// 发送网络请求，获取数据
			AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
			asyncHttpClient.get(context, "https://api.helpshop.example/feed/disable", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onFinish() {
							super.onFinish();
						}

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							try {
								JSONObject jsonObject = new JSONObject(content);
								int code = jsonObject
										.getInt("code");
								// On success the shield mark is shown at once, and the state is
								// set to "-2" so that getView keeps showing the mark when the row
								// is rebound.
								if (1 == code) {
									ivShield.setVisibility(View.VISIBLE);
									mGoogleCardsAdapter.get((int) id).setState(
											"-2");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			closeRequestDialog();
		}
	}

	/**
	 * 显示删除（封）对话框
	 */
	private void showShieldDialog(final long id, final ImageView ivShield) {
		final HelpBuy buy = mGoogleCardsAdapter.get((int) id);
		// Dismisses any dialog that is already open, including the event dialog, because both use
		// the same field.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.dialog_main_list_manger);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog window is sized to 80% of the screen width.
		lp.width = (int) (0.8 * Utils.getScreenWidth(context));
		Button btDelete = (Button) dialog.findViewById(R.id.bt_delete);
		btDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the request and closes the dialog without waiting for the result. The
				// mark appears only if the response code is 1.
				doShield(id, ivShield);
				dialog.dismiss();
			}
		});
		Button btCancel = (Button) dialog.findViewById(R.id.bt_cancel);
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialog = null;
			}
		});
		dialog.show();
	}

	/**
	 * Card adapter for the list. Each row shows a post's author, level, text, comment count, poll
	 * and images, and wires the taps for details, profiles and moderation.
	 */
	private class GoogleCardsAdapter extends ArrayAdapter<HelpBuy> {

		private final Context mContext;

		public GoogleCardsAdapter(final Context context) {
			mContext = context;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			// A fresh holder is allocated on every call. It is replaced by the row's tag when the
			// view is recycled, so every field it holds is set before use.
			Holder holder = new Holder();
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.main_list_item_layout, parent, false);
				holder.ivPhoto = (CircularImage) view
						.findViewById(R.id.iv_person_photo);
				holder.tvName = (TextView) view.findViewById(R.id.tv_name);
				holder.tvTime = (TextView) view.findViewById(R.id.tv_time);
				holder.tvHelpNumber = (TextView) view
						.findViewById(R.id.tv_comment_number);
				holder.ivLevel = (ImageView) view.findViewById(R.id.iv_level);
				holder.tvText = (TextView) view
						.findViewById(R.id.tv_text);
				holder.layVoteTexts = (LinearLayout) view
						.findViewById(R.id.lay_vote_text);
				holder.layImages = (LinearLayout) view
						.findViewById(R.id.lay_image);
				holder.line = view.findViewById(R.id.vote_line);
				holder.ivShield = (ImageView) view.findViewById(R.id.iv_shield);
				holder.ivHelper = (ImageView) view.findViewById(R.id.iv_helper);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			HelpBuy model = mGoogleCardsAdapter.get(position);
			view.setBackgroundResource(R.drawable.help_buy_bg_x);

			// 跳转到帮买详情
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener reads the post by position when tapped, and sends both its fid
					// and the whole post to the detail screen.
					Intent intent = new Intent(context,
							HelpBuyMessageActivity.class);
					intent.putExtra("from", 1);
					intent.putExtra("fid", mGoogleCardsAdapter.get(position)
							.getFid());
					intent.putExtra("helpBuy", mGoogleCardsAdapter.get(position));
					startActivity(intent);
				}
			});
			// 删除dialog
			final HelpBuy helpBuy = model;
			final ImageView ivShield = holder.ivShield;
			// Long press reaches moderation only when the stored "gid" is "1". It returns true
			// then to consume the press, and false otherwise.
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// 得到管理员权限
					String gid = PreferencesUtils.getStringPreference(context,
							"gid", "0");
					if ("1".equals(gid)) {
						showShieldDialog(position, ivShield);
						return true;
					}
					return false;
				}
			});
			// 显示用户等级
			holder.ivLevel.setImageResource(Utils.getMyDrawable(Utils
					.getLevel(model.getLevel())));
			// 显示头像和用户名字
			holder.tvName.setText(model.getNamePerson());
			// Avatar paths are relative, like post images, so the image host is added in front.
			// Both the name and the avatar open the author's profile.
			Utils.loadImage("http://203.0.113.10:9999" + model.getPhotoUrl(),
					holder.ivPhoto);
			holder.tvName.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FriendActivity.actionToFriendActivity(context, helpBuy.getUserId());
				}
			});
			holder.ivPhoto.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FriendActivity.actionToFriendActivity(context, helpBuy.getUserId());
						}
					});
			// 显示文字
			if (model.getHelper().isEmpty()) {
				// The helper badge shows whenever the post's "helper" value is not empty.
				holder.ivHelper.setVisibility(View.GONE);
			} else {
				holder.ivHelper.setVisibility(View.VISIBLE);
			}
			holder.tvText.setText(model.getText());
			// Measures the text in tvUse and uses that line count to size the card text.
			tvUse.setText(model.getText());
			int lines = tvUse.getLineCount();
			holder.tvText.setMaxLines(5);
			// Short, text-only posts (fewer than 3 lines with no poll, goods or photos) reserve 3
			// lines so the card keeps a minimum height. Photo strings that are "" or the literal
			// "null" count as no photos.
			if (lines < 3 && model.getVoteModelArrayList().size() <= 0
					&& model.getGoodsModelList().size() <= 0
					&& (model.getPhotoThingUrl().isEmpty() ||"null".equals(model.getPhotoThingUrl()))) {
				holder.tvText.setLines(3);
			} else {
				// In all other cases the measured count is used, capped at 5. For example, 7
				// measured lines are shown as 5.
				holder.tvText.setLines(lines);
				if (5 < lines) {
					holder.tvText.setLines(5);
				}
			}
			// 显示评论时间，评论数
			holder.tvTime.setText(model.getTime());
			
			holder.tvHelpNumber.setText(model.getComment() + getString(R.string.help_buy_comment_number));
			// 删除标记
			if ("-2".equals(model.getState())) {
				// State "-2" marks a shielded post. doShield sets the same value locally.
				holder.ivShield.setVisibility(View.VISIBLE);
			} else {
				holder.ivShield.setVisibility(View.GONE);
			}
			// 是否显示投票列表
			if (model.getVoteModelArrayList().size() > 0) {
				// Because rows are reused, both branches set the poll container's visibility. The
				// empty branch also clears the container so the previous post's poll cannot show
				// through.
				holder.line.setVisibility(View.VISIBLE);
				showVoteText(position, holder.layVoteTexts, model.getVoted(),
						model.getVoteModelArrayList());
			} else {
				holder.layVoteTexts.setVisibility(View.GONE);
				holder.line.setVisibility(View.GONE);
				holder.layVoteTexts.removeAllViews();
			}
			// 显示图片
			if (model.getGoodsModelList().size() > 0) {
				// Goods images take priority. Post photos are shown only when there are no goods.
				// Photos come as one comma-separated string of paths.
				showLabelImage(position, holder.layImages,
						model.getGoodsModelList());
			} else {
				if (!model.getPhotoThingUrl().isEmpty() &&!"null".equals(model.getPhotoThingUrl())) {
					String[] images = model.getPhotoThingUrl().split(",");
					showImage(position, holder.layImages, images);
				} else {
					holder.layImages.setVisibility(View.GONE);
					holder.layImages.removeAllViews();
				}
			}
			return view;
		}
	}

	/**
	 * View cache stored in each row's tag so that getView can skip repeated findViewById lookups.
	 */
	private class Holder {
		CircularImage ivPhoto;
		ImageView ivHelper; // 是否是帮买，添加的这个图标
		TextView tvName;
		TextView tvTime;
		TextView tvHelpNumber;
		ImageView ivLevel;
		TextView tvText;
		LinearLayout layVoteTexts;
		LinearLayout layImages;
		ImageView ivShield;
		View line;
	}

	/**
	 * 得到有关消息的网络数据
	 */
	private void getMessageDate() {
		// POSTs the token and uid and reads three unread counts from "data". A missing key or a
		// non-numeric count is caught below, and the dot stays as it was.
		try {
			String token = PreferencesUtils.getStringPreference(context,
					"tokens", "");
			String uid = PreferencesUtils.getStringPreference(context,
					"user_id", "");
			// 封装参数
			RequestParams params = new RequestParams();
			params.put("token", token);
			params.put("uid", uid);
			// 得到网络请求
			AsyncHttpClient httpClient = new AsyncHttpClient();
			// 开始请求
			httpClient.post(this, "https://api.helpshop.example/user/getnotifycount", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onFinish() {
							super.onFinish();
						}

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							try {
								JSONObject jsonObject = new JSONObject(content);
								int code = jsonObject
										.getInt("code");
								if (1 == code) {
									JSONObject data = jsonObject
											.getJSONObject("data");
									Integer followerCount = Integer
											.parseInt(data
													.getString("unread_follower"));
									setMessageFriendNumber(followerCount);
									Integer commentCount = Integer
											.parseInt(data
													.getString("unread_comment"));
									setMessageNewNumber(commentCount);
									Integer atCount = Integer
											.parseInt(data
													.getString("unread_atme"));
									// The red dot is only turned on here, when the three counts
									// add up to more than zero. It is hidden again by the message
									// icon's click.
									setMessageAtNumber(atCount);
									// 判断是否出现小红点
									if (followerCount + commentCount + atCount > 0) {
										// 出现小红点
										ivPoint.setVisibility(View.VISIBLE);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							error.printStackTrace();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Integer getMessageAtNumber() {
		return messageAtNumber;
	}

	public void setMessageAtNumber(Integer messageAtNumber) {
		this.messageAtNumber = messageAtNumber;
	}

	public Integer getMessageFriendNumber() {
		return messageFriendNumber;
	}

	public void setMessageFriendNumber(Integer messageFriendNumber) {
		this.messageFriendNumber = messageFriendNumber;
	}

	public Integer getMessageNewNumber() {
		return messageNewNumber;
	}

	public void setMessageNewNumber(Integer messageNewNumber) {
		this.messageNewNumber = messageNewNumber;
	}

	/**
	 * Lets other code show the unread dot without a new count request.
	 */
	public void setPointShow() {
		ivPoint.setVisibility(View.VISIBLE);
	}

	/**
	 * 判断是否展示活动界面
	 */
	private void isShowActivityDialog() {
		// Asks the settings service for the "activity_comeon" key using the stored uid and token.
		String tokens = PreferencesUtils.getStringPreference(context,
				"tokens", "");
		String user_id = PreferencesUtils.getStringPreference(context,
				"user_id", "");
		try {
			final RequestParams params = new RequestParams();
			params.put("uid", user_id);
			params.put("token", tokens);
			params.put("key", "activity_comeon");
			// 发送网络请求
			AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
			asyncHttpClient.get(context, "https://api.helpshop.example/other/getsettings", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onFinish() {
							super.onFinish();
						}

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							Log.e(TAG, "content is " + content);
							try {
								JSONObject jsonObject = new JSONObject(content);
								int code = jsonObject
										.getInt("code");
								if (1 == code) {
									// A data value of 1 shows the event icon, stores the event
									// address and opens the dialog. Any other value leaves the
									// icon as the layout set it.
									int value = jsonObject.getInt("data");
									// 1表示打开，0表示不打开
									if (1 == value) {
										ImageView ivAction = (ImageView) findViewById(R.id.iv_action);
										ivAction.setVisibility(View.VISIBLE);
										actionUrl = jsonObject
												.getString("url");
										showActivityDialog(actionUrl);
									}
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							error.printStackTrace();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 展示活动的dialog
	 * 
	 * @param url
	 */
	private void showActivityDialog(String url) {
		// Closes any open dialog first, including the shield dialog, since both share the field.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.dialog_activity);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		int width = Utils.getScreenWidth(context);
		int height = Utils.getScreenHeight(context);
		// The dialog takes 80% of the screen width and 60% of its height.
		lp.width = (int) (0.8 * width);
		lp.height = (int) (0.6 * height);

		ImageView ivDelete = (ImageView) dialog.findViewById(R.id.iv_close);
		// The close icon dismisses the dialog but leaves the field set. The next dialog will
		// dismiss it again, which does no harm.
		ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		WebView webView = (WebView) dialog.findViewById(R.id.web_view_activity);
		// JavaScript is enabled for the event page. The client sends links that match the partner
		// prefix to an external viewer with ACTION_VIEW and returns true so the WebView skips
		// them. Every other link returns false and loads inside the dialog.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String murl) {
				// 合作商城的链接交给浏览器打开
				boolean result = false;
				if (murl.contains("http://www.partner-store.example/")) {
					Uri uri = Uri.parse(murl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					result = true;
				}
				return result;
			}
		});
		// 这里进行跳转
		webView.loadUrl(url);
		// The page load is started before the dialog is shown, so the page can begin loading while
		// the dialog opens.
		dialog.show();
	}

}
