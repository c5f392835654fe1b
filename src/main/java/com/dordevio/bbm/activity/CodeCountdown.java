/*
 * Counts down 60 seconds in one-second ticks once started, writing the remaining seconds into
 * timerView and, at the end, clearing that text and showing actionView.
 */
package com.dordevio.bbm.activity;

import android.os.CountDownTimer;
import android.view.View;

import com.dordevio.bbm.R;

/**
 * 验证码倒计时：60 秒后才显示"重新发送"
 */
class CodeCountdown extends CountDownTimer {
    private final WriteSecurityCodeActivity activity;

    CodeCountdown(WriteSecurityCodeActivity activity) {
        super(60 * 1000, 1000);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 45800 ms left shows 45.
        activity.timerView.setText(activity.getString(R.string.code_countdown, (int) (millisUntilFinished / 1000)));
    }

    @Override
    public void onFinish() {
        activity.timerView.setText("");
        activity.actionView.setVisibility(View.VISIBLE);
    }
}
