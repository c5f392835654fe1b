/*
 * Response handler base that holds a strong reference to each handler from its first queued
 * message until its FINISH message has been handled.
 */
package com.dordevio.bbm.common;

import android.os.Message;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * 异步网络请求回调（loopj android-async-http 1.4.4）：onStart、onFinish、onSuccess(String)、onFailure(Throwable, String)
 * loopj 只以弱引用把回调交给主线程；在回调送达之前这里保留它，送达 FINISH 后放开。
 */
public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

    /**
     * Identity-based, so handlers that override equals are tracked separately. Synchronized
     * because sendMessage and handleMessage may run on different threads.
     */
    private static final Set<AsyncHttpResponseHandler> PENDING =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<AsyncHttpResponseHandler, Boolean>()));

    @Override
    protected void sendMessage(Message msg) {
        PENDING.add(this);
        super.sendMessage(msg);
    }

    @Override
    protected void handleMessage(Message msg) {
        // Removal comes after super so the finish callback runs while the handler is still held.
        super.handleMessage(msg);
        if (msg.what == FINISH_MESSAGE) {
            PENDING.remove(this);
        }
    }
}
