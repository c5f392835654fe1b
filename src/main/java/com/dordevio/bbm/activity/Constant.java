/*
 * RESULT_STATE_OK is a String, so callers compare it against the code field read as text.
 */
package com.dordevio.bbm.activity;

/**
 * 回应信封：状态键、成功值、数据键（同一后端的 code / 1 / data）
 */
public class Constant {

    public static final String RESULT_STATE = "code";
    public static final String RESULT_STATE_OK = "1";
    public static final String RESULT = "data";
}
