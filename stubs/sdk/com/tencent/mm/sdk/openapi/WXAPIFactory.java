// Stand-in for the WeChat Open SDK class com.tencent.mm.sdk.openapi.WXAPIFactory.
// By default WeChat is not installed on this host: the API it makes registers fine, reports WeChat as missing,
// and keeps the last request it was asked to send in WXAPIFactory.lastReq (for a run or test to read)
// instead of handing it to WeChat. A run or test may set WXAPIFactory.installed: then WeChat is reported
// installed and answers a SendAuth request as WeChat does. The WeChat account signed in on this device is an id
// made once per install, kept in this stand-in's own SharedPreferences file; WeChat's server (the backend
// stand-in, /stub/wxauth) gives an authorisation code for it, and the app's wxapi.WXEntryActivity is started
// with that code, which handleIntent turns into a SendAuth.Resp. Share requests are only kept.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class WXAPIFactory {

    /** the last request passed to IWXAPI.sendReq */
    public static volatile BaseReq lastReq;

    /** whether WeChat is installed on this device (false unless a run or test says so) */
    public static volatile boolean installed;

    private static final String PREFS = "wechat_stand_in";
    private static final String KEY_ACCOUNT = "account";
    private static final String EXTRA_CODE = "wx_code";
    private static final String EXTRA_STATE = "wx_state";

    private WXAPIFactory() {
    }

    /**
     * checkSignature is ignored here, while the SDK uses it to decide whether to verify WeChat's
     * signing certificate.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return installed;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                // Mirrors installed, whereas the SDK compares the installed WeChat's supported API
                // level.
                return installed;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                lastReq = req;
                if (installed && req instanceof SendAuth.Req) {
                    authorize(context.getApplicationContext(), appId, (SendAuth.Req) req);
                    return true;
                }
                // Share requests, and every request while WeChat is not installed, give false; the
                // SDK returns true once it hands a request to WeChat.
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_CODE)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                // Always a success here, while WeChat itself can also answer with error codes,
                // such as a user cancel.
                resp.errCode = BaseResp.ErrCode.ERR_OK;
                resp.code = intent.getStringExtra(EXTRA_CODE);
                resp.state = intent.getStringExtra(EXTRA_STATE);
                handler.onResp(resp);
                return true;
            }
        };
    }

    /** WeChat authorises the app for this device's account and starts the app's WXEntryActivity with the code. */
    private static void authorize(final Context app, final String appId, final SendAuth.Req req) {
        final String account = account(app);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String code = read("https://api.weixin.qq.com/stub/wxauth?appid=" + URLEncoder.encode(appId, "UTF-8")
                            + "&account=" + account);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClassName(app.getPackageName(), app.getPackageName() + ".wxapi.WXEntryActivity");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(EXTRA_CODE, code);
                            intent.putExtra(EXTRA_STATE, req.state);
                            app.startActivity(intent);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static synchronized String account(Context app) {
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String account = prefs.getString(KEY_ACCOUNT, null);
        if (account == null) {
            account = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ACCOUNT, account).apply();
        }
        return account;
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        }
    }
}
