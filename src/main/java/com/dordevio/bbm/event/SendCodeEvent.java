/*
 * Carries the JSON reply to a code resend to event subscribers.
 */
package com.dordevio.bbm.event;

import org.json.JSONObject;

/**
 * 重新发送验证码的结果
 */
public class SendCodeEvent {

    private JSONObject data;

    public SendCodeEvent(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
