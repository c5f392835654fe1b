/*
 * Shrinks a photo for upload. getimage decodes it with an integer subsampling factor aimed at 480
 * wide for landscape or 800 tall for portrait, and saveBefore re-encodes that bitmap as JPEG at
 * falling quality until it fits 100 KB. The result is then written to a temp file in the app
 * cache.
 */
package com.dordevio.bbm.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dordevio.bbm.config.AppApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩
 */
public class ImageTools {
    private static final String TAG = "ImageTools";
    /** 压缩后的最大宽高 */
    private static final float MAX_WIDTH = 480f;
    private static final float MAX_HEIGHT = 800f;
    /** 上传图片的最大大小 */
    private static final int MAX_SIZE = 100 * 1024;

    /**
     * 按比例缩小图片
     *
     * @param path 图片路径
     * @return 缩小后的图片，不能解码时为null
     */
    public static Bitmap getimage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, options);
        int w = options.outWidth;
        int h = options.outHeight;
        int scale = 1;
        // The longer side picks the limit: 1920×1080 gives 1920/480 = 4, and 1080×1920 gives
        // 1920/800 = 2 after truncation.
        if (w > h && w > MAX_WIDTH) {
            scale = (int) (w / MAX_WIDTH);
        } else if (w <= h && h > MAX_HEIGHT) {
            scale = (int) (h / MAX_HEIGHT);
        }
        if (scale <= 0) {
            scale = 1;
        }
        options.inJustDecodeBounds = false;
        // The decoder rounds inSampleSize down to a power of two.
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 上传前压缩图片：缩小并存为jpeg
     *
     * @param path 原图路径
     * @return 压缩后的文件路径，不能压缩时为原图路径
     */
    public static String saveBefore(String path) {
        Bitmap bitmap = getimage(path);
        if (bitmap == null) {
            return path;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Quality steps 100, 90, … and stops at 10; if even 10 is over 100 KB, that encoding is
        // still kept.
        while (baos.size() > MAX_SIZE && quality > 10) {
            baos.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        // Recycling here is fine because the encoded bytes are already in baos.
        bitmap.recycle();
        try {
            File file = File.createTempFile("upload", ".jpg", AppApplication.getInstance().getCacheDir());
            FileOutputStream fos = new FileOutputStream(file);
            try {
                baos.writeTo(fos);
            } finally {
                fos.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "save image failed", e);
            // On failure the caller gets the original path back, just as when decoding fails.
            return path;
        }
    }
}
