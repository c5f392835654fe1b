/*
 * Confirms the quantity chosen on the wheel and starts the signup with it.
 */
package com.dordevio.bbm.activity;

import android.view.View;

import com.dordevio.bbm.widget.wheelWidget.WheelView;

/**
 * 选好数量：报名
 */
class NumberConfirmListener implements View.OnClickListener {

    private final GroupBuyMessageActivity activity;
    private final WheelView wheel;

    NumberConfirmListener(GroupBuyMessageActivity activity, WheelView wheel) {
        this.activity = activity;
        this.wheel = wheel;
    }

    @Override
    public void onClick(View v) {
        activity.numberDialog.dismiss();
        // Setting the field to null after dismiss records that no number dialog is open.
        activity.numberDialog = null;
        // The signup button is disabled before the request goes out, so it cannot be tapped again
        // meanwhile.
        activity.signupButton.setEnabled(false);
        // Wheel items are zero-based, so item 0 signs up for 1 and item 4 for 5.
        GroupBuyMessageActivity.signup(activity, wheel.getCurrentItem() + 1);
    }
}
