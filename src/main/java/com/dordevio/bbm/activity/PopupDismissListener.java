/*
 * When the popup closes, sets the activity window's alpha back to 1 so the page is fully opaque
 * again.
 */
package com.dordevio.bbm.activity;

import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * 弹出菜单关闭：页面恢复不透明
 */
class PopupDismissListener implements PopupWindow.OnDismissListener {

    private final GroupBuyMessageActivity activity;

    PopupDismissListener(GroupBuyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 1f;
        // Changing the alpha field alone does nothing; the attributes only take effect once they
        // are written back with setAttributes.
        activity.getWindow().setAttributes(lp);
    }
}
