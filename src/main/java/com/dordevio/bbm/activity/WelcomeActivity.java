/*
 * Runs the launch screen. An 800 ms animation on the root view serves as a timer; when it ends, a
 * network check leads to a server version check and then to redirectTo, which picks the next
 * screen from stored login state. Session data moves through PreferencesManger and the static
 * fields of Constants, which the password login, token refresh and WeChat login handlers all write
 * before opening MainActivity. WeChat authorization starts with a SendAuth request and resumes in
 * onNewIntent, which reads Constants.openId and Constants.accessToken, so both must be set before
 * a new intent arrives. Every request shows the shared request dialog, and each result path closes
 * it before or after leaving the screen.
 */
package com.dordevio.bbm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.config.Constants;
import com.dordevio.bbm.utils.NetworkUtils;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎页
 */
public class WelcomeActivity extends BaseActivity1 {

    /**
     * Root layout inflated in onCreate, kept so initAnimation can run the timing animation on the
     * whole screen.
     */
    private View view;//父布局view
    /**
     * Container for the WeChat login button. Tapping it starts authorization, and only redirectTo
     * makes it visible, when WeChat is usable and no session can be restored.
     */
    private LinearLayout layWeChat;//微信登录View
    /**
     * Created and registered in onCreate so redirectTo can ask whether WeChat is installed. The
     * click handler and the token refresh handler each replace it with a fresh instance before
     * sending an authorization request.
     */
    private IWXAPI api;//微信登录API
    /**
     * Application object taken from getApplication; its download flag is set whenever
     * UpdateActivity is opened.
     */
    private AppApplication app;
    private final String TAG = "WelcomeActivity";
    private ImageView ivBack;

    private int versionCode = -1;
    /**
     * Filled from the version response and passed as extras to UpdateActivity, either directly or
     * from the update dialog, so these must be set before showUpdateDialog runs.
     */
    private String versionName = "";
    private String versionMsg = "";
    private String size = "";
    /**
     * Set from PackageInfo in checkNewVersion. If the package lookup fails it keeps its default of
     * 0, so any positive server versionCode counts as newer.
     */
    private int currentVersionCode;//当前版本号

    private Context context;//上下文对象
    private TextView ivWxText;//微信登录文字
    private AlphaAnimation start_anima;
    private ImageView ivWxLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Registers this screen in the application's activity list; onDestroy removes it again, so
        // the two calls must stay paired.
        AppApplication.getInstance().addActivity(this);
        this.app = (AppApplication) this.getApplication();
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // The API object is registered with the app id here so redirectTo can use it in the WeChat
        // installed check.
        api.registerApp("YOUR_WECHAT_APP_ID");
        view = View.inflate(this, R.layout.guide_fragment1, null);
        setContentView(view);
        ivWxLogin = (ImageView) findViewById(R.id.iv_we_chat_login);
        ivWxText = (TextView) findViewById(R.id.tv_we_chat_login);
        layWeChat = (LinearLayout) findViewById(R.id.lay_we_chat);
        ivBack = (ImageView) findViewById(R.id.iv_image);
        // Tapping the WeChat area sends a user-info authorization request. The result is not
        // handled in this listener; it comes back later through onNewIntent.
        layWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "123321";
                api.sendReq(req);
            }
        });
        // Started last, after all views are bound, because its end callback can reach redirectTo,
        // which touches layWeChat.
        initAnimation();//初始化动画
    }

    /**
     * 微信授权回来（WXEntryActivity 已保存 openid 和 access_token）：微信登录
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Uses the static openId and accessToken rather than anything in the intent, so those
        // values must already be stored when this intent is delivered.
        loginWeChatMethod(Constants.openId, Constants.accessToken);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppApplication.getInstance().deleteActivity(this);
        // Closes the request dialog in case a request is still running when the screen is
        // destroyed, for example after finish in a login success handler.
        closeRequestDialog();
    }

    /**
     * 初始化动画
     */
    private void initAnimation() {
        // Opacity goes from 1.0 to 1.0, so nothing visibly changes; the animation only supplies an
        // 800 ms delay before onAnimationEnd runs.
        start_anima = new AlphaAnimation(1.0f, 1.0f);
        start_anima.setDuration(800);
        view.startAnimation(start_anima);
        start_anima.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without a network the user only sees a tip and stays on this screen. No retry is
                // scheduled, so nothing more happens in this launch.
                if (NetworkUtils.isNetworkAvaliable(WelcomeActivity.this)) {
                    checkNewVersion();
                } else {
                    alert(getString(R.string.net_error_tip));
                }
            }
        });
    }

    /**
     * 检查自动登录操作
     */
    private void redirectTo() {
        Date date = new Date();
        long nowTime = date.getTime() / 1000L;
        // Both times are in seconds. The stored expire time must be a decimal number, because
        // parseLong throws on anything else.
        long expireTime = Long.parseLong(PreferencesManger.getExpireTime(this));
        // Auto-login needs a non-empty token and more than four hours (14400 s) left. Example:
        // expire 100000 and now 85000 gives 100000 − 14400 = 85600 > 85000, so MainActivity opens.
        // At now 86000 the session counts as stale and the else branch runs.
        if ((!PreferencesManger.getTokens(context).isEmpty()) && (expireTime - 60 * 60 * 4) > nowTime) {
            // MainActivity is opened through its helper with argument 1, and this screen is not
            // finished here.
            MainActivity.actionToMainListActivity(context, 1);
        } else {
            boolean haveWx = Utils.isWXAppInstalledAndSupported(context, api);
            // An explicit exit flag or a missing token means manual login: the animated WeChat
            // button if WeChat is usable, otherwise LoginActivity replaces this screen.
            if (PreferencesManger.getExit(context) || PreferencesManger.getTokens(context).isEmpty()) {
                if (haveWx) {
                    layWeChat.setVisibility(View.VISIBLE);
                    // Fades the button in from 20% to full opacity over 800 ms.
                    AlphaAnimation animation = new AlphaAnimation(0.2f, 1f);
                    animation.setDuration(800);
                    layWeChat.setAnimation(animation);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                // Reached when tokens exist and the exit flag is clear but the expiry check
                // failed; stored credentials are used to renew the session.
                String account = PreferencesManger.getAccount(context);
                String password = PreferencesManger.getPassword(context);
                String refreshToken = PreferencesManger.getRefreshToken(context);
                PreferencesManger.getAccessToken(context);
                // Password login takes priority over a token refresh. If account, password and
                // refresh token are all empty, neither branch runs and the screen stays with no
                // button shown.
                if (!password.isEmpty() && !account.isEmpty()) {
                    loginMethod(account, password);
                } else if (!refreshToken.isEmpty()) {
                    getNewAccessToken(refreshToken);
                }
            }
        }
    }

    /**
     * 获取新的时效性凭证，更新accessToken，和新的refreshToken
     */
    private void getNewAccessToken(String refreshToken) {
        // The outer catch covers errors thrown while building or sending the request; errors in
        // the response are handled inside the callback.
        try {
            RequestParams params = new RequestParams();
            params.put("appid", "YOUR_WECHAT_APP_ID");
            params.put("refresh_token", refreshToken);
            params.put("grant_type", "refresh_token");
            com.dordevio.bbm.common.AsyncHttpClient client = new com.dordevio.bbm.common.AsyncHttpClient();
            client.get(this, "https://api.weixin.qq.com/sns/oauth2/refresh_token", params, new com.dordevio.bbm.common.AsyncHttpResponseHandler() {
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
                        // The inner try is there because a successful refresh response has no
                        // errcode. getInt then throws, the exception is only logged, and control
                        // falls through to read the new tokens.
                        try {
                            // refreshToken 失效时重新发起微信授权
                            if (40030 == jsonObject.getInt("errcode")) {
                                api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
                                SendAuth.Req req = new SendAuth.Req();
                                req.scope = "snsapi_userinfo";
                                req.state = "123321";
                                api.sendReq(req);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A missing token field throws here and is reported through alert by the
                        // enclosing catch.
                        String accessToken = jsonObject.getString("access_token");
                        String openid = jsonObject.getString("openid");
                        String refreshToken = jsonObject.getString("refresh_token");
                        // Stores the refreshed openid, access token and refresh token, then
                        // mirrors openid and access token into Constants before logging in, so
                        // onNewIntent and later code see the same values.
                        PreferencesManger.setOpenid(context, openid);
                        PreferencesManger.setAccessToken(context, accessToken);
                        PreferencesManger.setRefreshToken(context, refreshToken);
                        Constants.openId = openid;
                        Constants.accessToken = accessToken;//为全局变量赋值
                        loginWeChatMethod(openid, accessToken);//微信登录接口
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // On network failure only an alert is shown; this method opened no dialog, so
                    // none is closed.
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            alert(e.getMessage());
            closeRequestDialog();
        }
    }

    /**
     * 登录方法
     */
    private void loginMethod(final String phone, final String password) {
        // The dialog is shown before the request, and every callback path below closes it.
        showRequestDialog(getString(R.string.login_please_wait));
        try {
            RequestParams params = new RequestParams();
            params.put("mobile", phone);
            params.put("password", password);
            // The client id is cached in Constants.CID as well as sent, so other code can reuse
            // it.
            Constants.CID = Utils.getCid(context);//唯一辨识码
            params.put("cid", Constants.CID);
            com.dordevio.bbm.common.AsyncHttpClient client = new com.dordevio.bbm.common.AsyncHttpClient();
            client.post(this, "https://api.service.example/auth/login", params, new com.dordevio.bbm.common.AsyncHttpResponseHandler() {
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
                        Log.e("WelcomeActivity", "++++++++++++++++++++++");
                        // Code 1 means success. Every profile field in data is required; a missing
                        // one throws JSONException before navigation and leaves the user here with
                        // an alert.
                        if (1 == jsonObject.getInt("code")) {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                            // Account and password are saved again with the exit flag cleared, so
                            // the next launch can repeat this automatic login.
                            PreferencesManger.setAccount(context, phone);
                            PreferencesManger.setPassword(context, password);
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
                            PreferencesManger.setExpireTime(context, jsonObject1.getString("expire_time"));
                            // MainActivity is opened only after every preference has been written.
                            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            closeRequestDialog();
                        } else {
                            // For any other code the user is told the login failed, "isExit" is
                            // set through PreferencesUtils, and LoginActivity replaces this
                            // screen.
                            closeRequestDialog();//关闭对话框
                            alert(getString(R.string.loginActivity_fail));
                            Intent intent = new Intent(context, LoginActivity.class);
                            PreferencesUtils.setBooleanPreference(context, "isExit", true);
                            startActivity(intent);//登录跳转
                            finish();
                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        closeRequestDialog();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    closeRequestDialog();
                    error.printStackTrace();
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            alert(e.getMessage());
            closeRequestDialog();
        }
    }

    /**
     * 微信登录方法
     */
    private void loginWeChatMethod(final String openId, final String accessToken) {
        // Sends the WeChat openid and access token, together with the client id, to the union
        // login endpoint. It is reached from onNewIntent and after a token refresh.
        showRequestDialog(getString(R.string.login_please_wait));
        try {
            RequestParams params = new RequestParams();
            Constants.CID = Utils.getCid(this);
            params.put("type", "weixin");
            params.put("access_token", accessToken);
            params.put("cid", Constants.CID);
            params.put("openid", openId);
            com.dordevio.bbm.common.AsyncHttpClient client = new com.dordevio.bbm.common.AsyncHttpClient();
            client.post(this, "https://api.service.example/auth/union", params, new com.dordevio.bbm.common.AsyncHttpResponseHandler() {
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
                        // On success it stores the same profile fields as password login, but the
                        // account comes from the returned mobile field. The WeChat openid and
                        // access token are saved so a later launch can refresh them.
                        if (1 == jsonObject.getInt("code")) {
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
                            PreferencesManger.setAccount(context, jsonObject1.getString("mobile"));
                            PreferencesManger.setAccessToken(context, accessToken);
                            PreferencesManger.setOpenid(context, openId);
                            PreferencesManger.setExpireTime(context, jsonObject1.getString("expire_time"));
                            Date date = new Date();
                            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            closeRequestDialog();
                        } else if (40001 == jsonObject.getInt("code")) {
                            // 未注册的微信用户，转去注册
                            registerWeChatMethod(openId, accessToken);
                        } else {
                            // Any other code closes the dialog without a message, leaving the user
                            // on this screen with whatever controls are visible.
                            closeRequestDialog();
                        }
                    } catch (JSONException e) {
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
     * 获取微信用户信息并跳转到注册页
     */
    private void registerWeChatMethod(String openId, final String accessToken) {
        // Fetches the WeChat profile with the same openid and access token that the union login
        // did not recognise.
        showRequestDialog(getString(R.string.login_please_wait));
        try {
            RequestParams params = new RequestParams();
            params.put("access_token", accessToken);
            params.put("openid", openId);
            com.dordevio.bbm.common.AsyncHttpClient client = new com.dordevio.bbm.common.AsyncHttpClient();
            client.get(this, "https://api.weixin.qq.com/sns/userinfo", params, new com.dordevio.bbm.common.AsyncHttpResponseHandler() {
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
                        String nickname = jsonObject.getString("nickname");
                        String headimgurl = jsonObject.getString("headimgurl");
                        // RegisterActivity receives the nickname and avatar URL with type
                        // "weChatLogin". This screen is not finished, so back navigation returns
                        // here.
                        Intent intent = new Intent(WelcomeActivity.this, RegisterActivity.class);
                        intent.putExtra("type", "weChatLogin");
                        intent.putExtra("nickname", nickname);
                        intent.putExtra("headimgurl", headimgurl);
                        startActivity(intent);
                    } catch (JSONException e) {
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
     * 检查新版本
     */
    private void checkNewVersion() {
        // Reads the installed versionCode first so checkVersion has a value to compare against.
        PackageManager manager = getPackageManager();
        try {
            PackageInfo packageInfo = manager.getPackageInfo(getPackageName(), 0);
            String appVersion = packageInfo.versionName;// 版本名
            currentVersionCode = packageInfo.versionCode;
            System.out.println(currentVersionCode + " " + appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Runs even when the lookup failed; currentVersionCode is then still 0.
        checkVersion();
    }

    /**
     * 确认版本
     */
    private void checkVersion() {
        showRequestDialog(getString(R.string.login_please_wait));
        try {
            RequestParams params = new RequestParams();
            com.dordevio.bbm.common.AsyncHttpClient client = new com.dordevio.bbm.common.AsyncHttpClient();
            // The request sends no parameters. The response must carry versionCode and, when that
            // is newer, versionName, versionMsg, size and type.
            client.get(this, "https://api.service.example/check/version", params, new com.dordevio.bbm.common.AsyncHttpResponseHandler() {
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
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // Example: server 12 against installed 11 takes the update path and never
                        // calls redirectTo here; server 11 against installed 11 goes straight to
                        // redirectTo.
                        if (jsonObject.getInt("versionCode") > currentVersionCode) {
                            versionName = jsonObject.getString("versionName");
                            versionMsg = jsonObject.getString("versionMsg");
                            size = jsonObject.getString("size");
                            int type = jsonObject.getInt("type");
                            if (1 == type) {//type 1不提示，其他提示用户下载
                                Intent it = new Intent(WelcomeActivity.this, UpdateActivity.class);
                                it.putExtra("versionName", versionName);
                                it.putExtra("versionMsg", versionMsg);
                                it.putExtra("size", size);
                                startActivity(it);
                                // Sets the application's download flag right after UpdateActivity
                                // is started.
                                app.setDownload(true);
                                closeRequestDialog();
                            } else {
                                showUpdateDialog();
                            }
                            closeRequestDialog();
                        } else {
                            redirectTo();
                            closeRequestDialog();
                        }
                    } catch (JSONException e) {
                        // A malformed response shows a tip and ends the flow. Unlike a network
                        // failure, it does not continue to redirectTo.
                        alert(getString(R.string.net_error_tip));
                        closeRequestDialog();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // A failed version request does not block startup: the dialog is closed and
                    // redirectTo still picks the next screen.
                    closeRequestDialog();
                    error.printStackTrace();
                    redirectTo();
                }
            });
        } catch (Exception e) {
            closeRequestDialog();
        }
    }

    /**
     * 显示更新版本的dialog。
     */
    private void showUpdateDialog() {
        // Only the negative button continues to redirectTo. Choosing download opens UpdateActivity
        // without a login decision, and dismissing the cancelable dialog with back runs neither
        // callback.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("检测到新版本");
        builder.setMessage("是否下载更新?");
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the three fields stored by checkVersion.
                Intent it = new Intent(WelcomeActivity.this, UpdateActivity.class);
                it.putExtra("versionName", versionName);
                it.putExtra("versionMsg", versionMsg);
                it.putExtra("size", size);
                startActivity(it);
                app.setDownload(true);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                redirectTo();
            }
        });
        builder.show();
    }
}
