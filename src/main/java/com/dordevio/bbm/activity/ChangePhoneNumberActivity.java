/*
 * Changes the account's phone number. It shows the stored number, requests a verification code for
 * the new one, then submits the number and code with the stored uid and token. One watcher class
 * on both fields enables the confirm text only while both are non-empty after trimming. TimeCount
 * runs a sixty-second countdown that locks the get-code button and shows the seconds left, then
 * unlocks it. On a reply with code 1, the new number is saved under "account" and the screen
 * closes.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.utils.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更改手机号码
 */
public class ChangePhoneNumberActivity extends BaseActivity {
	private static final String TAG = "ChangePhoneNumberActivity";
	private ImageView ivBack = null;
	private TextView tvChangePhone = null;
	private TextView tvOldNumber = null;
	private EditText edPhone = null;
	private EditText edCode = null;
	private Button btGetCode = null;
	private TimeCount time;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the response handlers can read and write preferences through it.
		this.context = this;
		setContentView(R.layout.change_phone_bumber_activity);
		initView();
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvChangePhone = (TextView) findViewById(R.id.tv_ok);
		tvChangePhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePhone();
			}
		});
		tvOldNumber = (TextView) findViewById(R.id.tv_old_phone_number);
		String number = PreferencesUtils.getStringPreference(context,
				"account", "");
		// Reads the "account" preference, so an unset account shows only the label.
		tvOldNumber.setText(getString(R.string.your_old_number) + number);
		edPhone = (EditText) findViewById(R.id.ed_phone);
		edCode = (EditText) findViewById(R.id.ed_code);
		edPhone.addTextChangedListener(new MyTextWatcher());
		edCode.addTextChangedListener(new MyTextWatcher());
		// Sixty seconds in total, ticking every second. Integer division in onTick turns 59400 ms
		// left into 59.
		time = new TimeCount(60 * 1000, 1000);
		btGetCode = (Button) findViewById(R.id.bt_get_code);
		btGetCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!edPhone.getText().toString().trim().equals("")) {
					getCode();
					// The countdown starts on the click itself, before any reply, so the button
					// stays locked even if the request fails.
					time.start();
				} else {
					alert(getString(R.string.no_phone));
				}
			}
		});
	}

	// 修改手机号码
	private void changePhone() {
		// Sends the trimmed phone and code with uid and token. When code 1 comes back, the saved
		// account is read from the phone field at reply time, not from the value that was sent.
		showRequestDialog(getString(R.string.register_please_wait));
		try {
			RequestParams params = new RequestParams();
			params.put("mobile", edPhone.getText().toString().trim());
			params.put("code", edCode.getText().toString().trim());
			String tokens = PreferencesUtils.getStringPreference(context,
					"tokens", "");
			String user_id = PreferencesUtils.getStringPreference(context,
					"user_id", "");
			params.put("uid", user_id);
			params.put("token", tokens);
			AsyncHttpClient client = new AsyncHttpClient();
			String url = "https://api.friendapp.example/user/resetmobile";
			client.post(ChangePhoneNumberActivity.this, url, params,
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
							Log.e(TAG, content);
							try {
								JSONObject jsonObject = new JSONObject(content);
								// Only code 1 is success. Any other code just closes the dialog,
								// with no message, and the screen stays open.
								if (1 == jsonObject.getInt("code")) {
									Log.e(TAG, "++++++++++++++++++++++onSuccess");
									alert("access");
									// 把修改后的账号保存到本地
									PreferencesUtils
											.setStringPreferences(
													context,
													"account",
													edPhone.getText().toString()
															.trim());
									closeRequestDialog();
									finish();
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

	// 获取验证码
	private void getCode() {
		// Only the new mobile number plus uid and token are sent; the code field is not involved.
		showRequestDialog(getString(R.string.register_please_wait));
		try {
			RequestParams params = new RequestParams();
			params.put("mobile", edPhone.getText().toString().trim());
			String tokens = PreferencesUtils.getStringPreference(context,
					"tokens", "");
			String user_id = PreferencesUtils.getStringPreference(context,
					"user_id", "");
			params.put("uid", user_id);
			params.put("token", tokens);
			AsyncHttpClient client = new AsyncHttpClient();
			String url = "https://api.friendapp.example/user/sendcode";
			client.post(ChangePhoneNumberActivity.this, url, params,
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
							Log.e(TAG, content);
							try {
								JSONObject jsonObject = new JSONObject(content);
								if (1 == jsonObject.getInt("code")) {
									Log.e(TAG, "++++++++++++++++++++++onSuccess");
									// A successful send starts the countdown again.
									time.start();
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
	 * 判断手机号码和验证码是否输入,确定按键是否可以点击
	 */
	private boolean check() {
		// Both fields must hold something other than whitespace; a code of "  " counts as empty.
		return !edCode.getText().toString().trim().isEmpty()
				&& !edPhone.getText().toString().trim().isEmpty();
	}

	// 监听输入内容，设置确定按钮是否可用
	private class MyTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The same watcher is on both fields, so every edit rechecks both fields, not just the
			// one that changed.
			if (check()) {
				tvChangePhone.setEnabled(true);
			} else {
				tvChangePhone.setEnabled(false);
			}
		}
	}

	/**
	 * Inner, not static, so that it can reach btGetCode and getString of the enclosing activity.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the re-get label and enables the button, so a new code can be requested.
			btGetCode.setText(getString(R.string.re_get_code));
			btGetCode.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Locks the button on every tick and shows the whole seconds left followed by the
			// suffix string.
			btGetCode.setEnabled(false);
			btGetCode.setText(millisUntilFinished / 1000
					+ getString(R.string.re_get_code_d));
		}
	}
}
