// Stand-in for the WeChat Open SDK class com.tencent.mm.sdk.modelbase.BaseReq (base of the requests the app sends).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
