package com.dordevio.bbm.event;

/**
 * 通知列表重新加载（EventBus）
 */
public class RefreshEvent {
}
