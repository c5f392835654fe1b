/*
 * Runs after a long press to delete one label. The label is removed from the on-screen container
 * and from the fragment's labelViews list, which keeps the two in step.
 */
package com.dordevio.bbm.fragment;

import com.dordevio.bbm.widget.MyLabelView;

/**
 * 添加标签：长按标签把它删掉
 */
class LabelLongPressRunnable implements Runnable {

    private final AddLabelFragment fragment;
    private final MyLabelView labelView;

    LabelLongPressRunnable(AddLabelFragment fragment, MyLabelView labelView) {
        this.fragment = fragment;
        this.labelView = labelView;
    }

    @Override
    public void run() {
        fragment.labelContainer.removeView(labelView);
        fragment.labelViews.remove(labelView);
    }
}
