// Stand-in for the WeChat Open SDK class com.tencent.mm.sdk.modelbase.BaseResp (base of WeChat's answers to the app).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;

    /**
     * The SDK also defines other codes, such as ERR_USER_CANCEL.
     */
    public interface ErrCode {
        int ERR_OK = 0;
    }
}
