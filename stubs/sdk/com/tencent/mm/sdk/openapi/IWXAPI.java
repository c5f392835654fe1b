// Stand-in for the WeChat Open SDK interface com.tencent.mm.sdk.openapi.IWXAPI.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    boolean sendReq(BaseReq req);

    /** Turns the intent WeChat started the app's wxapi.WXEntryActivity with into an answer for handler. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
