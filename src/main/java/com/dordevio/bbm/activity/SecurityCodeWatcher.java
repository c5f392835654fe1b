package com.dordevio.bbm.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 验证码填满 6 位时才能提交
 */
class SecurityCodeWatcher implements TextWatcher {
    private final WriteSecurityCodeActivity activity;

    SecurityCodeWatcher(WriteSecurityCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.submitButton.setEnabled(s.length() == 6);
    }
}
