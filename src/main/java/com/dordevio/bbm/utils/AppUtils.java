/*
 * Thin helpers used by screens, most of which pass straight through to Utils. toLevel and
 * parseLevel are identical, and so are displayImage and loadImage.
 */
package com.dordevio.bbm.utils;

import android.content.Context;
import android.widget.ImageView;

import com.dordevio.bbm.R;

/**
 * 页面用的工具方法，交给 Utils 去做
 */
public class AppUtils {

    /**
     * 字符串转整数，不是数字时为 0
     */
    public static int toInt(String value) {
        try {
            // Integer.parseInt throws NumberFormatException for null, blank, decimal or
            // out-of-range input. So "12" gives 12, while "12.5", "", "3000000000" and null all
            // give 0.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int getScreenWidth(Context context) {
        return Utils.getScreenWidth(context);
    }

    /**
     * 显示图片（网址或 file:// 路径）
     */
    public static void displayImage(String uri, ImageView imageView) {
        Utils.loadImage(uri, imageView);
    }

    public static void loadImage(String uri, ImageView imageView) {
        Utils.loadImage(uri, imageView);
    }

    /**
     * 成就值转成等级
     */
    public static int toLevel(String achievement) {
        return Utils.getLevel(achievement);
    }

    public static int parseLevel(String achievement) {
        return Utils.getLevel(achievement);
    }

    /**
     * 等级图标
     */
    public static int getLevelIcon(int level) {
        return Utils.getMyDrawable(level);
    }

    /**
     * 助手的图标，各等级相同
     */
    public static int getHelperLevelIcon(int level) {
        return R.drawable.helper;
    }

    /**
     * 推送的 ClientID
     */
    public static String getClientId(Context context) {
        return Utils.getCid(context);
    }
}
