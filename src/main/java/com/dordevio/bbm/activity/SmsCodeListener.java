/*
 * Fills the code input with the first standalone six-digit number found in an incoming SMS;
 * messages without one are ignored.
 */
package com.dordevio.bbm.activity;

import com.dordevio.bbm.receiver.SMSBroadcastReceiver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 收到短信时取出其中的 6 位验证码填进输入框
 */
class SmsCodeListener implements SMSBroadcastReceiver.OnReceivedMessageListener {
    /**
     * The lookarounds reject longer digit runs: in "ref 12345678, code 654321" only 654321
     * matches.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");
    private final WriteSecurityCodeActivity activity;

    SmsCodeListener(WriteSecurityCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceived(String message) {
        Matcher m = CODE.matcher(message);
        if (m.find()) {
            activity.codeInput.setText(m.group());
        }
    }
}
