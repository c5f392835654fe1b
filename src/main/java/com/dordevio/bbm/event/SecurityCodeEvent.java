/*
 * Carries the JSON reply to an SMS code request to subscribers as received.
 */
package com.dordevio.bbm.event;

import org.json.JSONObject;

/**
 * 请求短信验证码的结果
 */
public class SecurityCodeEvent {

    private JSONObject response;

    public SecurityCodeEvent(JSONObject response) {
        this.response = response;
    }

    public JSONObject getResponse() {
        return response;
    }
}
