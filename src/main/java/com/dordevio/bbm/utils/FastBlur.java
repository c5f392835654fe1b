/*
 * Splits the pixels into red, green and blue arrays, averages each row into temporary arrays, then
 * averages those down each column and packs the result back into the pixel array. The work grows
 * with width × height × (2·radius + 1).
 */
package com.dordevio.bbm.utils;

import android.graphics.Bitmap;

/**
 * 图片模糊（stack blur：横竖两遍，权重按距离递减的三角形核）
 */
public class FastBlur {

    /**
     * @param sentBitmap       原图
     * @param radius           模糊半径
     * @param canReuseInBitmap 原图可改写时直接在原图上模糊
     * @return 模糊后的图
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap;
        // Only a mutable bitmap can be written in place; otherwise a mutable ARGB_8888 copy is
        // made and the caller's bitmap is left untouched.
        if (canReuseInBitmap && sentBitmap.isMutable()) {
            bitmap = sentBitmap;
        } else {
            bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // A radius below 1 returns the bitmap, or its copy, without blurring.
        if (radius < 1) {
            return bitmap;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);

        int[] r = new int[w * h];
        int[] g = new int[w * h];
        int[] b = new int[w * h];
        for (int i = 0; i < pix.length; i++) {
            r[i] = (pix[i] >> 16) & 0xff;
            g[i] = (pix[i] >> 8) & 0xff;
            b[i] = pix[i] & 0xff;
        }

        int div = radius + 1;
        // The weights radius+1−|i| for i from −radius to radius add up to (radius+1)², so dividing
        // by divSum gives an exact weighted average; radius 2 gives weights 1, 2, 3, 2, 1, which
        // sum to 9.
        int divSum = div * div;
        int[] tr = new int[w * h];
        int[] tg = new int[w * h];
        int[] tb = new int[w * h];

        // 横向
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int sr = 0, sg = 0, sb = 0;
                for (int i = -radius; i <= radius; i++) {
                    // Offsets beyond the edge are clamped to the first or last pixel, so border
                    // colours repeat instead of fading toward black.
                    int p = row + Math.min(w - 1, Math.max(0, x + i));
                    int weight = div - Math.abs(i);
                    sr += r[p] * weight;
                    sg += g[p] * weight;
                    sb += b[p] * weight;
                }
                tr[row + x] = sr / divSum;
                tg[row + x] = sg / divSum;
                tb[row + x] = sb / divSum;
            }
        }

        // 纵向
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int sr = 0, sg = 0, sb = 0;
                for (int i = -radius; i <= radius; i++) {
                    int p = Math.min(h - 1, Math.max(0, y + i)) * w + x;
                    int weight = div - Math.abs(i);
                    sr += tr[p] * weight;
                    sg += tg[p] * weight;
                    sb += tb[p] * weight;
                }
                int index = y * w + x;
                // Alpha is copied from the original pixel; only the colour channels come from the
                // blur.
                pix[index] = (pix[index] & 0xff000000) | ((sr / divSum) << 16) | ((sg / divSum) << 8) | (sb / divSum);
            }
        }

        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
