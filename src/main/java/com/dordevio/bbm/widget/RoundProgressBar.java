/*
 * Draws a full ring as the track, then an arc whose sweep is proportional to the stored progress.
 * setProgress clamps the value and schedules a redraw.
 */
package com.dordevio.bbm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条：灰色圆环上从顶部顺时针画出橙色进度（0～100）。
 * setProgress 可在工作线程调用。
 */
public class RoundProgressBar extends View {

    private static final int MAX = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float roundWidth;
    /**
     * Volatile so that a value set on a worker thread is seen by onDraw on the UI thread.
     */
    private volatile int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        roundWidth = 6 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, MAX));
        // Unlike invalidate, postInvalidate may be called off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the stroke width is subtracted so the ring's outer edge fits inside the view.
        float radius = Math.min(cx, cy) - roundWidth / 2;
        paint.setColor(Color.parseColor("#E5E5E5"));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.parseColor("#FF7F24"));
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The arc starts at −90°, the top, and sweeps clockwise; progress 25 sweeps 90°.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);
    }
}
