/*
 * Passes image reading and compression through to ImageTools. compress and compressImage are
 * identical; both return the path that ImageTools.saveBefore gives.
 */
package com.dordevio.bbm.utils;

import android.graphics.Bitmap;

/**
 * 图片读取和上传前压缩，交给 ImageTools 去做
 */
public class BitmapUtils {

    /**
     * 按比例缩小读取图片
     */
    public static Bitmap decodeFile(String path) {
        return ImageTools.getimage(path);
    }

    /**
     * 压缩后的文件路径
     */
    public static String compress(String path) {
        return ImageTools.saveBefore(path);
    }

    public static String compressImage(String path) {
        return ImageTools.saveBefore(path);
    }
}
