package com.dordevio.bbm.common;

/**
 * 网络请求参数（loopj android-async-http 1.4.4）
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
