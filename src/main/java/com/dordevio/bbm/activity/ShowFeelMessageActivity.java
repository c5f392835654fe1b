/*
 * Shows one post with its photo, author, likes and a paged comment list, and lets the user comment
 * on the post, reply to a comment, delete their own comment, like the post, report it or share it
 * to WeChat. onCreate wires the views and starts two requests, one for the first comment page and
 * one for the post detail. The detail response is parsed by parseFeel into feel and then rendered
 * by showFeel, which also builds the more-menu popup and the photo labels. Comments arrive in
 * pages keyed by the cid of the last comment parsed (lastCid); a send, a refresh or the first load
 * empties that cursor so the next page replaces the list instead of extending it. canLoad keeps
 * pull-to-refresh and load-more from starting while a comment request is still in flight.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.adapter.CommentAdapter;
import com.dordevio.bbm.http.HttpHelper;
import com.dordevio.bbm.http.RequestCallBack;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.model.FeelModel;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.model.LabelModel;
import com.dordevio.bbm.utils.ApiClient;
import com.dordevio.bbm.utils.AppUtils;
import com.dordevio.bbm.utils.DensityUtils;
import com.dordevio.bbm.utils.LogUtils;
import com.dordevio.bbm.utils.PreferenceUtils;
import com.dordevio.bbm.utils.ShareDialog;
import com.dordevio.bbm.utils.AccountUtils;
import com.dordevio.bbm.widget.CircularImage;
import com.dordevio.bbm.widget.ClearEditText;
import com.dordevio.bbm.widget.MyLabelView;
import com.dordevio.bbm.widget.XListView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the XListView listener so that the pull-to-refresh and load-more gestures call back
 * into onRefresh and onLoadMore.
 */
public class ShowFeelMessageActivity extends BaseActivity implements
		XListView.IXListViewListener {

	Context context;

	TextView authorName;
	ImageView levelIcon;
	TextView timeText;

	private ImageView backButton;

	ImageView dingButton;

	ImageView photoView;
	CircularImage authorAvatar;
	LinearLayout helperLayout;
	TextView helperText;

	FeelModel feel;
	/**
	 * Post id read from the fid intent extra, and sent as id or fid in every request this screen
	 * makes.
	 */
	String feelId = "";

	/**
	 * Raw list of HelpBuy comment entries; list position p shows replies.get(p - 2).
	 */
	ArrayList replies = null;

	XListView listView = null;
	CommentAdapter adapter = null;
	ClearEditText inputEdit = null;
	Button sendButton = null;

	TextView contentText;
	TextView commentCountText;
	private ImageView headerImage;
	private TextView commentText;
	ImageView atIcon;
	TextView atCount;
	LinearLayout dingAvatarsLayout;

	/**
	 * Index into replies of the comment being answered, or -1 when the next send comments on the
	 * post itself; sendReply adds the at field only when it is 0 or more.
	 */
	int replyIndex = -1;

	String refreshTime = null;

	ShareDialog shareDialog;
	
	/**
	 * False from the moment loadComments starts a request until onLoad runs in its callback;
	 * onRefresh and onLoadMore do nothing while it is false.
	 */
	boolean canLoad = true;
	
	/**
	 * Paging cursor: the cid of the last comment parsed, sent as the page field on load-more; when
	 * it is empty, the next parsed page replaces the list.
	 */
	String lastCid = "";
	IWXAPI wxApi;

	/**
	 * The post id travels as the fid extra, which onCreate reads into feelId.
	 */
	public static void start(Context context, String fid, String sort) {
		Intent intent = new Intent(context, ShowFeelMessageActivity.class);
		intent.putExtra("fid", fid);
		intent.putExtra("sort", sort);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_show_feel_message);
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		wxApi.registerApp("YOUR_WX_APP_ID");
		Intent intent = this.getIntent();
		feelId = intent.getStringExtra("fid");

		replies = new ArrayList();

		inputEdit = (ClearEditText) this.findViewById(R.id.et_comment);
		sendButton = (Button) this.findViewById(R.id.btn_comment);

		inputEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps the send button disabled while the box is empty; clearing the text after a
				// successful send runs this too and disables the button again.
				if (s.length() > 0) {
					sendButton.setEnabled(true);
				} else {
					sendButton.setEnabled(false);
				}

			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until the request answers, so a second tap cannot post
				// the same text twice; the callback re-enables it.
				sendButton.setEnabled(false);
				sendReply(inputEdit.getText().toString(), "");
			}
		});

		backButton = (ImageView) this.findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		popupCloseView = ((ImageView) this.findViewById(R.id.popwindow_close));

		atIcon = (ImageView) this.findViewById(R.id.iv_showreplymes_at);
		atCount = (TextView) this.findViewById(R.id.tv_show_replymes_okreply);
		atCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MessageRemindActivity.start(context);

			}
		});

		listView = (XListView) this.findViewById(R.id.xlv_show_replymes_reply);
		
		adapter = new CommentAdapter(this,replies);
		

		listView.setXListViewListener(this);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);

		// add OnItemClicklistener

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The first two list positions are not comments, so position 2 is replies index 0;
				// for example, tapping position 5 targets replies.get(3) and puts that author's
				// name in the hint.
				if (position >= 2) {
					replyIndex = position - 2;
					HelpBuy comment = (HelpBuy) replies
							.get(replyIndex);
					inputEdit.setHint("回复  " + comment.getNamePerson());
					inputEdit.requestFocus();
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0,
							InputMethodManager.SHOW_FORCED);
				}
			}
		});
		shareDialog = new ShareDialog(context, getString(R.string.ToCircleFriend), getString(R.string.NoSignContent), getString(R.string.ToTalkFriend));
		// addLongOnItemClicklistener
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position >= 2) {

					// This local shadows the field, so a long press never changes the reply
					// target.
					final int replyIndex = position - 2;

					HelpBuy comment = (HelpBuy) replies
							.get(replyIndex);
					// Only the current user's own comments are deleted; a long press on anyone
					// else's comment is consumed and nothing happens.
					if (comment.getUserId()
							.equalsIgnoreCase(PreferenceUtils.getString(context,
									"user_id", ""))) {
						deleteComment(comment.getFid(), replyIndex);
					}
				}

				return true;
			}
		});

		LayoutInflater li = LayoutInflater.from(context);
		View headerView = li.inflate(R.layout.show_reply_mes_list_header, null);

		listView.addHeaderView(headerView);

		commentText = (TextView) headerView
				.findViewById(R.id.simlpe_comment_of_first);

		commentText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				replyIndex = -1;
				inputEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,
						InputMethodManager.SHOW_FORCED);
				inputEdit.setHint("评论楼主……");
			}
		});

		authorAvatar = ((CircularImage) headerView
				.findViewById(R.id.img_buy_goods_laohu_photo_show_reply_mess));

		authorName = ((TextView) headerView
				.findViewById(R.id.name_buy_goods_laohu_show_reply_mess));

		levelIcon = (ImageView) headerView
				.findViewById(R.id.tv_buy_goods_laohu_lv_show_reply_mess);

		timeText = (TextView) headerView
				.findViewById(R.id.time_buygoodreply_laohu_show_reply_mess);

		headerImage = ((ImageView) headerView
				.findViewById(R.id.buy_goods_pic_show_reply_mess));


		commentCountText = ((TextView) headerView
				.findViewById(R.id.number_of_reply));

		contentText = ((TextView) headerView
				.findViewById(R.id.content_of_buy_goods_laohu));

		dingAvatarsLayout = ((LinearLayout) headerView
				.findViewById(R.id.lv_ding_avatars));

		dingButton = ((ImageView) headerView
				.findViewById(R.id.iv_ding_show_reply_mess));
		// Stays disabled until showFeel knows whether the user has already liked the post.
		dingButton.setEnabled(false);

		photoView = ((ImageView) headerView
				.findViewById(R.id.img_show_photo_show_reply_mess));

		helperLayout = ((LinearLayout) headerView
				.findViewById(R.id.ll_show_helper_info));
		helperText = ((TextView) headerView
				.findViewById(R.id.tv_show_helper_info));

		photoView.getParent();

		dingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				feelDing();
			}
		});

		listView.setAdapter(adapter);
		
		// Starts the first comment page with an empty cursor; lastCid is still empty here, so
		// parseComments starts from a cleared list.
		loadComments("");

		String id = feelId;
		String token = PreferenceUtils.getString(context, "tokens", "");
		String uid = PreferenceUtils.getString(context, "user_id", "");
		try {
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("token", token);
			params.put("id", id);
			// On an ok result state the post is parsed and rendered; any other state shows the
			// server's info text, and a parse error shows the exception message.
			new HttpHelper().post(context,"https://api.app.example/xinde/detail",
					params, new RequestCallBack() {

						@Override
						public void onLoadingComplete(String result) {
							try {
								JSONObject jsonObj = new JSONObject(result);

								if (jsonObj.getString(Constant.RESULT_STATE)
										.equalsIgnoreCase(
												Constant.RESULT_STATE_OK)) {
									parseFeel(jsonObj
											.getJSONObject(Constant.RESULT));
									showFeel();
								} else {
									showToast(jsonObj.getString("info"));
								}
							} catch (Exception e) {
								showToast(e.getMessage());
							}

						}

					});
		} catch (Exception e) {
			showToast(e.getMessage());
			dismissLoading();
		}
	}
	
	/**
	 * Adds one MyLabelView per LabelModel on top of the photo inside relativeLayout, and keeps
	 * each one in labelViews for toggleLabels. Position comes from the label's x and y, which are
	 * fractions of the photo as shown. Align 1 anchors the label's left and top to the photo, and
	 * any other align anchors its right and top. fullWidth must match the sizing showFeel chose
	 * for the photo, because the margins repeat that sizing.
	 */
	final void addLabels(final Context context,RelativeLayout relativeLayout,ArrayList list,ImageView imageView,boolean fullWidth){
		for (int i = 0; i < list.size(); i++) {
			final LabelModel labelModel = (LabelModel) list.get(i);
			MyLabelView myLabelView = new MyLabelView(context);
			labelViews.add(myLabelView);
			myLabelView.setLabelModel(labelModel);
			myLabelView.initView();
			myLabelView.setLabelText(labelModel.getName());
			// Align 2 flips the label's drawing direction; the anchoring below depends only on
			// whether align is 1.
			if (labelModel.getAlign().equals("2")) {
				myLabelView.changeDirection();
			}
			relativeLayout.addView(myLabelView);
			if (labelModel.getAlign().equals("1")) {
				RelativeLayout.LayoutParams params;
				params = (RelativeLayout.LayoutParams) myLabelView
						.getLayoutParams();
				params.addRule(
						RelativeLayout.ALIGN_TOP, imageView.getId());
				params.addRule(
						RelativeLayout.ALIGN_LEFT, imageView.getId());
				// The photo fills the screen width, so left = width*x and top = shown height*y;
				// for example, width 1080, photo 800x600, x 0.5 and y 0.2 give a shown height of
				// 810, left 540 and top 162.
				if (fullWidth == true) {
					int width = AppUtils
							.getScreenWidth(context);
					int margeudLeft = (int) (width * labelModel
							.getX());
					int margeudRight = 0;
					int margeudTop = (int) (width * feel
							.getHeight() / feel.getWidth() * labelModel
							.getY());
					int margeudBottom = 0;
					params.setMargins(margeudLeft, margeudTop,
							margeudRight, margeudBottom);
					myLabelView.setLayoutParams(params);
				} else {
					int width = AppUtils
							.getScreenWidth(context);
					// The photo is 1.125*width high and centered, so its shown width is
					// 1.125*width*w/h; for example, width 1080, photo 600x900 and x 0.5 give
					// 1215*600/900*0.5 = 405 from the photo's left edge, and y 0.2 gives top 243.
					int margeudLeft = (int) (width * 1.125
							* feel.getWidth() / feel.getHeight() * labelModel
							.getX());
					int margeudTop = (int) (width * 1.125 * labelModel
							.getY());
					int margeudRight = 0;
					int margeudBottom = 0;
					params.setMargins(margeudLeft, margeudTop,
							margeudRight, margeudBottom);
					myLabelView.setLayoutParams(params);
				}
			} else {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) myLabelView
						.getLayoutParams();
				params.addRule(
						RelativeLayout.ALIGN_TOP, imageView
								.getId());
				params.addRule(RelativeLayout.ALIGN_RIGHT,
						imageView.getId());
				if (fullWidth == true) {
					int width = AppUtils
							.getScreenWidth(context);
					int margeudLeft = 0;
					// Measured from the right edge: x 0.75 on a 1080 screen gives a right margin
					// of 270.
					int margeudRight = (int) (width * (1 - labelModel
							.getX()));
					int margeudTop = (int) (feel.getHeight() * width
							/ feel.getWidth() * labelModel.getY());
					int margeudBottom = 0;
					params.setMargins(margeudLeft, margeudTop,
							margeudRight, margeudBottom);
					myLabelView.setLayoutParams(params);
				} else {
					int width = AppUtils
							.getScreenWidth(context);
					// Uses the same narrow sizing as the left-anchored case, with the right margin
					// taken as (1 - x) of the shown photo width.
					int margeudTop = (int) (1.125
							* width * labelModel
							.getY());
					int margeudLeft = 0;
					int margeudRight = (int) (1.125
							* width
							* feel.getWidth() / feel.getHeight() * (1 - labelModel
							.getX()));
					int margeudBottom = 0;
					params.setMargins(margeudLeft, margeudTop,
							margeudRight, margeudBottom);
					myLabelView.setLayoutParams(params);
				}
			}
			// Flag 2 makes the label open its extra as a web page titled with the label's name,
			// and flag 0 opens the person whose id is in extra; any other flag leaves the label
			// with no click action.
			if (labelModel.getFlag().equals("2")) {
				myLabelView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						String url = labelModel.getExtra().trim();
						// A label whose extra is the text null after trimming opens nothing.
						if (url.equals("null")) {
							return;
						}
						WebViewsActivity.start(context, url,
								labelModel.getName());
					}
				});
			}
			if (labelModel.getFlag().equals("0")) {

				myLabelView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						startPersonDetailActivityById(context, labelModel
								.getExtra());
					}
				});
			}
		}
	}

	/**
	 * Reports the post: type 2 is sent with the post id, and the server's info text is shown
	 * whatever the result state.
	 */
	void complain(String fid) {
		try {
			RequestParams params = new RequestParams();
			params.put("uid", AccountUtils.getUid(context));
			params.put("token", AccountUtils.getToken(context));
			params.put("fid", fid);
			params.put("type", "2");
			new HttpHelper().post(this, "https://api.app.example/other/complain",
					params, new RequestCallBack() {

						@Override
						public void onLoadingComplete(String result) {
							try {
								showToast(new JSONObject(result)
										.getString("info"));
							} catch (Exception e) {
								showToast(e.getMessage());
							}
						}

					});
		} catch (Exception e) {
			showToast(e.getMessage());
			dismissLoading();
		}
	}

	/**
	 * Asks the server to delete the comment with this id; the list index is passed on to
	 * DeleteCommentHandler along with this activity.
	 */
	private void deleteComment(String id, int index) {
		RequestParams params = new RequestParams();
		params.put("uid", AccountUtils.getUid(context));
		params.put("token", AccountUtils.getToken(context));
		params.put("id", id);
		LogUtils.log("ShareFeelMessageActivity",
				AccountUtils.getUid(context) + " " + id);
		ApiClient.request(true, "/comment/delete", params,
				new DeleteCommentHandler(this, index));
	}

	/**
	 * Posts content and images on this post, as a reply to the selected comment's author when
	 * replyIndex is set. On success the input and the reply target are reset and the first comment
	 * page is reloaded so the new comment shows. On failure the text stays in the box for another
	 * try.
	 */
	private void sendReply(String content, String images) {
		String token = PreferenceUtils.getString(context, "tokens", "");
		String uid = PreferenceUtils.getString(context, "user_id", "");
		try {
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("token", token);
			params.put("fid", feelId);
			params.put("images", images);
			params.put("content", content);
			// a selected comment makes this a reply to its author
			if (replyIndex >= 0) {
				params.put("at", ((HelpBuy) replies.get(replyIndex))
						.getUserId());
			}
			new HttpHelper().post(context, "https://api.app.example/xinde/repply",
					params, new RequestCallBack() {

						@Override
						public void onLoadingComplete(String result) {
							// Re-enabled on every answer, success or not; on success the
							// setText("") below disables it again through the watcher.
							sendButton.setEnabled(true);
							try {
								JSONObject jsonObj = new JSONObject(result);
								if (!jsonObj.getString(Constant.RESULT_STATE)
										.equalsIgnoreCase(
												Constant.RESULT_STATE_OK)) {
									showToast(jsonObj.getString("info"));
									return;
								}
							} catch (Exception e) {
								showToast(e.getMessage());
								return;
							}
							inputEdit.setText("");
							inputEdit.setHint("评论楼主……");
							replyIndex = -1;
							// Emptying the cursor makes parseComments replace the list with the
							// reloaded first page instead of appending it.
							lastCid = "";
							loadComments("");
						}

					});
		} catch (Exception e) {
			e.printStackTrace();
			sendButton.setEnabled(true);
			dismissLoading();
		}
	}

	/**
	 * Turns one page of comment objects into HelpBuy entries appended to replies, then refreshes
	 * the adapter. A missing field in any object stops the loop there; the entries already added
	 * are kept and notifyDataSetChanged is skipped.
	 */
	private void parseComments(JSONArray array) {
		// an empty cursor means the first page, which replaces the list
		if (lastCid.isEmpty()) {
			replies.clear();
		}
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = (JSONObject) array.get(i);
				HelpBuy comment = new HelpBuy();
				comment.setText(object.getString("content"));
				comment.setNamePerson(object.getString("nickname"));
				comment.setTime(object.getString("showtime"));
				comment.setPhotoUrl(object.getString("icon"));
				comment.setFid(object.getString("cid"));
				comment.setUserId(object.getString("uid"));
				comment.setHelper(object.getString("helper"));
				comment.setLevel(object.getString("level"));
				// Each parsed comment moves the cursor, so after the loop it holds the last
				// comment's cid; an empty page leaves it unchanged.
				lastCid = object.getString("cid");
				replies.add(comment);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds feel from the post detail object in stages. The author, text, photo and size fields
	 * are required: if one is missing, the method returns with feel only partly filled. The at
	 * user list, the ding user list and the labels are each read only if present. A bad entry in
	 * the at list returns before the ding list and the labels are read.
	 */
	private void parseFeel(JSONObject object) {
		feel = new FeelModel();
		try {
			Friend friend = new Friend();
			friend.setName(object.getString("nickname"));
			friend.setPhotoUrl(object.getString("icon"));
			friend.setHelper(object.getString("helper"));
			friend.setUid(object.getString("uid"));
			friend.setLevel(object.getInt("level"));
			feel.setFriend(friend);
			feel.setId(object.getString("xid"));
			feel.setContent(object.getString("content"));
			feel.setPhotoUrl(object.getString("images"));
			feel.setCommentNumber(object.getString("ding"));
			feel.setTime(object.getString("showtime"));
			feel.setWidth(object.getInt("width"));
			feel.setHeight(object.getInt("height"));
			// Only 0 means not yet liked; any other value counts as liked.
			if (object.getInt("isding") == 0) {
				feel.setZan(false);
			} else {
				feel.setZan(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// the user lists and the labels may be missing from the response
		try {
			JSONArray atArray = null;
			try {
				atArray = object.getJSONArray("atuser");
			} catch (Exception e) {
			}
			ArrayList atFriends = new ArrayList();
			if (atArray != null) {
				for (int i = 0; i < atArray.length(); i++) {
					JSONObject item = (JSONObject) atArray.get(i);
					Friend friend = new Friend();
					friend.setUid(item.getString("uid"));
					friend.setPhotoUrl(item.getString("icon"));
					atFriends.add(friend);
				}
				feel.setAtFriends(atFriends);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		try {
			JSONArray dingArray = null;
			try {
				dingArray = object.getJSONArray("dinguser");
			} catch (Exception e) {
			}
			ArrayList dingFriends = new ArrayList();
			if (dingArray != null) {
				for (int i = 0; i < dingArray.length(); i++) {
					JSONObject item = (JSONObject) dingArray.get(i);
					Friend friend = new Friend();
					friend.setUid(item.getString("uid"));
					friend.setPhotoUrl(item.getString("icon"));
					dingFriends.add(friend);
				}
				feel.setDingFriends(dingFriends);
			}
			JSONArray labelArray = null;
			try {
				labelArray = object.getJSONArray("extra");
			} catch (Exception e) {
			}
			ArrayList labels = new ArrayList();
			if (labelArray != null) {
				for (int i = 0; i < labelArray.length(); i++) {
					JSONObject item = (JSONObject) labelArray.get(i);
					LabelModel label = new LabelModel();
					label.setUid(item.getString("uid"));
					label.setId(item.getString("id"));
					label.setPid(item.getString("pid"));
					label.setName(item.getString("name"));
					label.setX(item.getDouble("x"));
					label.setY(item.getDouble("y"));
					label.setState(item.getString("state"));
					label.setExtra(item.getString("extra"));
					label.setAlign(item.getString("align"));
					label.setFlag(item.getString("flag"));
					labels.add(label);
				}
				feel.setLabels(labels);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Replaces layout's children with one round 26dp avatar per Friend, loaded from the image host
	 * followed by the friend's photo path; for example, three avatars get left margins of 0, 4dp
	 * and 4dp.
	 */
	final void showDingAvatars(ArrayList list, LinearLayout layout) {
		layout.removeAllViews();

		for (int i = 0; i < list.size(); i++) {
			CircularImage imgView = new CircularImage(context);

			// The view is added before its layout params are read, because only then does it carry
			// the LinearLayout.LayoutParams that the cast below needs.
			layout.addView(imgView);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgView
					.getLayoutParams();
			params.height = params.width = DensityUtils.dip2px(context, 26.0F);

			int left = DensityUtils.dip2px(context, 4.0F);
			if (i == 0) {
				left = 0;
			}
			params.setMargins(left, 0, 0, 0);
			imgView.setLayoutParams(params);
			Friend fr = (Friend) list.get(i);

			AppUtils.displayImage("http://203.0.113.10:9999"
					+ fr.getPhotoUrl(), imgView);

		}
	}

	/**
	 * Gives each WeChat request a distinct transaction id: the type text followed by the current
	 * millisecond count.
	 */
	static String buildTransaction(String type) {
		return type + System.currentTimeMillis();
	}
	
	/**
	 * Requests one comment page; cid is the page cursor and is empty for the first page. The
	 * callback always ends with onLoad, whether the state was ok, not ok or the response failed to
	 * parse, so canLoad and the list's pull states are restored. A state that is not ok leaves the
	 * list untouched.
	 */
	private void loadComments(String cid) {

		canLoad = false;
		
		String token = PreferenceUtils.getString(context, "tokens", "");
		String uid = PreferenceUtils.getString(context, "user_id", "");
		try {
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("token", token);
			params.put("id", feelId);
			Log.e("ShareFeelMessageActivity", "fid is " + feelId);
			params.put("page", cid);

			new HttpHelper().post(context,"https://api.app.example/xinde/comments",
					params, new RequestCallBack() {

						@Override
						public void onLoadingComplete(String result) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								if (jsonObj.getString(Constant.RESULT_STATE)
										.equalsIgnoreCase(
												Constant.RESULT_STATE_OK)) {
									parseComments(jsonObj
											.getJSONArray(Constant.RESULT));
								}
							} catch (Exception e) {
								showToast(e.getMessage());
							}

							onLoad();
						}

					});
		} catch (Exception e) {
			showToast(e.getMessage());
			dismissLoading();
		}

	}

	/**
	 * Likes the post; on an ok state the button is disabled so the same user cannot like again,
	 * while the shown count and avatars stay as they were.
	 */
	private void feelDing() {
		String token = PreferenceUtils.getString(context, "tokens", "");
		String uid = PreferenceUtils.getString(context, "user_id", "");
		try {
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("token", token);
			params.put("id", feelId);
			new HttpHelper().post(context, "https://api.app.example/xinde/ding",
					params, new RequestCallBack() {

						@Override
						public void onLoadingComplete(String result) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								if (jsonObj.getString(Constant.RESULT_STATE)
										.equalsIgnoreCase(
												Constant.RESULT_STATE_OK)) {
									dingButton.setEnabled(false);
								} else {
									showToast(jsonObj.getString("info"));
								}
							} catch (Exception e) {
								showToast(e.getMessage());
							}
						}

					});
		} catch (Exception e) {
			e.printStackTrace();
			dismissLoading();
		}
	}

	/**
	 * Flips each label between VISIBLE and INVISIBLE on a photo tap; INVISIBLE keeps each label's
	 * space, so the layout does not shift.
	 */
	private void toggleLabels() {
		for (MyLabelView labelView : labelViews) {
			if (labelView.getVisibility() == View.VISIBLE) {
				labelView.setVisibility(View.INVISIBLE);
			} else {
				labelView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Ends a load: it lifts the canLoad block and turns on both pull gestures, which start
	 * disabled in onCreate.
	 */
	private void onLoad() {
		canLoad = true;
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(refreshTime);
	}

	/**
	 * Renders the parsed feel into the header and builds the more-menu popup. It must run after
	 * parseFeel, and popupWindow stays null until it runs, so showPop depends on it.
	 */
	private void showFeel() {
		LinearLayout popupLayout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.feel_more_popup, null);
		popupWindow = new PopupWindow(popupLayout,
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		LogUtils.log("ddd", "" + popupLayout.getChildCount());
		// Each popup child gets a listener holding its position, which PopupItemClickListener maps
		// to an action.
		for (int i = 0; i < popupLayout.getChildCount(); i++) {
			Log.e("aaa", String.valueOf(i));
			popupLayout.getChildAt(i).setOnClickListener(
					new PopupItemClickListener(this, i));
		}
		popupCloseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		Friend friend = feel.getFriend();
		// An empty helper text selects the plain level icon; otherwise the helper text, its
		// background and the helper level icon are shown.
		if (friend.getHelper().isEmpty()) {
			levelIcon.setImageResource(AppUtils.getLevelIcon(AppUtils
					.toLevel(String.valueOf(friend.getLevel()))));
		} else {
			helperText.setText(friend.getHelper());
			helperLayout.setBackgroundResource(R.drawable.feel_helper_bg);
			levelIcon.setImageResource(AppUtils.getHelperLevelIcon(AppUtils
					.toLevel(String.valueOf(friend.getLevel()))));
		}
		authorName.setText(friend.getName());
		AppUtils.displayImage("http://203.0.113.10:9999" + friend.getPhotoUrl(),
				authorAvatar);
		if (feel.getAtFriends().size() > 0) {
			atCount.setText("" + feel.getAtFriends().size());
			atIcon.setVisibility(View.VISIBLE);
			atCount.setVisibility(View.VISIBLE);
		}
		contentText.setText(feel.getContent());
		timeText.setText(feel.getTime());
		commentCountText.setText(feel.getCommentNumber() + getString(R.string.people_ding));

		// wide photos fill the screen width, narrow ones get a height of 9/8 of it
		int width = AppUtils.getScreenWidth(context);
		boolean fullWidth;
		// The cutoff is 8/9. For example, on a 1080 screen an 800x600 photo (ratio 1.33) gets
		// height 1080*600/800 = 810, while a 600x900 photo (ratio 0.67) gets height 1215 and width
		// 810 and is centered.
		if ((double) feel.getWidth() / feel.getHeight() > 0.8888888888888888) {
			photoView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					width * feel.getHeight() / feel.getWidth()));
			fullWidth = true;
		} else {
			photoView.setLayoutParams(new RelativeLayout.LayoutParams(
					(int) (width * 1.125) * feel.getWidth() / feel.getHeight(),
					(int) (width * 1.125)));
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photoView
					.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			photoView.setLayoutParams(params);
			fullWidth = false;
		}
		AppUtils.displayImage("http://203.0.113.10:9999" + feel.getPhotoUrl(),
				photoView);
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLabels();
			}
		});
		if (feel.isZan()) {
			dingButton.setEnabled(false);
		} else {
			dingButton.setEnabled(true);
		}
		showDingAvatars(feel.getDingFriends(), dingAvatarsLayout);
		// Labels go into the photo's RelativeLayout parent, aligned to photoView, and use the same
		// fullWidth choice as the photo size above.
		RelativeLayout picHolder = (RelativeLayout) photoView.getParent();
		if (!feel.getLabels().isEmpty()) {
			addLabels(context, picHolder, feel.getLabels(), photoView,
					fullWidth);
		}
	}

	/**
	 * Loads the page after lastCid and blocks pull-to-refresh until onLoad, so the two requests
	 * cannot overlap.
	 */
	@Override
	public void onLoadMore() {
		if (true == canLoad) {
			loadComments(lastCid);
			listView.setPullRefreshEnable(false);
		}
	}

	/**
	 * Clears the cursor so the first page replaces the list, and blocks load-more until onLoad.
	 */
	@Override
	public void onRefresh() {
		
		if (true == canLoad) {
			lastCid = "";
			loadComments("");
			listView.setPullLoadEnable(false);
		}
	}

	PopupWindow popupWindow;
	ImageView popupCloseView;
	/**
	 * Every label created by addLabels, so a photo tap can show or hide them all at once.
	 */
	ArrayList<MyLabelView> labelViews = new ArrayList<MyLabelView>();

	/**
	 * Shows the popup along the bottom of the window and dims the activity to half opacity; the
	 * dismiss listener restores full opacity. showFeel must have created popupWindow first.
	 */
	public void showPop(View v) {

		popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.5f;
		getWindow().setAttributes(params);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = getWindow()
						.getAttributes();
				params.alpha = 1f;
				getWindow().setAttributes(params);
			}
		});
		popupWindow.update();
		popupWindow.isShowing();

	}

	/**
	 * 更多菜单的第 index 项：分享给微信好友、分享到朋友圈、举报、取消（同包 GroupBuyMessageActivity 有同名类）
	 */
	static class PopupItemClickListener implements View.OnClickListener {
		private final ShowFeelMessageActivity activity;
		private final int index;

		PopupItemClickListener(ShowFeelMessageActivity activity, int index) {
			this.activity = activity;
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			// The popup closes on every item, so index 3 and any other index do nothing more.
			activity.popupWindow.dismiss();
			if (index == 0 || index == 1) {
				// The shared link is built from feelId and the message title is the post text, so
				// feel must already be parsed.
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = "http://share.service.example/wap/xinde/?id=" + activity.feelId;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = activity.feel.getContent();
				msg.description = activity.getString(R.string.NoSignContent);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				// Index 0 goes to a WeChat chat and index 1 to the timeline.
				req.scene = index == 0 ? SendMessageToWX.Req.WXSceneSession
						: SendMessageToWX.Req.WXSceneTimeline;
				activity.wxApi.sendReq(req);
			} else if (index == 2) {
				activity.complain(activity.feelId);
			}
		}
	}

}
