package com.dordevio.bbm.common;

/**
 * 异步网络请求客户端（loopj android-async-http 1.4.4）
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
