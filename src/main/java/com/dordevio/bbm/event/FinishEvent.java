/*
 * Event carrying an integer type fixed at construction; FINISH is the only type defined.
 */
package com.dordevio.bbm.event;

/**
 * 关闭输入手机号页面的事件
 */
public class FinishEvent {

    public static final int FINISH = 1;

    private int type;

    public FinishEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
