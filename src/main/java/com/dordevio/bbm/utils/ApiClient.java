/*
 * Sends a request to the server by joining the fixed base address with a path and choosing POST or
 * GET.
 */
package com.dordevio.bbm.utils;

import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;

/**
 * 按接口路径请求服务器
 */
public class ApiClient {

    private static final String BASE_URL = "https://api.app.example";

    /**
     * post 为 true 时 POST，否则 GET；path 如 "/comment/delete"
     */
    public static void request(boolean post, String path, RequestParams params, AsyncHttpResponseHandler handler) {
        // Creates a new client for each request, so requests share no client state. path is
        // appended with no separator, so it must begin with "/".
        AsyncHttpClient client = new AsyncHttpClient();
        if (post) {
            client.post(BASE_URL + path, params, handler);
        } else {
            client.get(BASE_URL + path, params, handler);
        }
    }
}
