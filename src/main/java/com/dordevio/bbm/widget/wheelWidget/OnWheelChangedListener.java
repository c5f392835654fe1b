package com.dordevio.bbm.widget.wheelWidget;

/**
 * 滚轮当前项改变的监听
 */
public interface OnWheelChangedListener {

    /**
     * 当前项由 oldValue 变为 newValue
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
