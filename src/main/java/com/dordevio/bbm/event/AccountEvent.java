package com.dordevio.bbm.event;

/**
 * 账号事件（登录成功）
 */
public class AccountEvent {

    public static final int TYPE_LOGIN_SUCCESS = 1;

    private int type;

    public AccountEvent(int type) {
        this.type = type;
    }
}
