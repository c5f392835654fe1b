/*
 * Reads an image file at reduced memory cost. loadBitmap first reads only the image size, then
 * decodes with a power-of-two sample size. loadScaledBitmap then shrinks that result to fit inside
 * the requested box.
 */
package com.dordevio.bbm.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 按需要的大小读取图片
 */
public class BitmapLoader {

    /**
     * 按 2 的倍数缩小读取，宽高不小于 width、height
     */
    public static Bitmap loadBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles the sample size as long as one more halving keeps both sides at or above the
        // target. For a 4000x3000 image and a 1000x1000 target it stops at 2, because 3000/4 = 750
        // is below 1000, so the image decodes at 2000x1500.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 读取并按比例缩放到 width、height 以内，不能解码时为 null
     */
    public static Bitmap loadScaledBitmap(String path, int width, int height) {
        Bitmap bitmap = loadBitmap(path, width, height);
        if (bitmap == null) {
            return null;
        }
        // Uses the smaller of the two ratios so that both sides fit: 2000x1500 into 1000x1000
        // gives min(0.5, 0.667) = 0.5, which yields 1000x750. A scale of 1 or more returns the
        // bitmap as decoded, never enlarged.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                (int) (bitmap.getHeight() * scale), true);
        // The decoded bitmap is recycled right away because only the scaled copy is returned.
        bitmap.recycle();
        return scaled;
    }
}
