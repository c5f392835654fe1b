package com.dordevio.bbm.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 手机号满 11 位时才能点下一步
 */
class PhoneTextWatcher implements TextWatcher {
    private final InputPhoneActivity activity;

    PhoneTextWatcher(InputPhoneActivity activity) {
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
        activity.nextButton.setEnabled(s.toString().trim().length() == 11);
    }
}
