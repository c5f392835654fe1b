/*
 * Delivers the login outcome as a status code plus JSON data. Both are set once in the constructor
 * and only read afterwards.
 */
package com.dordevio.bbm.event;

import org.json.JSONObject;

/**
 * 手机号加验证码登录（注册）的结果
 */
public class RegisterEvent {

    private int statusCode;
    private JSONObject data;

    public RegisterEvent(int statusCode, JSONObject data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public JSONObject getData() {
        return data;
    }
}
