// Stand-in for the Lightbox photo-processing library class com.lightbox.android.photoprocessing.PhotoProcessing
// (native filters): the members the app calls, done with android.graphics. filterPhoto's 12 positions keep the
// library's order (original, instafix, ansel, testino, xpro, retro, black & white, sepia, cyano, georgia, sahara,
// HDR); each is a colour matrix here.
package com.lightbox.android.photoprocessing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

public class PhotoProcessing {

    /** per position: saturation, contrast, brightness offset, red, green, blue scale */
    private static final float[][] FILTERS = {
            {1f, 1f, 0f, 1f, 1f, 1f},
            {1.2f, 1.1f, 5f, 1f, 1f, 1f},
            {0f, 1.4f, 0f, 1f, 1f, 1f},
            {1.3f, 1.3f, 0f, 1.1f, 1f, 0.9f},
            {1.4f, 1.2f, 0f, 1f, 1.1f, 0.8f},
            {0.7f, 0.9f, 20f, 1.1f, 1f, 0.85f},
            {0f, 1f, 0f, 1f, 1f, 1f},
            {0f, 1f, 0f, 1.2f, 1f, 0.8f},
            {0.5f, 1f, 0f, 0.8f, 1f, 1.2f},
            {1.1f, 1f, 15f, 1.1f, 1.05f, 0.95f},
            {0.6f, 1f, 10f, 1.15f, 1.05f, 0.9f},
            {1.3f, 1.5f, -10f, 1f, 1f, 1f},
    };

    private PhotoProcessing() {
    }

    /** A new bitmap: the photo with the filter at position (0 = unchanged copy). */
    public static Bitmap filterPhoto(Bitmap bitmap, int position) {
        float[] f = FILTERS[position];
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(f[0]);
        float c = f[1];
        float t = (1 - c) * 128 + f[2];
        matrix.postConcat(new ColorMatrix(new float[] {
                c * f[3], 0, 0, 0, t,
                0, c * f[4], 0, 0, t,
                0, 0, c * f[5], 0, t,
                0, 0, 0, 1, 0}));
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(bitmap, 0, 0, paint);
        return out;
    }

    /** A mutable copy (the given bitmap is recycled). */
    public static Bitmap makeBitmapMutable(Bitmap bitmap) {
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        bitmap.recycle();
        return copy;
    }

    /** The bitmap turned clockwise by angle degrees (the same bitmap for 0). */
    public static Bitmap rotate(Bitmap bitmap, int angle) {
        if (angle % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
