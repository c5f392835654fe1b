/*
 * Carries the JSON reply to a phone-number submission to event subscribers unchanged.
 */
package com.dordevio.bbm.event;

import org.json.JSONObject;

/**
 * 提交手机号（检查是否已注册）的结果
 */
public class PhoneSubmitEvent {

    private JSONObject response;

    public PhoneSubmitEvent(JSONObject response) {
        this.response = response;
    }

    public JSONObject getResponse() {
        return response;
    }
}
