package com.dordevio.bbm.config;

/**
 * 绑定手机流程用的全局变量
 */
public class AppConstants {
    /** 个推的ClientID，与 Constants.CID 同值 */
    public static String cid = Constants.CID;
    /** 要转存的头像地址（完整网址），登录后由 UserInfoUtils.saveUserInfo 填写 */
    public static String avatarUrl;
}
