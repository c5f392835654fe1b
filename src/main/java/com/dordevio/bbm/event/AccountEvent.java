/*
 * Login-success event built on FinishEvent; its only type equals FINISH.
 */
package com.dordevio.bbm.event;

/**
 * 账号事件（登录成功）：也是关闭输入手机号页面的事件
 */
public class AccountEvent extends FinishEvent {

    public static final int TYPE_LOGIN_SUCCESS = FINISH;

    public AccountEvent(int type) {
        super(type);
    }
}
