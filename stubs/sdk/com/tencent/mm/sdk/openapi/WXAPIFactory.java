// Stand-in for the WeChat Open SDK class com.tencent.mm.sdk.openapi.WXAPIFactory.
// WeChat is not installed on this host: the API it makes registers fine, reports WeChat as missing,
// and keeps the last request it was asked to send in WXAPIFactory.lastReq (for a run or test to read)
// instead of handing it to WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    /** the last request passed to IWXAPI.sendReq */
    public static volatile BaseReq lastReq;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                lastReq = req;
                return false;
            }
        };
    }
}
