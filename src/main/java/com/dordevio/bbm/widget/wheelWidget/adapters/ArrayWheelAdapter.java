/*
 * Adapts an array for WheelView: its length gives the row count, and each row shows the element
 * through String.valueOf, so a null element shows as "null".
 */
package com.dordevio.bbm.widget.wheelWidget.adapters;

import android.content.Context;

/**
 * 以数组为数据的滚轮适配器，每项显示 toString()
 */
public class ArrayWheelAdapter<T> {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.length;
    }

    public CharSequence getItemText(int index) {
        return String.valueOf(items[index]);
    }
}
