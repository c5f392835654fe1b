/*
 * Click handler for labels. It casts the tapped view to MyLabelView, so it only works on label
 * views. setPosition runs after changeDirection so the layout uses the new side.
 */
package com.dordevio.bbm.fragment;

import android.view.View;

import com.dordevio.bbm.widget.MyLabelView;

/**
 * 添加标签：轻点标签换方向（圆点不动，标签向另一侧展开）
 */
class LabelClickListener implements View.OnClickListener {

    private final AddLabelFragment fragment;

    LabelClickListener(AddLabelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        MyLabelView labelView = (MyLabelView) v;
        labelView.changeDirection();
        labelView.setPosition();
    }
}
