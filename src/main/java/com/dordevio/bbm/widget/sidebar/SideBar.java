/*
 * Draws a vertical strip of A to Z plus #, split into equal rows. A touch maps its Y position to a
 * row, and each new letter is reported to the listener and shown in the optional dialog. The
 * chosen row stays highlighted until the finger lifts.
 */
package com.dordevio.bbm.widget.sidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dordevio.bbm.R;

/**
 * 右侧 A-Z（及 #）字母条：手指按到的字母通知监听器，并显示在 setTextView 给的提示框里。
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    private TextView textDialog;
    private Drawable idleBackground;
    /**
     * Index of the highlighted letter, or -1 for none; it also blocks repeat callbacks while the
     * finger stays on one letter.
     */
    private int choose = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each baseline sits at row top plus half of (row height + text size), which roughly
        // centers the letter; for example, 540 px gives 20 px rows.
        float single = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#FF7F24") : Color.parseColor("#666666"));
            paint.setFakeBoldText(i == choose);
            canvas.drawText(LETTERS[i], getWidth() / 2f, single * i + (single + paint.getTextSize()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Saves the current background so that lifting the finger can restore it.
            idleBackground = getBackground();
            setBackgroundResource(R.drawable.sidebar_background);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setBackground(idleBackground);
            choose = -1;
            invalidate();
            if (textDialog != null) {
                textDialog.setVisibility(INVISIBLE);
            }
            return true;
        }
        // DOWN also reaches this line, so the first touch already selects a letter. Example: y =
        // 100 in a 540 px bar gives (int)(100 / 540 * 27) = 5, which is F; indexes outside 0 to 26
        // are ignored.
        int c = (int) (event.getY() / getHeight() * LETTERS.length);
        if (c != choose && c >= 0 && c < LETTERS.length) {
            if (listener != null) {
                listener.onTouchingLetterChanged(LETTERS[c]);
            }
            if (textDialog != null) {
                textDialog.setText(LETTERS[c]);
                textDialog.setVisibility(VISIBLE);
            }
            choose = c;
            invalidate();
        }
        // Always consumes the event so the bar receives the rest of the gesture.
        return true;
    }
}
