/*
 * Composes and posts a help request to the feed. A request carries text, up to four photos or up
 * to four goods (never both), tagged friends, a thank-you text and an optional vote with two to
 * four options. The send button either uploads the photos on a worker thread, whose reply reaches
 * MessageHandler on the main looper, or calls sentHelp directly; MessageHandler gathers the
 * uploaded server paths into photoUrlSever and then calls sentHelp. Sub-screens report back
 * through onActivityResult, keyed by request and result codes. While the screen lives, the
 * application's shared location client reports a fix every three seconds, and each fix is sent to
 * the server.
 */
package com.dordevio.bbm.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.google.gson.Gson;
import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.common.UploadUtil;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.utils.ImageTools;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.utils.ViewHelper;
import com.dordevio.bbm.widget.CircularImage;
import com.dordevio.bbm.widget.LabelImageView;
import com.dordevio.bbm.widget.selectPhoto.imageloader.SelectPhotoAActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布求助页面
 * 
 */
public class SentHelpActivity extends BaseActivity implements OnClickListener {
	/**
	 * Public and static, so other classes can fill it; onDestroy clears it so the next instance
	 * starts empty, and onCreate adds the friend passed in the intent.
	 */
	public static ArrayList<Friend> callFriends = new ArrayList<Friend>();
	private Context context;
	private Handler messageHandler;
	private final String TAG = "SentHelpActivity";
	private TextView tvSentHelp;
	private EditText editText;
	private Dialog dialog = null;
	private ImageView ivCallFriend;
	private ImageView takePhotoButton;
	private ImageView ivUseGoods;
	private LinearLayout layFriendPhotos = null;
	private ImageView ivBack;
	/**
	 * Server paths of the uploaded photos, written by MessageHandler and sent as "images"; reset
	 * to "" on every send so a retry does not append to an earlier attempt.
	 */
	private String photoUrlSever = "";
	/**
	 * Four thumbnail slots shared by photos and goods: slot i shows photos[i] when there are
	 * photos, or goods[i] when there are goods.
	 */
	private ArrayList<LabelImageView> imageViews = new ArrayList<LabelImageView>();
	/**
	 * Local file paths of the chosen photos, kept to at most four by the take-photo button and the
	 * count handed to the picker.
	 */
	private ArrayList<String> photos = new ArrayList<String>();
	/**
	 * Target file of the pending camera capture, read back when request 2 returns.
	 */
	private String photoUrl = "";
	/**
	 * Each uid is prefixed by a comma, so uids 7 and 9 give ",7,9"; sent as "at".
	 */
	private StringBuffer callNames = new StringBuffer();
	private LinearLayout laySetGift;
	private TextView tvGiftText;
	private ImageView ivThankImage;
	/**
	 * The chosen thank-you text, sent as "text" and also used to find the matching thank image.
	 */
	private String thankText = "";
	/**
	 * Selected goods; the buttons never allow goods and photos to be chosen together.
	 */
	private ArrayList<GoodsModel> goods = new ArrayList<GoodsModel>();
	private AppApplication.OnUpdateLocationListener onUpdateLocationListener;
	/**
	 * Mode and coordinate type applied to the location client in InitLocation.
	 */
	private LocationMode tempMode = LocationMode.Hight_Accuracy;
	private String tempcoor = "gcj02";
	private LocationClient mLocationClient;
	
	private CheckBox cbVote;
	private LinearLayout layVote;
	/**
	 * Non-empty option texts collected by getVoteText just before posting.
	 */
	private ArrayList<String> votes;
	/**
	 * The four option fields in on-screen order; index i matches the i-th option counted by
	 * voteNumber.
	 */
	private ArrayList<EditText> editTexts;
	/**
	 * Number of visible option fields, 2 to 4; it is set only by initVote and addVote, and stays 0
	 * until the vote box is first toggled.
	 */
	private int voteNumber;
	private Button btAddVote;
	
	/**
	 * Starts this screen with no extras, so nothing is preselected.
	 */
	public static void actionSentHelpActivity(Context context) {
		Intent intent = new Intent(context, SentHelpActivity.class);
		context.startActivity(intent);
	}

	private IWXAPI api;
	private static final int THUMB_SIZE = 150;

	/**
	 * initView must run before setCallNames, which draws into layFriendPhotos; the handler is
	 * bound to this thread's looper, so upload results are handled on the UI thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLocationMessage();
		context = this;
		setContentView(R.layout.sent_help_activity);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		api.registerApp("YOUR_WECHAT_APP_ID");
		initView();//初始化控件
		messageHandler = new MessageHandler(Looper.myLooper());
		setCallNames(callFriends);
		// When opened from a friend with sort "friend", that friend is preselected from the photo
		// and uid extras, and the strip is redrawn.
		if (getIntent().getStringExtra("sort") != null && getIntent().getStringExtra("sort").equals("friend")) {
			Friend friend = new Friend();
			friend.setPhotoUrl(getIntent().getStringExtra("friend_photo"));
			friend.setUid(getIntent().getStringExtra("uid"));
			callFriends.add(friend);
			setCallNames(callFriends);
		}
	}

	/**
	 * Stops the location client and removes this screen's listener from the application, so no
	 * more fixes are posted after the screen closes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		callFriends.clear();
		mLocationClient.stop();
		((AppApplication) getApplication()).setUpdateLocation(null);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		laySetGift = (LinearLayout) findViewById(R.id.lay_set_gift);
		// ThankActivity answers request 105 with result 106 and a "thank" extra.
		laySetGift.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SentHelpActivity.this, ThankActivity.class);
				startActivityForResult(intent, 105);
			}
		});

		tvGiftText = (TextView) findViewById(R.id.tv_gift_text);
		ivThankImage = (ImageView) findViewById(R.id.iv_thank_image);

		editText = (EditText) findViewById(R.id.sent_text_ev);
		// Send is enabled only while the text is non-empty; a text of only spaces still enables
		// it, but the content is trimmed when posting.
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().isEmpty()) {
					tvSentHelp.setEnabled(false);
				} else {
					tvSentHelp.setEnabled(true);
				}
			}
		});

		layFriendPhotos = (LinearLayout) findViewById(R.id.lay_friend_photos);

		// The slot order here matches the ids handled in onClick, where slot i removes index i.
		imageViews.add((LabelImageView) findViewById(R.id.add_photo_iv));
		imageViews.add((LabelImageView) findViewById(R.id.add_photo_iv1));
		imageViews.add((LabelImageView) findViewById(R.id.add_photo_iv2));
		imageViews.add((LabelImageView) findViewById(R.id.add_photo_iv3));

		// Each slot shows a delete label, and tapping it removes that slot's item.
		for (int i = 0; i < 4; i++) {
			imageViews.get(i).getImage().setScaleType(ScaleType.CENTER_CROP);
			imageViews.get(i).setRightTopLabel(R.drawable.delete_image);
			imageViews.get(i).setOnClickListener(this);
		}

		takePhotoButton = (ImageView) findViewById(R.id.take_photo_bt);
		takePhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Photos are capped at four; the dialog itself refuses to add photos when goods
				// exist.
				if (photos.size() < 4) {
					showSelectPhotoDialog();
				} else {
					alert("is full");
				}
			}
		});

		ivUseGoods = (ImageView) findViewById(R.id.iv_use_goods);
		ivUseGoods.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Goods are capped at four and may be picked only while no photos are chosen; the
				// picked item comes back with result code 2000, whatever the request code.
				if (goods.size() >= 4) {
					alert(getString(R.string.only_one_goods));
				} else {
					if (photos.isEmpty()) {
						Intent intent = new Intent(context, GoodCategoryActivity.class);
						startActivityForResult(intent, 200);
					} else {
						alert(getString(R.string.no_use_two));
					}
				}

			}
		});
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ivCallFriend = (ImageView) findViewById(R.id.iv_call_friend);
		ivCallFriend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SentHelpActivity.this, CallFriendActivity.class);
				startActivityForResult(intent, 100);
			}
		});

		tvSentHelp = (TextView) findViewById(R.id.sent_tv);
		tvSentHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled at once to block double posts; every failure path below turns it back
				// on.
				tvSentHelp.setEnabled(false);
				// MessageHandler appends to this value, so it must start empty for each attempt.
				photoUrlSever = "";
				Log.e(TAG, "number is " + photos.size());
				// With a vote, at least two filled options are required before anything is
				// uploaded.
				if (cbVote.isChecked()) {
					if (CheckVote()) {
						showRequestDialog(getString(R.string.register_please_wait));
						// Photos must be uploaded first, because the post needs their server
						// paths; sentHelp then runs from MessageHandler.
						if (photos.size() > 0) {
							upLoadPicFile(photos);
						} else {
							sentHelp();
						}
					} else {
						alert(getString(R.string.vote_is_null));
						tvSentHelp.setEnabled(true);
					}
				} else {
					showRequestDialog(getString(R.string.register_please_wait));
					if (photos.size() > 0) {
						upLoadPicFile(photos);
					} else {
						sentHelp();
					}
				}
				
			}
		});

			
		layVote = (LinearLayout) findViewById(R.id.lay_vote);
		cbVote = (CheckBox) findViewById(R.id.cb_vote);
		// Both checking and unchecking reset the vote to two visible options; text already typed
		// in the fields is kept.
		cbVote.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					layVote.setVisibility(View.VISIBLE);
					initVote();
				}else {
					layVote.setVisibility(View.GONE);
					initVote();
				}
			}
		});
		btAddVote = (Button) findViewById(R.id.bt_add_vote_view);
		btAddVote.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addVote();
				
			}
		});
		editTexts = new ArrayList<EditText>();
		editTexts.add((EditText) findViewById(R.id.et_vote1));
		editTexts.add((EditText) findViewById(R.id.et_vote2));
		editTexts.add((EditText) findViewById(R.id.et_vote3));
		editTexts.add((EditText) findViewById(R.id.et_vote4));
	}

	/**
	 * Returns the type followed by the millisecond clock, or just the clock when type is null, so
	 * "img" gives "img" plus the current millis.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Any open dialog is dismissed first, so only one stays on screen.
	 */
	private void showSelectPhotoDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(R.layout.dialog_sent_help);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Width is 80% of the screen width, so a 1080 px screen gives 864.
		lp.width = (int) (0.8 * Utils.getScreenWidth(this));
		Button btTakePhoto = (Button) dialog.findViewById(R.id.bt_take_photo);
		btTakePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera is offered only while no goods are chosen.
				if (goods.size() == 0) {
					dialog.dismiss();
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					if (Utils.hasSdcard()) {
						// The file name is the current millis under a "bbm" folder on external
						// storage; mkdirs creates that folder, and EXTRA_OUTPUT makes the camera
						// write the full image there.
						photoUrl = Environment.getExternalStorageDirectory() + "/bbm/" + new Date().getTime() + ".jpg";
						File vFile = new File(photoUrl);
						File vDirPath = vFile.getParentFile();
						vDirPath.mkdirs();
						Log.e(TAG, photoUrl);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(vFile));
						startActivityForResult(intent, 2);
					} else {
						alert("don't have SDcard");
					}
				} else {
					alert(getString(R.string.no_use_two));
				}
			}
		});

		Button btSelectPhoto = (Button) dialog.findViewById(R.id.bt_select_photo);
		btSelectPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (goods.size() == 0) {
					dialog.dismiss();
					Intent intent = new Intent(SentHelpActivity.this, SelectPhotoAActivity.class);
					// The picker may return only as many photos as there are free slots; with one
					// photo already chosen it is told 3.
					intent.putExtra("number", 4 - photos.size());
					startActivityForResult(intent, 1);
				} else {
					alert(getString(R.string.no_use_two));
				}
			}
		});

		Button btCancel = (Button) dialog.findViewById(R.id.bt_cancel);
		btCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialog = null;
			}
		});
		dialog.show();
	}

	/**
	 * Resolves a media content Uri to a file path by reading the DATA column of its first row.
	 */
	private String getPhotoPath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checked before the switch and independent of the request code; a duplicate, as judged by
		// GoodsModel's equals, is not added twice.
		if (resultCode == 2000) {
			GoodsModel goodsModel = (GoodsModel) data.getSerializableExtra("goods");
			if (!goods.contains(goodsModel)) {
				goods.add(goodsModel);
			}
			showGoodsPhoto();
		}
		switch (requestCode) {
		// The photo is added only if the camera actually wrote the file, so a cancelled capture
		// adds nothing.
		case 2:
			Log.e(TAG, "paizhao");
			File temp = new File(photoUrl);
			photoUrl = temp.getPath();
			if (temp.isFile()) {
				photos.add(photoUrl);
				showPhoto();
			}
			break;
		case 1:
			Log.e(TAG, "xiangce");
			// Result 2001 carries the picked paths; paths already in the list are skipped.
			if (resultCode == 2001) {
				ArrayList<String> arrayList = data.getStringArrayListExtra("photos");
				for (String photo : arrayList) {
					if (!photos.contains(photo)) {
						photos.add(photo);
					}
				}
				showPhoto();
			}
			break;
		case 100://from call friend activity
			// The strip is redrawn from the shared callFriends list, not from the returned
			// "friends" extra, which is only logged.
			if (resultCode == 101) {
				ArrayList<Friend> friends = data.getParcelableArrayListExtra("friends");
				Log.e(TAG, "friends have " + friends.size());
				setCallNames(callFriends);
			}
			break;
		case 105:
			if (resultCode == 106) {
				thankText = data.getStringExtra("thank");
				tvGiftText.setText(thankText);
				// The image index is the position of the thank text within the thanks_text array;
				// indexOf gives -1 when the text is not in it.
				String[] images = getResources().getStringArray(R.array.thanks_text);
				List<String> list = Arrays.asList(images);
				int i = list.indexOf(thankText);
				ivThankImage.setImageResource(Utils.getThankImage(i));
			}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * collect call friends' uids
	 */
	private void setCallNames(ArrayList<Friend> friends) {
		// Rebuilt from scratch each time, so removed friends drop out of "at".
		callNames = null;
		callNames = new StringBuffer();
		for (int i = 0; i < friends.size(); i++) {
			callNames.append(",").append(friends.get(i).getUid());
		}
		showCallPhotos(friends);
	}

	/**
	 * show call friends' phots
	 */
	private void showCallPhotos(ArrayList<Friend> friends) {
		// All views are cleared first, so each call fully redraws the strip: a 32 dp circle per
		// friend with a 4 dp left margin.
		layFriendPhotos.removeAllViews();
		for (int i = 0; i < friends.size(); i++) {
			CircularImage imageView = new CircularImage(context);
			layFriendPhotos.addView(imageView);
			// The params are read after addView, because the parent assigns LinearLayout params on
			// add, which makes the cast valid.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
			int width = ViewHelper.dip2px(context, 32f);
			lp.width = width;
			lp.height = width;
			int left = ViewHelper.dip2px(context, 4f);
			lp.setMargins(left, 0, 0, 0);
			imageView.setLayoutParams(lp);
			Utils.loadImage("http://203.0.113.41:9999" + friends.get(i).getPhotoUrl(), imageView);
		}
	}

	/**
	 * show photo selected by system camera or from photo album
	 */
	private void showPhoto() {
		// While any photo is chosen, the goods button is disabled; slots past the last photo are
		// hidden, so only occupied slots can be tapped.
		if (photos.size() == 0) {
			findViewById(R.id.lay_image).setVisibility(View.GONE);
			ivUseGoods.setEnabled(true);
		} else {
			findViewById(R.id.lay_image).setVisibility(View.VISIBLE);
			ivUseGoods.setEnabled(false);
		}
		for (int i = 0; i < imageViews.size(); i++) {
			if (i < photos.size()) {
				// Every refresh decodes each photo's bitmap again from its path.
				Bitmap bitmap = ImageTools.getimage(photos.get(i));
				imageViews.get(i).setVisibility(View.VISIBLE);
				imageViews.get(i).getImage().setImageBitmap(bitmap);
			} else {
				imageViews.get(i).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * show photos of the selected goods
	 */
	private void showGoodsPhoto() {
		// Mirrors showPhoto: while any goods are chosen the camera button is disabled, and the
		// goods images load from their URLs.
		if (goods.size() == 0) {
			findViewById(R.id.lay_image).setVisibility(View.GONE);
			takePhotoButton.setEnabled(true);
		} else {
			takePhotoButton.setEnabled(false);
			findViewById(R.id.lay_image).setVisibility(View.VISIBLE);
		}
		for (int i = 0; i < imageViews.size(); i++) {
			if (i < goods.size()) {
				imageViews.get(i).setVisibility(View.VISIBLE);
				Utils.loadImage(goods.get(i).getImage(), imageViews.get(i).getImage());
			} else {
				imageViews.get(i).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * add a help to feeds
	 */
	private void sentHelp() {
		// Posts the feed. The loading dialog is shown again even when the caller already showed
		// it.
		showRequestDialog(getString(R.string.register_please_wait));
		Log.e(TAG, "start+++++++++++++");
		try {
			RequestParams params = new RequestParams();
			// Token and user id come from stored preferences and default to "" when absent.
			String tokens = PreferencesUtils.getStringPreference(this, "tokens", "");
			String user_id = PreferencesUtils.getStringPreference(this, "user_id", "");
			params.put("uid", user_id);
			params.put("token", tokens);
			params.put("images", photoUrlSever);
			StringBuffer content = new StringBuffer();
			content.append(editText.getText().toString().trim());
			params.put("content", content.toString());
			params.put("at", callNames.toString());
			params.put("text", thankText);
			StringBuffer goodsId = new StringBuffer();

			// Unlike "at", the ids are joined without a leading comma, so ids 3 and 5 give "3,5".
			for (int i = 0; i < goods.size(); i++) {
				goodsId.append(goods.get(i).getId());
				if (i != goods.size() - 1) {
					goodsId.append(",");
				}
			}
			params.put("pid", goodsId.toString());
			
			// With a vote, "withextra" is "1" and "texts" holds a JSON array of the filled
			// options, for example ["A","B"].
			if (cbVote.isChecked()) {
				params.put("withextra", "1");
				Gson gson = new Gson();

				getVoteText();
				
				params.put("texts", gson.toJson(votes));
			}else {
				params.put("withextra", "0");
			}

			Log.e(TAG, callNames.toString());
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(this, "https://api.bbm.example/feed/postfeed", params, new AsyncHttpResponseHandler() {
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
					JSONObject jsonObject;
					try {
						Log.e(TAG, "content is " + content);
						jsonObject = new JSONObject(content);
						// Code 1 means the post succeeded, and "data" holds the new feed id, which
						// is handed to SentOkActivity along with a cover image.
						if (1 == jsonObject.getInt("code")) {
							closeRequestDialog();
							Intent intent = new Intent(SentHelpActivity.this, SentOkActivity.class);
							intent.putExtra("text", editText.getText().toString().trim());
							intent.putExtra("photo", getPhotoUrl(goods, photoUrlSever));
							intent.putExtra("fid", jsonObject.getString("data"));
							PreferencesManger.setCountFeed(context, "1");
							startActivity(intent);
							// The main list is reloaded from the top only if the application still
							// holds it.
							MainListActivity activity = (MainListActivity) AppApplication.getInstance().getMainListActivity();
							if (activity != null) {
								activity.reloadFromTop();
							}
							finish();
						} else {
							tvSentHelp.setEnabled(true);
							closeRequestDialog();
							alert(getString(R.string.selectActivity_fail));
						}
					} catch (JSONException e) {
						alert(e.getMessage());
						closeRequestDialog();
						tvSentHelp.setEnabled(true);
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					error.printStackTrace();
					closeRequestDialog();
					alert(getString(R.string.net_error));
					tvSentHelp.setEnabled(true);
				}
			});
		} catch (Exception e) {
			// Covers failures while building the request; the send button stays disabled on this
			// path.
			alert(e.getMessage());
			closeRequestDialog();
		}
	}

	/**
	 * get the cover image url: the first goods' image, else the first uploaded photo
	 * 
	 * @param goodsModels
	 * @param photoUrl
	 * @return
	 */
	private String getPhotoUrl(ArrayList<GoodsModel> goodsModels, String photoUrl) {
		// Goods images are used as they are, while photo paths are server-relative and get the
		// host prefixed: "/a.jpg,/b.jpg," yields "/a.jpg" with the prefix. An empty value or the
		// text "null" gives "".
		String image;
		if (goodsModels.size() > 0) {
			image = goodsModels.get(0).getImage();
		} else {
			if (photoUrl.isEmpty() || "null".equals(photoUrl)) {
				image = "";
			} else {
				String[] images = photoUrl.split(",");
				image = "http://203.0.113.41:9999" + images[0];
			}
		}
		return image;

	}

	/**
	 * @Discription upload files
	 * @param picPaths
	 */
	private void upLoadPicFile(final ArrayList<String> picPaths) {
		// Runs on a worker thread, because the upload blocks. Each path is passed through
		// ImageTools.saveBefore and the file at the returned path is sent. The message carries
		// either the server reply or a non-JSON marker string, which makes the handler's JSON
		// parse throw and take its fail path.
		new Thread() {
			public void run() {
				Message message = Message.obtain();
				try {
					ArrayList<File> files = new ArrayList<File>();
					for (int i = 0; i < picPaths.size(); i++) {
						files.add(new File(ImageTools.saveBefore(picPaths.get(i))));
					}
					if (files.size() == 0) {
						message.obj = "aaaaa";
					} else {
						Map<String, String> params = new HashMap<String, String>();
						String tokens = PreferencesUtils.getStringPreference(SentHelpActivity.this, "tokens", "");
						String user_id = PreferencesUtils.getStringPreference(SentHelpActivity.this, "user_id", "");
						params.put("appmark", "sampleapp");
						params.put("user_id", user_id);
						params.put("token", tokens);

						// Files are sent as a multipart "fileData" field, together with the
						// credentials put in params.
						message.obj = UploadUtil.uploadFile(files, "fileData", "https://203.0.113.41:8888/lxfsws/fsws/lxfs/upload?apptype=2", params);
					}

				} catch (Exception e) {
					message.obj = "bbbb";
					e.printStackTrace();
				}
				message.arg1 = 0;
				messageHandler.sendMessage(message);
			};
		}.start();
	}

	/**
	 * Built on the main looper in onCreate, so it may touch views and start the post.
	 */
	class MessageHandler extends Handler {

		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// arg1 is always 0 from upLoadPicFile, so the first branch is the one taken.
			String result = (String) msg.obj;
			Log.e(TAG, "result's " + result);
			if (msg.arg1 == 0) {
				try {
					// An empty reply or the text "null" counts as a network error.
					if (!result.equals("") && !result.equals("null")) {
						JSONObject obj = new JSONObject(result);
						// Status 1 means success. With more than one photo, "data" is an array and
						// each URL is followed by a comma ("/a,/b,"); with one photo, "data" is an
						// object and no comma is added.
						if (obj.getInt("status") == 1) {
							if (photos.size() > 1) {
								JSONArray array = obj.getJSONArray("data");
								for (int i = 0; i < array.length(); i++) {
									photoUrlSever = photoUrlSever + array.getJSONObject(i).getString("url") + ",";
								}
							} else {
								photoUrlSever = obj.getJSONObject("data").getString("url");
							}
							Log.e(TAG, "photoUrlSever is " + photoUrlSever);
							// The post is made only after all upload paths are known.
							sentHelp();
						} else {
							alert("fail");
							closeRequestDialog();
							tvSentHelp.setEnabled(true);
						}
					} else {
						alert(getString(R.string.net_error));
						closeRequestDialog();
						tvSentHelp.setEnabled(true);
					}
				} catch (Exception e) {
					alert("fail");
					closeRequestDialog();
					tvSentHelp.setEnabled(true);
					e.printStackTrace();
				}
			} else {
				if (mDialog.isShowing()) {
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_photo_iv:
			if (goods.size() > 0) {
				goods.remove(0);
				showGoodsPhoto();
			} else {
				photos.remove(0);
				showPhoto();
			}
			break;
		case R.id.add_photo_iv1:
			if (goods.size() > 0) {
				goods.remove(1);
				showGoodsPhoto();
			} else {
				photos.remove(1);
				showPhoto();
			}
			break;
		case R.id.add_photo_iv2:
			if (goods.size() > 0) {
				goods.remove(2);
				showGoodsPhoto();
			} else {
				photos.remove(2);
				showPhoto();
			}
			break;
		case R.id.add_photo_iv3:
			if (goods.size() > 0) {
				goods.remove(3);
				showGoodsPhoto();
			} else {
				photos.remove(3);
				showPhoto();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 获取我当前位置
	 */
	private void getLocationMessage() {
		// Each fix reported through the application's listener is passed on to updateLocation as
		// strings.
		onUpdateLocationListener = new AppApplication.OnUpdateLocationListener() {
			@Override
			public void onPlay(double lat, double lng, String address) {
				Log.e(TAG, "++++++++++++++++++++++++play get LOCATION++++++");
				updateLocation(lat + "", lng + "", address);
			}
		};
		((AppApplication) getApplication()).setUpdateLocation(onUpdateLocationListener);
		// The client belongs to the application; this screen only configures, starts and stops it.
		mLocationClient = ((AppApplication) getApplication()).mLocationClient;
		InitLocation();
		mLocationClient.start();
	}

	/**
	 * 设置百度地图的相关参数位置
	 */
	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);
		option.setCoorType(tempcoor);
		// A scan span of 3000 ms asks for a fix about every three seconds, and each fix leads to
		// one request to the server.
		option.setScanSpan(3000);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
	}

	/**
	 * update self location message
	 * 
	 * @param lat
	 * @param lng
	 * @param address
	 */
	private void updateLocation(String lat, String lng, String address) {
		// Sends the fix with the stored credentials. Failures are only logged, so the screen's
		// state is never affected.
		String tokens = PreferencesUtils.getStringPreference(context, "tokens", "");
		String user_id = PreferencesUtils.getStringPreference(context, "user_id", "");
		try {
			RequestParams params = new RequestParams();
			params.put("uid", user_id);
			params.put("token", tokens);
			params.put("lat", lat);
			params.put("lng", lng);
			params.put("addr", address);
			Log.e(TAG, "lat is " + lat);
			Log.e(TAG, "lng is " + lng);
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(context, "https://api.bbm.example/user/lbs", params, new AsyncHttpResponseHandler() {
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
					JSONObject jsonObject;
					try {
						Log.e(TAG, "++++++++++++++++++++++" + content);
						jsonObject = new JSONObject(content);
						if (1 == jsonObject.getInt("code")) {
							Log.e(TAG, "update location access");
						}
					} catch (JSONException e) {
						alert(e.getMessage());
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					Log.e(TAG, content + error);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * 初始化投票选项
	 */
	private void initVote() {
		// Resets to two options by hiding the third and fourth fields and showing the add button
		// again.
		voteNumber = 2;
		btAddVote.setVisibility(View.VISIBLE);
		((EditText) findViewById(R.id.et_vote3)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.et_vote4)).setVisibility(View.GONE);
	}
	
	/**
	 * Each tap reveals the next field; at four the add button is hidden, so taps can't raise the
	 * count past four.
	 */
	private void addVote() {
		voteNumber = voteNumber + 1;
		if (voteNumber == 3) {
			((EditText) findViewById(R.id.et_vote3)).setVisibility(View.VISIBLE);
		}
		if (voteNumber == 4) {
			((EditText) findViewById(R.id.et_vote4)).setVisibility(View.VISIBLE);
			btAddVote.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 获取投票内容
	 */
	private void getVoteText(){
		// Reads only the first voteNumber fields and skips empty ones, so text left in a hidden
		// field is never sent.
		votes = new ArrayList<String>();
		for (int i = 0; i < voteNumber; i++) {
			if (!editTexts.get(i).getText().toString().isEmpty()) {
				votes.add(editTexts.get(i).getText().toString());
			}
		}
	}
	
	/**
	 * 判读投票
	 */
	private boolean CheckVote(){
		// Counts the filled visible options; three visible fields with one left blank count as 2
		// and pass.
		int number = 0;
		for (int i = 0; i < voteNumber; i++) {
			if (!editTexts.get(i).getText().toString().isEmpty()) {
				number = number + 1;
			}
		}
		return number >= 2;
	}
}
