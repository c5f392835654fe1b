/*
 * Converts dp to pixels by handing the call straight to ViewHelper.dip2px.
 */
package com.dordevio.bbm.utils;

import android.content.Context;

public class DensityUtils {

    /**
     * dp 转成 px
     */
    public static int dip2px(Context context, float dpValue) {
        return ViewHelper.dip2px(context, dpValue);
    }
}
