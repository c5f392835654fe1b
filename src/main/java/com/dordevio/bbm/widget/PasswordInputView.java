/*
 * Adds no behaviour to EditText; it only provides the constructor used when inflating from a
 * layout.
 */
package com.dordevio.bbm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 验证码输入框
 */
public class PasswordInputView extends EditText {

    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
