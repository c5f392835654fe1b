/*
 * Shows another user's profile, identified by the "uid" extra. onCreate reads that id and builds
 * the views, the menu popup and an embedded list fragment. It then posts a profile request, and
 * the success callback fills the views. The callback also starts a background thread that
 * downloads the photo, shrinks it and posts a blur back to the UI thread. The click listeners and
 * the callback share userId and photoUrl, so photoUrl stays empty until the profile has arrived.
 * context must be set before initView, because showPopWindow and the listeners use it.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.fragment.MyHelpBuyListFragment;
import com.dordevio.bbm.utils.FastBlur;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.widget.CircularImage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendActivity extends BaseFragmentActivity {

	private final String TAG = FriendActivity.class.getSimpleName();
	/**
	 * Assigned to this activity in onCreate before any view setup; showPopWindow calls
	 * getSystemService on it, so it must not be null by then.
	 */
	private Context context;

	private ImageView ivBack = null;
	private ImageView ivMenu = null;
	private PopupWindow mPopupWindow = null;
	private TextView tvName = null;
	private CircularImage ivPhoto = null;
	private TextView tvSexAndAge = null;
	private TextView tvCity = null;
	private ImageView ivSeed = null;
	private ImageView ivLevel = null;
	private ImageView ivBg = null;
	private TextView tvSentHelp = null;

	/**
	 * Id of the profile being viewed; getStringExtra returns null when the starting intent carried
	 * no "uid", and that null then flows into the fragment arguments and requests.
	 */
	private String userId = "";
	private FragmentTransaction fragmentTransaction;
	/**
	 * Relative icon path from the profile response; it stays "" until getFriendMessage succeeds,
	 * so the send-help screens opened earlier receive an empty photo.
	 */
	private String photoUrl = "";
	
	/**
	 * Entry point for other screens: it puts the id under "uid", the same key onCreate reads back.
	 */
	public static void actionToFriendActivity(Context context, String uid) {
		Intent intent = new Intent(context, FriendActivity.class);
		intent.putExtra("uid", uid);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.friend_activity);
		// Must come before initView, because the fragment arguments and the click listeners built
		// there read userId.
		userId = getIntent().getStringExtra("uid");
		initView();
		// Runs after initView because its callback writes into the view fields that initView looks
		// up.
		getFriendMessage();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		// Builds mPopupWindow up front so the menu icon's listener below always has a window to
		// show.
		showPopWindow();
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ivMenu = (ImageView) findViewById(R.id.iv_menu);
		ivMenu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Anchors the popup just below the tapped menu icon.
				mPopupWindow.showAsDropDown(v);
			}
		});
		
		tvName = (TextView) findViewById(R.id.tv_name);
		ivPhoto = (CircularImage) findViewById(R.id.iv_photo_person);
		tvSexAndAge = (TextView) findViewById(R.id.tv_age_sex);
		tvCity = (TextView) findViewById(R.id.tv_city);
		ivLevel = (ImageView) findViewById(R.id.iv_label);
		ivSeed = (ImageView) findViewById(R.id.iv_seed);
		ivBg = (ImageView) findViewById(R.id.iv_bg);
		tvSentHelp = (TextView) findViewById(R.id.tv_sent_help);
		tvSentHelp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Carries the same three extras as the popup's send-help button, so both paths
				// open SentHelpActivity identically.
				Intent intent = new Intent(context, SentHelpActivity.class);
				intent.putExtra("friend_photo", photoUrl);
				intent.putExtra("uid", userId);
				intent.putExtra("sort", "friend");
				startActivity(intent);
			}
		});
		
		// Embeds the viewed user's list into lay_action, passing the user id and sort 1 as
		// fragment arguments.
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		MyHelpBuyListFragment fragment = new MyHelpBuyListFragment();
		Bundle data = new Bundle();
		data.putString("uid", userId);
		data.putInt("sort", 1);
		fragment.setArguments(data);
		fragmentTransaction.add(R.id.lay_action, fragment);
		fragmentTransaction.commit();
	}
	
	private void showPopWindow() {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the popup's size comes only from the WRAP_CONTENT values
		// passed to the PopupWindow.
		View vPopWindow = inflater.inflate(R.layout.friend_activity_popupwindow, null, false);
		// The final true makes the window focusable, so it takes key events while it is shown.
		mPopupWindow = new PopupWindow(vPopWindow, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		
		// 设置Touch
		mPopupWindow.setTouchable(true);
		// 设置namePopWindow外部可点击
		mPopupWindow.setOutsideTouchable(true);

		// PopupWindow needs a background drawable to close on outside touches and the Back key; a
		// drawable made from a null bitmap draws nothing visible.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		mPopupWindow.setFocusable(true);

		// The content view must be focusable in touch mode to receive the Menu key handled below.
		mPopupWindow.getContentView().setFocusableInTouchMode(true);
		mPopupWindow.getContentView().setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Acts once per Menu press, on the first ACTION_DOWN with no repeats. It consumes
				// that event whether or not the popup is showing, and lets every other key pass
				// through by returning false.
				if (keyCode == KeyEvent.KEYCODE_MENU
						&& event.getRepeatCount() == 0
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					if (null != mPopupWindow && mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();

					}
					return true;
				}
				return false;
			}
		});
		
		TextView btAddFriend = (TextView) vPopWindow.findViewById(R.id.bt_add_friend);
		btAddFriend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the friend request for the viewed user; the parameter of applyFriend
				// shadows the field of the same name.
				applyFriend(userId);
				mPopupWindow.dismiss();
			}
		});
		
		TextView btSentHelp = (TextView) vPopWindow.findViewById(R.id.bt_sent_help);
		btSentHelp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SentHelpActivity.class);
				intent.putExtra("friend_photo", photoUrl);
				intent.putExtra("uid", userId);
				intent.putExtra("sort", "friend");
				startActivity(intent);
				mPopupWindow.dismiss();
			}
		});
	}
	
	/**
	 * Posts a friend request from the logged-in user (id and token from preferences, "" when
	 * absent) to the viewed user as fid, with a fixed gid of "10". The response body is logged and
	 * parsed as JSON.
	 */
	private void applyFriend(String userId) {
		try {
			RequestParams params = new RequestParams();
			String tokens = PreferencesUtils.getStringPreference(context, "tokens", "");
			String user_id = PreferencesUtils.getStringPreference(context, "user_id", "");
			params.put("uid", user_id);
			params.put("token", tokens);
			params.put("fid", userId);
			params.put("gid", "10");
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(FriendActivity.this, "https://api.shop.example/friend/apply", params, new AsyncHttpResponseHandler() {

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
					Log.e(TAG, content);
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

		}
	}
	
	/**
	 * Asks the server for the viewed user's profile ("id"), authenticated with the stored user id
	 * and token. On success the callback updates the views, which runs on the thread that delivers
	 * the handler's callbacks.
	 */
	private void getFriendMessage() {
		try {
			RequestParams params = new RequestParams();
			String tokens = PreferencesUtils.getStringPreference(context, "tokens", "");
			String user_id = PreferencesUtils.getStringPreference(context, "user_id", "");
			params.put("uid", user_id);
			params.put("token", tokens);
			params.put("id", userId);
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(FriendActivity.this, "https://api.shop.example/user/userinfo", params, new AsyncHttpResponseHandler() {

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
					Log.e(TAG, content);
					try {
						JSONObject jsonObject = new JSONObject(content);
						int code = jsonObject.getInt("code");
						// Only code 1 changes the screen. Any other code leaves the layout
						// defaults. A missing key makes getString throw JSONException, which ends
						// the remaining updates at that point.
						if (1 == code) {
							JSONObject object = jsonObject.getJSONObject("data");
							// The city view is shown only when the city is non-empty; otherwise it
							// keeps the visibility set in the layout.
							if (!object.getString("city").equals("")) {
								tvCity.setVisibility(View.VISIBLE);
								tvCity.setText(object.getString("city"));
							}
							tvName.setText(object.getString("nickname"));
							ivLevel.setImageResource(Utils.getMyDrawable(Utils.getLevel(object.getString("level"))));
							// "0" selects the man background, "1" the woman background, and any
							// other value the neutral one.
							if ("0".equals(object.getString("sex"))) {
								tvSexAndAge.setBackgroundResource(R.drawable.nearby_man_bg);
							} else if("1".equals(object.getString("sex"))) {
								tvSexAndAge.setBackgroundResource(R.drawable.nearby_woman_bg);
							} else {
								tvSexAndAge.setBackgroundResource(R.drawable.nearby_person_bg);
							}
							// A non-empty helper value shows the seed icon with the helper image.
							// Otherwise mode "3" shows the seed icon with the image the layout
							// already holds.
							if (!object.getString("helper").isEmpty()) {
								ivSeed.setVisibility(View.VISIBLE);
								ivSeed.setImageResource(R.drawable.helper);
							} else if(object.getString("mode").equals("3")) {
								ivSeed.setVisibility(View.VISIBLE);
							}
							
							// Prefixing "" turns the age into a String; passing a bare int to
							// setText would be treated as a string resource id.
							tvSexAndAge.setText("" + Utils.getAge(object.getString("bday")));
							Utils.loadImage("http://203.0.113.10:9999" + object.getString("icon"), ivPhoto);
							photoUrl = object.getString("icon");
							// An empty icon path passes "", which makes setBg fall back to the
							// bundled image instead of the server address alone.
							setBg(photoUrl.equals("") ? "" : "http://203.0.113.10:9999" + photoUrl);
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

		}
	}
	
	/**
	 * 设置个人主页背景
	 * 
	 * @param url
	 *            imgurl
	 */
	private void setBg(final String url) {
		// Runs on a new thread because URL.openStream blocks, and Android rejects network access
		// on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Bitmap bitmap_scale = null;
				try {
					if (url.equals("")) {
						bitmap = BitmapFactory.decodeResource(getResources(),
								R.drawable.bbm_log);
					} else {
						// try-with-resources closes the stream even when decoding fails.
						try (InputStream in = new URL(url).openStream()) {
							bitmap = BitmapFactory.decodeStream(in);
						}
					}
					//图片无法解码时使用默认图
					if (bitmap == null) {
						bitmap = BitmapFactory.decodeResource(getResources(),
								R.drawable.bbm_log);
					}
					// Shrinks to 50x50 so the blur works on a small bitmap, whatever size the
					// downloaded image was.
					bitmap_scale = Bitmap.createScaledBitmap(bitmap, 50, 50,
							true);

					final Bitmap thumbBmp = bitmap_scale;
					// View changes must happen on the UI thread, so the blur and setImageBitmap
					// are posted through ivBg.
					ivBg.post(new Runnable() {
						@Override
						public void run() {
							blur(thumbBmp);
						}
					});
					
				} catch (IOException e) {
					// A failed connection or read skips the fallback image, so the background
					// keeps what the layout set.
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * 模糊处理
	 * 
	 * @param bkg
	 *            Bitmap
	 */
	private void blur(Bitmap bkg) {
		// The radius is applied to the 50x50 thumbnail produced by setBg, not to the full-size
		// photo.
		float radius = 3;
		Bitmap overlay = FastBlur.doBlur(bkg, (int) radius, true);
		ivBg.setImageBitmap(overlay);
	}
}
