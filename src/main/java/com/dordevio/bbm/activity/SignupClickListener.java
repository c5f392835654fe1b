/*
 * Signup button listener that takes its whole quantity-picking behavior from NumberDialogListener.
 */
package com.dordevio.bbm.activity;

/**
 * 报名：先选数量
 */
class SignupClickListener extends NumberDialogListener {

    SignupClickListener(GroupBuyMessageActivity activity) {
        super(activity);
    }
}
