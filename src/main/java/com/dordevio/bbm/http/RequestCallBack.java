package com.dordevio.bbm.http;

/**
 * HttpHelper 的请求回调：请求结束后收到服务器返回的原文
 */
public abstract class RequestCallBack {

    /**
     * 请求结束，result 为返回的原文（失败且没有内容时为 ""）
     */
    public abstract void onLoadingComplete(String result);
}
