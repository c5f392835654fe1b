package com.dordevio.bbm.config;

/**
 * 全局变量
 */
public class Constants {
    /** 个推的ClientID */
    public static String CID;
    /** 微信授权的openid */
    public static String openId;
    /** 微信授权的access_token */
    public static String accessToken;
}
