/*
 * Encodes a bitmap as JPEG at quality 90 into a byte array, recycling the bitmap when asked to.
 */
package com.dordevio.bbm.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WxUtil {

    /**
     * 微信分享的缩略图数据
     *
     * @param bmp         缩略图
     * @param needRecycle 转换后回收 bmp
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, output);
        if (needRecycle) {
            // Recycling before toByteArray is fine because the compressed bytes are already in
            // output.
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
