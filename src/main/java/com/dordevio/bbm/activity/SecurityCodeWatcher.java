/*
 * Reuses the phone-number watcher with the activity's submit button and a length of 6.
 */
package com.dordevio.bbm.activity;

/**
 * 验证码填满 6 位时才能提交
 */
class SecurityCodeWatcher extends PhoneTextWatcher {

    SecurityCodeWatcher(WriteSecurityCodeActivity activity) {
        super(activity.submitButton, 6);
    }
}
