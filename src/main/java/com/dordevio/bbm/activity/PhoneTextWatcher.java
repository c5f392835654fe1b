/*
 * Enables a button only while the trimmed input has exactly the configured length. Built from
 * InputPhoneActivity, it uses that activity's nextButton and a length of 11.
 */
package com.dordevio.bbm.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * 输入满规定位数时才能点按钮：手机号 11 位才能点下一步
 */
class PhoneTextWatcher implements TextWatcher {
    private final Button button;
    private final int length;

    PhoneTextWatcher(InputPhoneActivity activity) {
        this(activity.nextButton, 11);
    }

    PhoneTextWatcher(Button button, int length) {
        this.button = button;
        this.length = length;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the ends are trimmed: 11 digits enable the button, while 10 or 12 digits, or spaces
        // inside the number, disable it.
        button.setEnabled(s.toString().trim().length() == length);
    }
}
