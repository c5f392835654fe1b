/*
 * Registration screen that collects a nickname, an 11-character phone number, a password, a sex
 * and an avatar. It validates them in a fixed order, requests a verification code, and then opens
 * the code-entry screen with every value in the intent. A type extra of weChatLogin fills in the
 * nickname and avatar from extras and drops the picked-photo requirement. In that mode the next
 * screen is tagged with type weChat, and going back does not reopen the login screen. PhotoPicker
 * owns the avatar choice: it opens from the photo row and receives every activity result forwarded
 * from onActivityResult.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.utils.Utils;

/**
 * 注册页：填写昵称、手机号、密码、性别和头像，发送验证码后转到填写验证码页。
 * 从欢迎页的微信登录进入时（type = "weChatLogin"）用微信昵称和头像，转到绑定手机号。
 */
public class RegisterActivity extends BaseActivity1 implements View.OnClickListener {
    private ImageView ivBack;
    private LinearLayout layPhoto;
    private ImageView ivPhoto;
    private EditText etName;
    private EditText etPhone;
    private EditText etPassword;
    private RadioButton btWoman;
    private CheckBox cbAgree;
    private TextView tvServiceTerms;
    private Button btRegister;

    private Context context;
    private PhotoPicker photoPicker;
    /**
     * Set once in onCreate from the type extra, before initView reads it.
     */
    private boolean weChat = false;                    //微信登录后注册

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.register_activity);
        weChat = "weChatLogin".equals(getIntent().getStringExtra("type"));
        initView();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        layPhoto = (LinearLayout) findViewById(R.id.lay_photo);
        layPhoto.setOnClickListener(this);
        ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        // doRegister treats a null getPath from this picker as no photo chosen.
        photoPicker = new PhotoPicker(this, ivPhoto);
        etName = (EditText) findViewById(R.id.et_name);
        etPhone = (EditText) findViewById(R.id.et_account);
        etPassword = (EditText) findViewById(R.id.ed_password);
        btWoman = (RadioButton) findViewById(R.id.bt_woman);
        cbAgree = (CheckBox) findViewById(R.id.agree_cb);
        tvServiceTerms = (TextView) findViewById(R.id.tv_service_terms);
        tvServiceTerms.setOnClickListener(this);
        btRegister = (Button) findViewById(R.id.bt_register);
        btRegister.setOnClickListener(this);
        if (weChat) {
            // 微信用户：带入微信昵称和头像
            etName.setText(getIntent().getStringExtra("nickname"));
            String headImgUrl = getIntent().getStringExtra("headimgurl");
            // The WeChat avatar is loaded straight into the view rather than through the picker;
            // doRegister skips the photo requirement for WeChat users.
            if (!TextUtils.isEmpty(headImgUrl)) {
                Utils.loadImage(headImgUrl, ivPhoto);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                back();
                break;
            case R.id.lay_photo:
                photoPicker.show();
                break;
            case R.id.tv_service_terms:
                startActivity(new Intent(context, ServiceTermActivity.class));
                break;
            case R.id.bt_register:
                doRegister();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // System back takes the same path as the back arrow, so the two always behave the same.
        back();
    }

    /**
     * 登录页打开注册页时已关闭自己，返回时重新打开登录页
     */
    private void back() {
        if (!weChat) {
            startActivity(new Intent(context, LoginActivity.class));
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This screen has no result handling of its own; every result is passed to the picker.
        photoPicker.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 检查输入后发送验证码
     */
    private void doRegister() {
        // The trimmed values are what get checked and passed on, so leading or trailing spaces
        // never reach the next screen.
        String nickname = etName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        // Checks run top to bottom and stop at the first failure, focusing that field and showing
        // its message. For example, an empty nickname together with a 10-character phone reports
        // only the nickname.
        if (TextUtils.isEmpty(nickname)) {
            etName.requestFocus();
            alert(getString(R.string.loginActivity_input_name));
        } else if (TextUtils.isEmpty(phone)) {
            etPhone.requestFocus();
            alert(getString(R.string.loginActivity_input_account));
        } else if (phone.length() != 11) {
            etPhone.requestFocus();
            alert(getString(R.string.loginActivity_input_account_long));
        } else if (TextUtils.isEmpty(password)) {
            etPassword.requestFocus();
            alert(getString(R.string.loginActivity_input_password));
        } else if (!weChat && photoPicker.getPath() == null) {
            // 注册成功后要上传头像
            alert(getString(R.string.loginActivity_input_photo));
        } else if (!cbAgree.isChecked()) {
            alert(getString(R.string.re_no_agree));
        } else {
            sendVerifyCode(phone, password, nickname);
        }
    }

    /**
     * 发送验证码，成功后转到填写验证码页
     */
    private void sendVerifyCode(final String phone, final String password, final String nickname) {
        // VerifyCode.send runs the Runnable after the code is sent. Phone, password and nickname
        // are captured now, but the photo path and the sex button are read only when the Runnable
        // runs.
        VerifyCode.send(this, phone, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, WriteCodeActivity.class);
                intent.putExtra("phone", phone);
                intent.putExtra("password", password);
                intent.putExtra("nickname", nickname);
                intent.putExtra("photoUrl", photoPicker.getPath());
                // sex is 1 when the woman button is checked and 0 otherwise.
                intent.putExtra("sex", btWoman.isChecked() ? 1 : 0);
                if (weChat) {
                    intent.putExtra("type", "weChat");
                }
                // finish is not called, so this screen stays in the back stack under the code
                // screen.
                startActivity(intent);
            }
        });
    }
}
