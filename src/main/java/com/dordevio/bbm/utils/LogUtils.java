/*
 * Both methods write the message to the debug log under the given tag.
 */
package com.dordevio.bbm.utils;

import android.util.Log;

/**
 * 调试日志
 */
public class LogUtils {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
