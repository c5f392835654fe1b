/*
 * Presents a phone-and-password login screen, sends the credentials to a login endpoint and, on
 * success, stores the returned profile and session fields in preferences before opening the main
 * screen. initView wires icon-swapping focus listeners, text watchers that enable the login button
 * only while check() passes, and an Enter-key handler on the password field. The button and the
 * Enter key both lead to doLogin, which checks connectivity, then isValidInput, then loginMethod.
 * loginMethod shows a progress dialog, posts asynchronously, and every shown response path closes
 * the dialog again. The activity registers with AppApplication in onCreate and deregisters in
 * onDestroy.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.config.Constants;
import com.dordevio.bbm.utils.NetworkUtils;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.utils.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录页
 */
public class LoginActivity extends BaseActivity1 implements View.OnClickListener {
    private final String Tag = "LoginActivity";
    // 登录界面控件
    private Button btLogin = null;                            //登录
    private Button btRegister = null;                        //注册
    private Button btForgetPassword = null;                    //忘记密码
    private ImageView ivWeChat = null;                        //微信登录
    private EditText etPhone = null;                        //输入手机号
    private EditText etPassword = null;                        //输入密码
    private ImageView ivAccount = null;
    private ImageView ivPassword = null;
    /**
     * WeChat API handle, created and registered with the app id in onCreate.
     */
    private IWXAPI api;
    //上下文的引用
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with deleteActivity in onDestroy, so the activity is tracked only while it
        // exists.
        AppApplication.getInstance().addActivity(this);    //界面回退的操作
        // 微信相关操作
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // Kept so the anonymous response handler can reach the activity, since inside that handler
        // "this" refers to the handler itself.
        context = this;
        setContentView(R.layout.login_activity);
        // Must follow setContentView, because findViewById searches the inflated layout and would
        // return null before it.
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        etPhone = (EditText) findViewById(R.id.et_account);
        etPassword = (EditText) findViewById(R.id.et_password);
        ivAccount = (ImageView) findViewById(R.id.iv_account);
        ivPassword = (ImageView) findViewById(R.id.iv_password);
        // Only the icon changes with focus: the full-colour drawable while focused, the "_d"
        // drawable otherwise.
        etPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ivAccount.setImageResource(R.drawable.login_person);
                } else {
                    ivAccount.setImageResource(R.drawable.login_person_d);
                }
            }
        });
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ivPassword.setImageResource(R.drawable.login_password);
                } else {
                    ivPassword.setImageResource(R.drawable.login_password_d);
                }
            }
        });
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit in the phone field and re-evaluates both fields. It relies
                // on btLogin having been assigned further down in initView before the user can
                // type.
                if (check()) {
                    btLogin.setEnabled(true);
                } else {
                    btLogin.setEnabled(false);
                }
            }
        });
        etPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the phone watcher, so the button reflects both fields whichever one
                // changes.
                if (check()) {
                    btLogin.setEnabled(true);
                } else {
                    btLogin.setEnabled(false);
                }
            }
        });

        btLogin = (Button) findViewById(R.id.bt_login);
        btLogin.setOnClickListener(this);
        btRegister = (Button) findViewById(R.id.bt_register);
        btRegister.setOnClickListener(this);
        btForgetPassword = (Button) findViewById(R.id.bt_forget_password);
        btForgetPassword.setOnClickListener(this);
        // Pressing Enter in the password field calls doLogin directly, even while the login button
        // is disabled, so doLogin's own checks are what block empty input here.
        etPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    doLogin();
                    // Only ACTION_DOWN of Enter is consumed; the matching ACTION_UP and all other
                    // keys return false and keep their default handling.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Both fields are trimmed first, so a field holding only spaces counts as empty and keeps the
     * button disabled.
     */
    private boolean check() {
        return !etPhone.getText().toString().trim().isEmpty()
                && !etPassword.getText().toString().trim().isEmpty();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_login:
                doLogin();
                break;
            case R.id.bt_register://注册
                Intent intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                // Finishing here means Back from the register screen does not return to login. The
                // forgot-password branch leaves login on the back stack.
                finish();
                break;
            case R.id.bt_forget_password://忘记密码界面
                Intent forgetIntent = new Intent(this, ForgetPasswordActivity.class);
                startActivity(forgetIntent);
                break;
        }
    }

    /**
     * 登录
     */
    private void doLogin() {
        // Trimmed values feed both validation and the request. For example, " 13800000000 " passes
        // the 11-character check and is sent without the spaces.
        String userName = etPhone.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        // Connectivity is checked before the input, so while offline only the network tip appears
        // and no field gets focus.
        if (!NetworkUtils.isNetworkAvaliable(this)) {
            alert(getString(R.string.net_error_tip));
        } else {
            if (isValidInput(userName, password)) {
                loginMethod(userName, password);
            }
        }
    }

    /**
     * 判断登录的输入信息是否合法
     *
     * @param loginUserName
     * @param loginPwd
     * @return 结果
     */
    private boolean isValidInput(String loginUserName, String loginPwd) {
        // Checks run in order and the first failure wins: empty phone, then phone length, then
        // empty password. Each failure focuses the offending field and shows a toast.
        boolean result = false;
        if (TextUtils.isEmpty(loginUserName)) {
            etPhone.requestFocus();
            alert(getString(R.string.loginActivity_input_account));
        } else if (loginUserName.length() != 11) {
            etPhone.requestFocus();
            alert(getString(R.string.loginActivity_input_account_long));
        } else if (TextUtils.isEmpty(loginPwd)) {
            etPassword.requestFocus();
            alert(getString(R.string.loginActivity_input_password));
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Sends mobile, password and cid as a POST. The call returns right after starting the request,
     * and the outcome arrives later in the handler callbacks.
     */
    private void loginMethod(final String phone, final String password) {
        // 弹出加载框
        showRequestDialog(getString(R.string.login_please_wait));
        try {
            RequestParams params = new RequestParams();
            // 请求体参数：mobile手机号，password用户密码，cid设备标识
            params.put("mobile", phone);
            params.put("password", password);
            // The device identifier is fetched again on every attempt and written into the shared
            // static Constants.CID before being sent.
            Constants.CID = Utils.getCid(context);
            params.put("cid", Constants.CID);
            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.post(this, "https://api.app.example/auth/login", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    // The dialog is requested again when the request actually starts;
                    // showRequestDialog is also called before the request is built.
                    showRequestDialog(getString(R.string.login_please_wait));
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    try {
                        JSONObject json = new JSONObject(content);
                        // Throws JSONException if "code" is missing or not numeric. A code of 1
                        // means success; any other value takes the failure branch.
                        int code = json.getInt("code");
                        if (1 == code) {
                            // Every data field read below uses getString, which throws if the key
                            // is absent. A missing key stops the sequence partway, leaving the
                            // earlier preferences already written, and control passes to the catch
                            // block.
                            JSONObject jsonObject = json.getJSONObject("data");
                            PreferencesManger.setAccount(context, phone);
                            PreferencesManger.setPassword(context, password);
                            // Clears the stored exit flag now that a session exists.
                            PreferencesManger.setExit(context, false);
                            PreferencesManger.setTokens(context, jsonObject.getString("tokens"));
                            PreferencesManger.setUserId(context, jsonObject.getString("user_id"));
                            PreferencesManger.setNickname(context, jsonObject.getString("nickname"));
                            PreferencesManger.setIcon(context, jsonObject.getString("icon"));
                            PreferencesManger.setSex(context, jsonObject.getString("sex"));
                            PreferencesManger.setBday(context, jsonObject.getString("bday"));
                            PreferencesManger.setCity(context, jsonObject.getString("city"));
                            PreferencesManger.setLevel(context, jsonObject.getString("level"));
                            PreferencesManger.setMode(context, jsonObject.getString("mode"));
                            PreferencesManger.setGid(context, jsonObject.getString("gid"));
                            PreferencesManger.setTags(context, jsonObject.getString("tags"));
                            PreferencesManger.setCountFeed(context, jsonObject.getString("count_feed"));
                            // 保存token过期时间
                            PreferencesManger.setExpireTime(context, jsonObject.getString("expire_time"));
                            // 登录成功跳转到主页面(登录后不能再回退到登陆界面)
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            // The dialog is closed after finish(); finish only schedules
                            // destruction, so the activity is still usable at this point.
                            closeRequestDialog();
                        } else {//登录失败
                            closeRequestDialog();
                            alert(getString(R.string.loginActivity_fail));
                        }
                    } catch (JSONException e) {
                        // The parser's message is shown to the user as a toast, and the dialog is
                        // closed so the screen does not stay blocked.
                        alert(e.getMessage());
                        closeRequestDialog();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // Covers transport or HTTP failures; the server's response content is not
                    // inspected.
                    closeRequestDialog();
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            // Catches only exceptions thrown while building parameters or starting the request.
            // Exceptions inside the callbacks happen later and are handled there.
            alert(e.getMessage());
            closeRequestDialog();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppApplication.getInstance().deleteActivity(this);
    }
}
