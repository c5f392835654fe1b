package com.dordevio.bbm.utils;

import android.content.Context;

/**
 * 当前登录用户的 uid 和 token（设置里的 user_id、tokens）
 */
public class AccountUtils {

    public static String getUid(Context context) {
        return PreferencesManger.getUserId(context);
    }

    public static String getUserId(Context context) {
        return PreferencesManger.getUserId(context);
    }

    public static String getToken(Context context) {
        return PreferencesManger.getTokens(context);
    }
}
