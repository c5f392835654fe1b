/*
 * Reads and stores the current user's profile through PreferencesManger. saveUserInfo copies one
 * login response's fields there, and the getters read single fields back.
 */
package com.dordevio.bbm.utils;

import android.content.Context;

import com.dordevio.bbm.config.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机流程里读写当前用户的资料（与 PreferencesManger 同一份存储）
 */
public class UserInfoUtils {

    /**
     * The phone number is read from the stored account.
     */
    public static String getPhone(Context context) {
        return PreferencesManger.getAccount(context);
    }

    public static String getNickName(Context context) {
        return PreferencesManger.getNickname(context);
    }

    public static String getAvatar(Context context) {
        return PreferencesManger.getIcon(context);
    }

    /**
     * 保存登录返回的用户资料；有头像时记下它的完整地址，供转存
     */
    public static void saveUserInfo(Context context, JSONObject data) throws JSONException {
        // Each getString throws JSONException on a missing key, and the fields before that key are
        // already stored when it does.
        PreferencesManger.setExit(context, false);
        PreferencesManger.setTokens(context, data.getString("tokens"));
        PreferencesManger.setUserId(context, data.getString("user_id"));
        PreferencesManger.setNickname(context, data.getString("nickname"));
        PreferencesManger.setIcon(context, data.getString("icon"));
        PreferencesManger.setSex(context, data.getString("sex"));
        PreferencesManger.setLevel(context, data.getString("level"));
        PreferencesManger.setMode(context, data.getString("mode"));
        PreferencesManger.setGid(context, data.getString("gid"));
        PreferencesManger.setCountFeed(context, data.getString("count_feed"));
        PreferencesManger.setExpireTime(context, data.getString("expire_time"));
        String icon = data.getString("icon");
        // A relative icon path gets the server's base address put in front, so "/a.jpg" becomes a
        // full address; a value starting with "http" is used as is.
        AppConstants.avatarUrl = icon.startsWith("http") ? icon : "http://203.0.113.10:9999" + icon;
    }
}
