/*
 * Resets or changes an account password in two steps. The get-code button validates the phone
 * number and asks VerifyCode.send for an SMS code, and that call's callback starts a 60-second
 * TimeCount that locks the button. The confirm button validates phone, code and password before
 * posting all three to the reset endpoint. The sort extra picks the mode: in change mode the title
 * differs and the phone field starts with the stored account. A successful reset of the stored
 * account also updates the stored password.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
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
import com.dordevio.bbm.utils.PreferencesManger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码（从登录页进入）/ 修改密码（从设置进入，sort = "change"）：
 * 手机号收短信验证码后设置新密码
 */
public class ForgetPasswordActivity extends BaseActivity1 implements View.OnClickListener {
    private final String TAG = "ForgetPasswordActivity";
    private ImageView ivBack;
    private TextView tvTitle;
    private EditText edPhone;
    private EditText edCode;
    private EditText edPassword;
    private Button btGetCode;
    private Button btOk;
    private TimeCount time;
    private Context context;
    /**
     * True only when the sort extra equals change; a missing extra leaves it false, because equals
     * is called on the literal.
     */
    private boolean change = false;                 //修改密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.forget_password_activity);
        change = "change".equals(getIntent().getStringExtra("sort"));
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so they no longer update btGetCode after the screen is gone; time is
        // always set because initView runs in onCreate.
        time.cancel();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        edPhone = (EditText) findViewById(R.id.ed_phone);
        edCode = (EditText) findViewById(R.id.ed_code);
        edPassword = (EditText) findViewById(R.id.ed_password);
        btGetCode = (Button) findViewById(R.id.bt_get_code);
        btGetCode.setOnClickListener(this);
        btOk = (Button) findViewById(R.id.bt_register_ok);
        btOk.setOnClickListener(this);
        // Created here but only started from the VerifyCode callback.
        time = new TimeCount(60000, 1000);
        if (change) {
            tvTitle.setText(getString(R.string.acct_change_title));
            // In change mode the field is prefilled from the saved account, and the user can still
            // edit it.
            edPhone.setText(PreferencesManger.getAccount(context));
        } else {
            tvTitle.setText(getString(R.string.acct_forget_title));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_get_code:
                String phone = edPhone.getText().toString().trim();
                if (checkPhone(phone)) {
                    // Only a number that passes checkPhone is sent; the countdown and the sent
                    // notice run from the Runnable, not right after this call.
                    VerifyCode.send(this, phone, new Runnable() {
                        @Override
                        public void run() {
                            time.start();
                            alert(getString(R.string.acct_code_sent));
                        }
                    });
                }
                break;
            case R.id.bt_register_ok:
                doReset();
                break;
        }
    }

    /**
     * Only checks for empty input and a length of exactly 11 characters, so a 10-digit entry
     * fails; the characters themselves are not checked.
     */
    private boolean checkPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            edPhone.requestFocus();
            alert(getString(R.string.loginActivity_input_account));
            return false;
        } else if (phone.length() != 11) {
            edPhone.requestFocus();
            alert(getString(R.string.loginActivity_input_account_long));
            return false;
        }
        return true;
    }

    private void doReset() {
        String phone = edPhone.getText().toString().trim();
        String code = edCode.getText().toString().trim();
        String password = edPassword.getText().toString().trim();
        // checkPhone shows its own message and sets focus, so this just returns.
        if (!checkPhone(phone)) {
            return;
        }
        // Fields are checked in order, and only the first empty one is reported and focused.
        if (TextUtils.isEmpty(code)) {
            edCode.requestFocus();
            alert(getString(R.string.acct_input_code));
        } else if (TextUtils.isEmpty(password)) {
            edPassword.requestFocus();
            alert(getString(R.string.loginActivity_input_password));
        } else {
            resetPassword(phone, code, password);
        }
    }

    /**
     * 获取验证码倒计时
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // At the end the button is re-enabled with the re-get text, so another code can be
            // requested.
            btGetCode.setText(getString(R.string.re_get_code));
            btGetCode.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Re-disabled on every tick; with 59400 ms left the label becomes 59 followed by the
            // re_get_code_d text.
            btGetCode.setEnabled(false);
            btGetCode.setText(millisUntilFinished / 1000 + getString(R.string.re_get_code_d));
        }
    }

    /**
     * 用验证码设置新密码
     */
    private void resetPassword(final String phone, String code, final String password) {
        showRequestDialog(getString(R.string.register_please_wait));
        try {
            RequestParams params = new RequestParams();
            params.put("mobile", phone);
            params.put("vcode", code);
            params.put("password", password);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(context, "https://api.app.example/auth/resetpassword", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    Log.e(TAG, content);
                    // Closed before parsing so the dialog goes away even if the reply is not JSON.
                    closeRequestDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        if (1 == jsonObject.getInt("code")) {
                            // 已登录的账号改了密码，自动登录用新密码
                            if (phone.equals(PreferencesManger.getAccount(context))) {
                                PreferencesManger.setPassword(context, password);
                            }
                            alert(getString(R.string.acct_password_ok));
                            // The screen closes only on code 1; any other code keeps the form open
                            // for another try.
                            finish();
                        } else {
                            alert(getString(R.string.acct_password_fail));
                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    closeRequestDialog();
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            // Catches anything thrown while building or sending the request, which would otherwise
            // leave the dialog open.
            alert(e.getMessage());
            closeRequestDialog();
        }
    }
}
