/*
 * Crops an ImageView's drawing to a circle. The image is drawn into an offscreen layer, then
 * everything outside the inscribed circle is cleared before the layer is composited.
 */
package com.dordevio.bbm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片：先按 ImageView 的方式画图，再清掉内切圆以外的部分（头像用）。
 */
public class CircularImage extends ImageView {

    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outside = new Path();

    public CircularImage(Context context) {
        this(context, null);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Inverse winding makes drawing the circle path fill everything outside the circle.
        outside.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        // The layer keeps CLEAR to this view's own pixels; without it the corners would be cleared
        // through to whatever lies below.
        int layer = canvas.saveLayer(0, 0, w, h, null);
        super.onDraw(canvas);
        outside.reset();
        // The circle is centered with a radius of half the shorter side, so a 100×60 view gets
        // radius 30.
        outside.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        canvas.drawPath(outside, clearPaint);
        canvas.restoreToCount(layer);
    }
}
