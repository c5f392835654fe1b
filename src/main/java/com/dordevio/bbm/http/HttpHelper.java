/*
 * Wraps a form POST client and reduces every outcome to one callback. Success and failure both end
 * in RequestCallBack.onLoadingComplete with the response text. post and request behave the same
 * way. requestWithLoading also opens a progress dialog, which onFinish closes.
 */
package com.dordevio.bbm.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.Prompts;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;

/**
 * 网络请求（POST 表单），结果交给 RequestCallBack
 */
public class HttpHelper {

    /**
     * One client per HttpHelper instance, reused for all of its requests.
     */
    private AsyncHttpClient client = new AsyncHttpClient();

    public void post(Context context, String url, RequestParams params, RequestCallBack callBack) {
        send(context, url, params, callBack, null);
    }

    public void request(Context context, String url, RequestParams params, RequestCallBack callBack) {
        send(context, url, params, callBack, null);
    }

    /**
     * 请求期间显示进度框
     */
    public void requestWithLoading(Activity activity, String url, RequestParams params, RequestCallBack callBack) {
        send(activity, url, params, callBack,
                Prompts.showRequestDialog(activity, null, activity.getString(R.string.loading)));
    }

    /**
     * dialog is null for post and request. It is passed to Prompts.closeRequestDialog in every
     * case.
     */
    private void send(Context context, String url, RequestParams params, final RequestCallBack callBack,
                      final Dialog dialog) {
        client.post(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                callBack.onLoadingComplete(content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A failure looks like a success with the error text. A failure with no body
                // arrives as an empty string, which the JSON-parsing callbacks reject.
                callBack.onLoadingComplete(content == null ? "" : content);
            }

            @Override
            public void onFinish() {
                Prompts.closeRequestDialog(dialog);
            }
        });
    }
}
