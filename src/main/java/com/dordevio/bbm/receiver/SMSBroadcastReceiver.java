/*
 * Receiver that joins the bodies of all SMS parts in a received intent into one string and hands
 * that string to a single registered listener.
 */
package com.dordevio.bbm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * 收短信：把收到的短信正文交给监听者（输入验证码页面在显示时注册它）
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

    public interface OnReceivedMessageListener {
        void onReceived(String message);
    }

    /**
     * Only one listener is held; setting another one replaces the earlier one.
     */
    private OnReceivedMessageListener listener;

    public void setOnReceivedMessageListener(OnReceivedMessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder body = new StringBuilder();
        // A long text arrives split into several SmsMessage parts, and appending them in order
        // rebuilds the full text: parts of 153 and 40 characters give one 193-character string.
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            body.append(message.getMessageBody());
        }
        listener.onReceived(body.toString());
    }
}
