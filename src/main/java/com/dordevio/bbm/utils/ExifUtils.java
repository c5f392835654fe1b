/*
 * Reads a photo's EXIF orientation tag and turns it into a clockwise rotation in degrees.
 */
package com.dordevio.bbm.utils;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifUtils {

    /**
     * 照片 EXIF 里的旋转角度（0、90、180、270）
     */
    public static int getRotationDegree(String path) {
        int orientation;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // A file that can't be read counts as unrotated.
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Mirrored and transposed orientations also land here and count as 0.
            default:
                return 0;
        }
    }
}
