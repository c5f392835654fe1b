// Stand-in for the WeChat Open SDK interface com.tencent.mm.sdk.openapi.IWXAPIEventHandler (receives WeChat's answers).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onResp(BaseResp resp);
}
