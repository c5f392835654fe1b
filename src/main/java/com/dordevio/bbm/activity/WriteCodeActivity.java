/*
 * Lets the user enter an SMS verification code and finishes either a plain phone sign-up or a
 * WeChat phone binding. Phone, password, nickname, type, avatar path and sex all come from the
 * launching intent, and the "type" extra decides which request the confirm button sends. Plain
 * sign-up runs in a chain: register stores the returned account, upLoadPicFile uploads the avatar
 * on a worker thread, and setMessage saves the uploaded URL before opening SelectLabelActivity.
 * WeChat binding is one request followed by the same screen. A 60-second TimeCount starts at once
 * and keeps the resend button disabled while it runs.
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

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.common.UploadUtil;
import com.dordevio.bbm.config.Constants;
import com.dordevio.bbm.utils.ImageTools;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 写验证码
 */

public class WriteCodeActivity extends BaseActivity1 {
    private final String TAG = WriteCodeActivity.class.getSimpleName();
    private EditText tvPhone, etCode;
    private Button btRegisterOk, btGetCode;
    private ImageView ivBack;
    /**
     * Countdown that locks the resend button. It is created and started once in initView.
     */
    private TimeCount time;
    /**
     * Stays empty until upLoadPicFile parses a successful upload reply. setMessage then sends it
     * as the new icon and stores it locally.
     */
    private String photoUrlServer = "";
    private Context context;
    /**
     * Local avatar path from the intent. It is used only as the single entry of the upload list.
     */
    private String photoUrl;
    /**
     * openId and accessToken are overwritten from Constants before each register or bind request;
     * only the bind success path saves them to preferences.
     */
    private String openId = "";
    private String accessToken = "";
    /**
     * Defaults to 0 when the intent has no "sex" extra. It is sent as a decimal string and passed
     * on to SelectLabelActivity after the avatar is saved.
     */
    private int sex = 0;

    // 数据获得--------------------------------------------------start-----------------------------------------------

    /**
     * 读取头像地址和性别, 初始化界面
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the anonymous HTTP callbacks and the upload code can pass the activity to
        // PreferencesManger and PreferencesUtils.
        context = this;
        setContentView(R.layout.write_code_activity);
        photoUrl = getIntent().getStringExtra("photoUrl");
        sex = getIntent().getIntExtra("sex", 0);
        // Must follow setContentView, because initView looks up every widget with findViewById.
        initView();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    // 数据获得--------------------------------------------------end-------------------------------------------------


    // UI显示----------------------------------------------------start-------------------------------------------------
    /**
     * 初始化界面控件的相关操作
     */
    private void initView() {
        tvPhone = (EditText) findViewById(R.id.tv_phone);
        etCode = (EditText) findViewById(R.id.et_code);
        // Ties the confirm button's enabled state to the raw code text: typing "1" enables it, and
        // deleting back to "" disables it. Whitespace-only text also enables it, even though the
        // request sends the trimmed value.
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals("")) {
                    btRegisterOk.setEnabled(false);
                } else {
                    btRegisterOk.setEnabled(true);
                }
            }
        });
        // Shown for display only; all three requests read the phone from the intent extra again,
        // so edits to this field are never sent.
        tvPhone.setText(getIntent().getStringExtra("phone"));
        btRegisterOk = (Button) findViewById(R.id.bt_register_ok);
        btRegisterOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The null check guards equals; a missing extra or any value other than "weChat"
                // takes the plain registration path.
                if (getIntent().getStringExtra("type") != null && getIntent().getStringExtra("type").equals("weChat")) {
                    // The binding request has no nickname, so the nickname extra is used only on
                    // the other path.
                    wxRegister(getIntent().getStringExtra("phone"), etCode.getText().toString().trim(), getIntent().getStringExtra("password"));
                } else {
                    register(getIntent().getStringExtra("phone"), etCode.getText().toString().trim(), getIntent().getStringExtra("password"), getIntent().getStringExtra("nickname"));
                }

            }
        });

        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 60000 ms total with 1000 ms ticks gives about sixty onTick calls. The timer starts as
        // soon as the screen opens, so the first tick disables the resend button right away.
        time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
        btGetCode = (Button) findViewById(R.id.bt_get_code);
        time.start();
        btGetCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Sends a new code without restarting the countdown, so after onFinish the button
                // stays enabled following a resend.
                sentVerifyCode(getIntent().getStringExtra("phone"));
            }
        });

    }


    /**
     * 获取验证码倒计时
     */
    class TimeCount extends CountDownTimer {
        /**
         * Both arguments are in milliseconds. Being an inner class, it updates the activity's
         * btGetCode directly on each callback.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // Runs once at zero, restoring the resend label and making the button tappable again.
            btGetCode.setText(getString(R.string.re_get_code));
            btGetCode.setEnabled(true);
        }


        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            btGetCode.setEnabled(false);
            // Integer division drops the fraction, so 45800 ms remaining shows as "45" followed by
            // the suffix string.
            btGetCode.setText(millisUntilFinished / 1000 + getString(R.string.re_get_code_d));
        }
    }


    // UI显示----------------------------------------------------end---------------------------------------------------

    // 网络请求-----------------------------------------start-----------------------------------------------------------
    private void register(final String phone, String code, final String password, String nickname) {
        // Plain sign-up. The dialog is shown here and again in onStart. On the success path it is
        // closed only after the avatar upload returns on its worker thread, and every failure
        // branch closes it directly.
        showRequestDialog(getString(R.string.register_please_wait));
        // 发送请求
        try {
            RequestParams params = new RequestParams();
            params.put("mobile", phone);
            params.put("vcode", code); // 验证码
            // For a non-WeChat sign-up these are whatever Constants currently holds. The client id
            // is refreshed from Utils.getCid and written back into Constants before it is sent.
            accessToken = Constants.accessToken;
            openId = Constants.openId;
            Constants.CID = Utils.getCid(context);
            params.put("cid", Constants.CID);
            params.put("password", password);
            params.put("nickname", nickname);
            // Sent empty; the real avatar is uploaded afterwards and saved through setMessage.
            params.put("icon", "");
            params.put("openid", openId); // openid
            params.put("access_token", accessToken); // access_token
            // Concatenating with "" turns the int into its decimal text, for example 0 becomes
            // "0".
            params.put("sex", "" + sex);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(WriteCodeActivity.this, "https://api.app.example/auth/register", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    showRequestDialog(getString(R.string.register_please_wait));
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
                        // Only code 1 counts as success; any other value shows the
                        // registration-failed alert and stops the chain.
                        if (1 == jsonObject.getInt("code")) {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                            // The account and password come from the method arguments, while every
                            // other field comes from "data". A missing key makes getString throw,
                            // which lands in the catch below and alerts the exception message.
                            PreferencesManger.setAccount(context, phone);
                            PreferencesManger.setPassword(context, password);
                            PreferencesManger.setExit(context, false);
                            PreferencesManger.setTokens(context, jsonObject1.getString("tokens"));
                            PreferencesManger.setUserId(context, jsonObject1.getString("user_id"));
                            PreferencesManger.setNickname(context, jsonObject1.getString("nickname"));
                            PreferencesManger.setIcon(context, jsonObject1.getString("icon"));
                            PreferencesManger.setSex(context, jsonObject1.getString("sex"));
                            PreferencesManger.setLevel(context, jsonObject1.getString("level"));
                            PreferencesManger.setMode(context, jsonObject1.getString("mode"));
                            PreferencesManger.setGid(context, jsonObject1.getString("gid"));
                            PreferencesManger.setCountFeed(context, jsonObject1.getString("count_feed"));
                            PreferencesManger.setExpireTime(context, jsonObject1.getString("expire_time"));
                            // 上传头像（子线程）
                            final ArrayList<String> photos = new ArrayList<>();
                            photos.add(photoUrl);
                            // A separate thread is used because upLoadPicFile calls
                            // UploadUtil.uploadFile and waits for its result string.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    upLoadPicFile(photos);
                                    // Runs once the upload call returns, while the result handling
                                    // it posted to the UI thread may still call setMessage.
                                    closeRequestDialog();
                                }
                            }).start();
                        } else {
                            closeRequestDialog();
                            alert(getString(R.string.registerActivity_fail));
                        }
                    } catch (Exception e) {
                        alert(e.getMessage());
                        closeRequestDialog();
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
            alert(e.getMessage());
            closeRequestDialog();
        }
    }

    /**
     * 微信登录后绑定手机号
     * @param phone
     * @param code
     * @param password
     */
    private void wxRegister(final String phone, String code, final String password) {
        // Binding sends the password under "passwd" and omits nickname, icon and sex, unlike
        // register.
        Log.e(TAG, phone);
        showRequestDialog(getString(R.string.register_please_wait));
        // 发送请求
        try {
            RequestParams params = new RequestParams();
            params.put("mobile", phone);
            params.put("vcode", code); // 验证码
            accessToken = Constants.accessToken;
            openId = Constants.openId;
            Constants.CID = Utils.getCid(context);
            params.put("cid", Constants.CID);
            params.put("passwd", password);
            params.put("openid", openId); // openid
            params.put("access_token", accessToken); // access_token
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(WriteCodeActivity.this, "https://api.app.example/auth/bindmobile", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    showRequestDialog(getString(R.string.register_please_wait));
                    Log.e(TAG, "++++++++++onStart");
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
                        // The reply's "code" is never checked here; success is assumed whenever
                        // "data" parses. A missing "data" or missing key throws and is reported
                        // through alert.
                        JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                        PreferencesManger.setExit(context, false);
                        PreferencesManger.setTokens(context, jsonObject1.getString("tokens"));
                        PreferencesManger.setUserId(context, jsonObject1.getString("user_id"));
                        PreferencesManger.setNickname(context, jsonObject1.getString("nickname"));
                        PreferencesManger.setIcon(context, jsonObject1.getString("icon"));
                        PreferencesManger.setSex(context, jsonObject1.getString("sex"));
                        PreferencesManger.setBday(context, jsonObject1.getString("bday"));
                        PreferencesManger.setCity(context, jsonObject1.getString("city"));
                        PreferencesManger.setLevel(context, jsonObject1.getString("level"));
                        PreferencesManger.setMode(context, jsonObject1.getString("mode"));
                        PreferencesManger.setGid(context, jsonObject1.getString("gid"));
                        PreferencesManger.setTags(context, jsonObject1.getString("tags"));
                        PreferencesManger.setCountFeed(context, jsonObject1.getString("count_feed"));
                        // The stored account is the mobile number returned by the server, not the
                        // phone argument.
                        PreferencesManger.setAccount(context, jsonObject1.getString("mobile")); // 手机号码
                        PreferencesManger.setPassword(context, password); // 密码
                        PreferencesManger.setAccessToken(context, accessToken);
                        PreferencesManger.setOpenid(context, openId);
                        PreferencesManger.setExpireTime(context, jsonObject1.getString("expire_time"));
                        // Passes false as the last argument, while the post-avatar path in
                        // setMessage passes true.
                        SelectLabelActivity.actionToSelectLabelActivity(context, jsonObject1.getString("sex"), false);
                        finish();
                        closeRequestDialog();
                    } catch (Exception e) {
                        alert(e.getMessage());
                        closeRequestDialog();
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
            alert(e.getMessage());
            closeRequestDialog();
        }
    }

    /**
     * 上传图片
     */
    private void upLoadPicFile(final ArrayList<String> picPaths) {
        // Each path goes through ImageTools.saveBefore, and the returned path becomes the File
        // that is uploaded.
        ArrayList<File> files = new ArrayList<File>();
        for (int i = 0; i < picPaths.size(); i++) {
            files.add(new File(ImageTools.saveBefore(picPaths.get(i))));
        }
        // Returns without any alert or setMessage call; register's worker thread still closes the
        // dialog afterwards.
        if (files.size() == 0) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("appmark", "sampleapp");
        // The token and user id are read back by key, so they must already be stored by the
        // registration reply before this runs.
        String token = PreferencesUtils.getStringPreference(context, "tokens", "");
        String uid = PreferencesUtils.getStringPreference(context, "user_id", "");
        params.put("user_id", uid);
        params.put("token", token);
        // Blocks until the upload finishes, which is why the caller runs on a worker thread.
        final String result = UploadUtil.uploadFile(files, "fileData", "https://203.0.113.41:8888/lxfsws/fsws/lxfs/upload?apptype=2", params);
        // 上传的结果回到主线程处理
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty string or the literal text "null" counts as a network error. A null
                    // result throws inside equals and reaches the catch, which shows the same
                    // alert.
                    if (( !result.equals("")) && ( !result.equals("null"))) {
                        JSONObject obj = new JSONObject(result);
                        // This reply signals success with "status" 1, not the "code" field the
                        // other endpoints use.
                        if (obj.getInt("status") == 1) {
                            photoUrlServer = obj.getJSONObject("data").getString("url");
                            setMessage();
                        } else {
                            alert("fail");
                            closeRequestDialog();
                        }
                    } else {
                        alert(getString(R.string.net_error));
                        closeRequestDialog();
                    }
                } catch (Exception e) {
                    closeRequestDialog();
                    alert(getString(R.string.net_error));
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 保存上传后的头像地址
     */
    private void setMessage() {
        // 发送请求
        try {
            // Saves the uploaded avatar URL to the user profile using the stored uid and token. It
            // is the last step of plain sign-up before moving to label selection.
            RequestParams params = new RequestParams();
            Constants.CID = Utils.getCid(context);
            String tokens = PreferencesUtils.getStringPreference(context, "tokens", "");
            String user_id = PreferencesUtils.getStringPreference(context, "user_id", "");
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("cid", Constants.CID);
            params.put("icon", photoUrlServer);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(WriteCodeActivity.this, "https://api.app.example/user/saveinfo", params, new AsyncHttpResponseHandler() {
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
                    Log.e(TAG, content);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        Log.e(TAG, "+++++++++++++++添加头像+++++++" + content);
                        if (1 == jsonObject.getInt("code")) {
                            Log.e(TAG, "++++++++++++++++++++++onSuccess");
                            // The local icon is updated only after the server accepts it,
                            // replacing the value stored from the registration reply.
                            PreferencesManger.setIcon(context, photoUrlServer);
                            closeRequestDialog();
                            SelectLabelActivity.actionToSelectLabelActivity(context, sex + "", true);
                            finish();
                        } else {
                            closeRequestDialog();
                            alert(getString(R.string.setMessageActivity_fail));
                        }
                    } catch (JSONException e) {
                        closeRequestDialog();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    closeRequestDialog();
                    Log.e(TAG, "onFailure");
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            alert(e.getMessage());
            closeRequestDialog();
        }
    }

    /**
     * 获取验证码
     */
    private void sentVerifyCode(String phone) {
        // 发送请求
        try {
            // Requests a new SMS code. The dialog opens in onStart and closes in onFinish, so it
            // is not closed in the success or failure branches.
            RequestParams params = new RequestParams();
            params.put("mobile", phone);
            Log.e(TAG, "++++++++++" + phone);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(WriteCodeActivity.this, "https://api.app.example/auth/SendVerifyCode", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    showRequestDialog(getString(R.string.register_please_wait));
                    Log.e(TAG, "++++++++++onStart");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    closeRequestDialog();
                }

                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        Log.e(TAG, "++++++++++++++++++++++" + content);
                        if (1 == jsonObject.getInt("code")) {
                            Log.e(TAG, "++++++++++++++++++++++onSuccess");
                            // Code 1 shows a fixed "access" alert; any other code reuses the
                            // registration-failed text.
                            alert("access");
                        } else {
                            alert(getString(R.string.registerActivity_fail));
                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while building or sending the request, not errors reported
            // later through the callbacks.
            alert(e.getMessage());
            closeRequestDialog();
        }
    }

    // 网络请求-----------------------------------------end-----------------------------------------------------------
}
