/*
 * Collects the SMS confirmation code for the phone number stored by UserInfoUtils, submits it
 * through AccountUtils.register, and routes the user onward once the server answers. Replies
 * arrive asynchronously as RegisterEvent and SendCodeEvent on the EventBus, so the activity
 * subscribes in onCreate and unsubscribes in onDestroy, while the SMS receiver is live only
 * between onStart and onStop. A successful registration saves the user info, may download,
 * rescale, save and upload an avatar on a worker thread, then posts the icon URL back before
 * navigateNext picks the next screen. A CodeCountdown starts on create and restarts after each
 * successful resend.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.config.AppConstants;
import com.dordevio.bbm.event.AccountEvent;
import com.dordevio.bbm.event.RegisterEvent;
import com.dordevio.bbm.event.SendCodeEvent;
import com.dordevio.bbm.http.FileUploader;
import com.dordevio.bbm.http.HttpHelper;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.receiver.SMSBroadcastReceiver;
import com.dordevio.bbm.utils.AccountUtils;
import com.dordevio.bbm.utils.AppUtils;
import com.dordevio.bbm.utils.BitmapUtils;
import com.dordevio.bbm.utils.LogUtils;
import com.dordevio.bbm.utils.NetworkUtils;
import com.dordevio.bbm.utils.PreferenceUtils;
import com.dordevio.bbm.utils.UserInfoUtils;
import com.dordevio.bbm.widget.PasswordInputView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * 输入验证码页面
 */
public class WriteSecurityCodeActivity extends BaseActivity1 implements View.OnClickListener {

	/**
	 * Set to this activity in onCreate and used as the Context for every UserInfoUtils,
	 * PreferenceUtils and AppUtils call, including those made from the worker thread and the
	 * UI-thread runnables.
	 */
	Context activityContext;

	TextView actionView;
	TextView timerView;
	PasswordInputView codeInput;
	Button submitButton;
	private ImageView backImage;

	private TextView titleView;
	private TextView phoneView;
	private SMSBroadcastReceiver smsReceiver;
	private CodeCountdown countdown;
	/**
	 * Chooses navigateNext's branch; starts true and is overwritten from the server's isreg field
	 * on each successful RegisterEvent, where isreg 1 sets it false and any other value sets it
	 * true.
	 */
	private boolean isRegistered = true;

	/**
	 * Passes no extras; the phone number shown and submitted is read from UserInfoUtils, not from
	 * the Intent.
	 */
	public static void launch(Context pContext) {
		Intent pIntent = new Intent(pContext, WriteSecurityCodeActivity.class);
		pContext.startActivity(pIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppApplication.getInstance().addActivity(this); // 自己类调用时添加
		// The matching unregister is in onDestroy, so replies are still delivered while the
		// activity is stopped but not yet destroyed.
		EventBus.getDefault().register(this); // 注册eventbus,eventbus使用必须先注册

		activityContext = this;
		setContentView(R.layout.p_activity_v02_write_security_code);

		backImage = (ImageView) findViewById(R.id.tv_title_left_selector);
		backImage.setVisibility(View.VISIBLE);
		backImage.setOnClickListener(this);

		titleView = (TextView) findViewById(R.id.tv_title_bar_title);
		titleView.setText(getString(R.string.enter_confirmation_code));

		actionView = (TextView) findViewById(R.id.tv_title_right);
		actionView.setVisibility(View.GONE);
		actionView.setText(getString(R.string.resend_confirmation_code));
		actionView.setOnClickListener(this);

		submitButton = (Button) findViewById(R.id.btn_p_v02_write_security_code_submit);
		submitButton.setOnClickListener(this);


		timerView = (TextView) findViewById(R.id.tv_p_v02_write_security_code_timer);
		phoneView = (TextView) findViewById(R.id.tv_phone);
		phoneView.setText(UserInfoUtils.getPhone(activityContext));
		codeInput = (PasswordInputView) findViewById(R.id.part_activity_login_senior_code_input);
		codeInput.addTextChangedListener(new SecurityCodeWatcher(this));
		//创建倒计时
		countdown = new CodeCountdown(this);
		countdown.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A fresh receiver is created on every onStart and unregistered in onStop, which keeps
		// registration balanced across repeated start and stop cycles.
		smsReceiver = new SMSBroadcastReceiver();
		IntentFilter pIf = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
		// The highest priority asks the system to hand the SMS broadcast to this receiver before
		// lower-priority ones.
		pIf.setPriority(Integer.MAX_VALUE);
		registerReceiver(smsReceiver, pIf);
		smsReceiver.setOnReceivedMessageListener(
				new SmsCodeListener(this));
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(smsReceiver);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

	}

	/**
	 * 提交成功进入账号跳转
	 */
	final void navigateNext() {

		// Every branch starts one next screen, posts TYPE_LOGIN_SUCCESS so other subscribers learn
		// of the login, and finishes this activity.
		if (isRegistered) {
			startActivity(new Intent(this, MainActivity.class));
			EventBus.getDefault().post(new AccountEvent(AccountEvent.TYPE_LOGIN_SUCCESS));
			finish();
		} else {
			// When the stored nickname contains the text of R.string.empty the profile completion
			// screen opens; otherwise the friends screen opens.
			if (UserInfoUtils.getNickName(activityContext).contains(getString(R.string.empty))) {
				startActivity(new Intent(this, CompleteMyMessageActivity.class));
				EventBus.getDefault().post(new AccountEvent(AccountEvent.TYPE_LOGIN_SUCCESS));
				finish();
			} else {
				startActivity(new Intent(this, OpenMyFriendActivity.class));
				EventBus.getDefault().post(new AccountEvent(AccountEvent.TYPE_LOGIN_SUCCESS));
				finish();
			}
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.btn_p_v02_write_security_code_submit:
				try {
					if (!NetworkUtils.isNetworkAvailable(this)) {
						showToast(getString(R.string.bm_network_connection_failed));
						return;
					}

					// The shared AppConstants.cid is refreshed before each attempt so register
					// sends the current client id; the loading indicator shown next is dismissed
					// by the RegisterEvent handling or its fallbacks.
					AppConstants.cid = AppUtils.getClientId(activityContext);
					showLoading(getString(R.string.registering));
					// Only issues the request; its outcome comes back as a RegisterEvent handled
					// in onEventMainThread.
					AccountUtils.register(UserInfoUtils.getPhone(activityContext),
							codeInput.getText().toString(),  AppConstants.cid);
					LogUtils.debug("WriteSecurityCodeActivity", UserInfoUtils.getPhone(activityContext));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// 重新发送
			case R.id.tv_title_right:
				try {
					// The reply arrives as a SendCodeEvent, which restarts the countdown when code
					// is 1.
					AccountUtils.sendSecurityCode(UserInfoUtils.getPhone(activityContext));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			case R.id.tv_title_left_selector:
				finish();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this); // 注销eventbus
		AppApplication.getInstance().removeActivity(this); // 自己类调用时添加
	}

	/**
	 * Called on the main thread for each RegisterEvent. Only HTTP status 200 with code 1 counts as
	 * success; another code shows the server's msg, another status shows the network error, and a
	 * JSON failure just dismisses loading.
	 */
	public void onEventMainThread(RegisterEvent event) {
		LogUtils.debug("WriteSecurityCodeActivity", event.getData().toString());
		final JSONObject object = event.getData();
		try {
			if (event.getStatusCode() == 200) {
				if (object.getInt("code") == 1) {
					JSONObject userImgObject = object.getJSONObject("data");
					// isreg is read from the top-level object, beside code, not from the data
					// object.
					int isReg = object.getInt("isreg");
					if (isReg == 1) {
						isRegistered = false;
					} else {
						isRegistered = true;
					}
					// Saved before the avatar check, because getAvatar and the later navigation
					// read the freshly stored values.
					UserInfoUtils.saveUserInfo(activityContext, userImgObject);
					if (UserInfoUtils.getAvatar(activityContext).isEmpty()) {
						navigateNext();
					} else {
						// 下载和上传头像是网络操作，放到子线程
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// The image is fetched from the shared AppConstants.avatarUrl.
									URL url = new URL(AppConstants.avatarUrl);
									InputStream is = url.openStream();
									Bitmap bitmap = BitmapFactory.decodeStream(is);
									// decodeStream yields null for data it cannot decode; raising
									// IOException sends that case to the same fallback as a
									// network failure.
									if (bitmap == null) {
										throw new IOException("not an image");
									}
									// Scaled to a fixed 150x150 with filtering regardless of the
									// source ratio, so a 600x300 image is squeezed to 150x150.
									Bitmap newBitmap = Bitmap.createScaledBitmap(
											bitmap, 150, 150, true);
									// A millisecond timestamp names the JPEG saved under the bbm
									// directory of external storage.
									String filename = String.valueOf(new Date().getTime());
									String imagePath = "";
									File imageDir = new File(Environment
											.getExternalStorageDirectory() + "/bbm/");
									if (!imageDir.exists()) {
										imageDir.mkdir();
									}
									File imageFile = new File(Environment
											.getExternalStorageDirectory()
											+ "/bbm/"
											+ filename + ".jpg");
									BufferedOutputStream bos = new BufferedOutputStream(
											new FileOutputStream(imageFile));
									// Quality 80; flush and close follow before the path is handed
									// on, so the upload reads a complete file.
									newBitmap.compress(Bitmap.CompressFormat.JPEG, 80,
											bos);
									imagePath = imageFile.getPath();
									bos.flush();
									bos.close();
									List<String> photoList = new ArrayList<>();
									photoList.add(imagePath);
									// Runs on this worker thread, so the blocking upload stays off
									// the UI thread; only the handling of its result is posted
									// back.
									uploadImages((ArrayList) photoList);

								} catch (IOException e) {
									e.printStackTrace();
									// Any IOException while downloading, decoding or saving skips
									// the upload but still dismisses loading and moves the user
									// on, on the UI thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dismissLoading();
											navigateNext();
										}
									});
								}
							}
						}).start();
					}
				} else {
					showToast(object.getString("msg"));
					dismissLoading();
				}
			} else {
				showToast(getString(R.string.bm_network_connection_failed));
				dismissLoading();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			dismissLoading();
		}

	}

	/**
	 * Unlike the register handler, the HTTP status is not checked; only the code field decides
	 * between restarting the countdown and showing msg.
	 */
	public void onEventMainThread(SendCodeEvent event) {
		LogUtils.debug("WriteSecurityCodeActivity", event.getData().toString());
		final JSONObject object = event.getData();
		try {
			if (object.getInt("code") == 1) {
				//重新发送验证短信
				countdown.start();
				actionView.setVisibility(View.GONE);
			} else {
				showToast(object.getString("msg"));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	// 上传所有照片
	private void uploadImages(final ArrayList photos) {
		// Each path is passed through BitmapUtils.compressImage and the returned path is what gets
		// uploaded.
		ArrayList imageFiles = new ArrayList<>();

		for (int i = 0; i < photos.size(); i++) {
			//把每个图片文件放入集合
			String photoPath = (String) photos.get(i);
			File file = new File(BitmapUtils.compressImage(photoPath));
			imageFiles.add(file);
		}

		//判断文件集合是否为空
		if (imageFiles.size() == 0) {
			return;
		}

		Map pramas = new HashMap<>();
		// Token and user id come from the tokens and user_id preferences, each defaulting to an
		// empty string when absent.
		String token = PreferenceUtils.getString(activityContext, "tokens", "");
		pramas.put("user_id", PreferenceUtils.getString(activityContext, "user_id", ""));
		pramas.put("token", token);
		// Sends the files under the form field fileData together with user_id and token; the
		// String it returns is parsed on the UI thread.
		String responce = FileUploader.upload(imageFiles, "fileData",
				"https://203.0.113.41:8888/lxfsws/fsws/lxfs/upload?apptype=2", pramas);
		// 上传的结果回到主线程处理
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// An empty or literal "null" response skips the icon save and navigates on.
					if (!responce.equals("") && !responce.equals("null")) {
						final JSONObject jsonObject = new JSONObject(responce);
						// Status 1 means the upload succeeded and data.url holds the stored image
						// address, which is sent as icon to saveinfo with uid, token and the
						// refreshed client id.
						if (jsonObject.getInt("status") == 1) {
							final String imgUrl = jsonObject.getJSONObject("data").getString("url");
							try {
								RequestParams params = new RequestParams();
								AppConstants.cid = AppUtils.getClientId(activityContext);
								String tokens = PreferenceUtils.getString(activityContext, "tokens", "");
								params.put("uid", PreferenceUtils.getString(activityContext, "user_id", ""));
								params.put("token",tokens);
								params.put("cid",AppConstants.cid);
								params.put("icon", imgUrl);
								// SaveIconCallback receives the image URL and handles the saveinfo
								// reply.
								new HttpHelper().post(WriteSecurityCodeActivity.this, "https://api.service.example/user/saveinfo", params, new SaveIconCallback(WriteSecurityCodeActivity.this,imgUrl));

							} catch (Exception e) {
								showToast(e.getMessage());
								dismissLoading();
								navigateNext();
							}
						} else {
							// Upload rejected by the server: the user still moves on without a
							// saved icon.
							navigateNext();
							dismissLoading();
						}
					} else {
						navigateNext();
						dismissLoading();
					}
				} catch (Exception e) {
					navigateNext();
					dismissLoading();
					e.printStackTrace();
				}
			}
		});

	}
}
