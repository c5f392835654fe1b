/*
 * A vertical picker view that shows the adapter's items as rows of fixed height, with the selected
 * item on a shaded centre band. Touch events add up finger movement in offset. Each time offset
 * passes half a row, scroll() moves currentItem by one row and notifies every listener. onDraw
 * places the rows around the centre, shifted by that offset. When the finger lifts, offset returns
 * to zero, so the row nearest the centre stays selected. With cyclic on, indices wrap at both
 * ends; otherwise the wheel stops at the first and last item.
 */
package com.dordevio.bbm.widget.wheelWidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dordevio.bbm.widget.wheelWidget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 上下拖动选择一项的滚轮：中间一行为当前项，可循环
 */
public class WheelView extends View {

    /**
     * Null until setViewAdapter is called; onDraw and scroll treat null and an empty adapter the
     * same way and show or select nothing.
     */
    private ArrayWheelAdapter<?> adapter;
    /**
     * Called in the order they were added, once per row step; a listener added twice is called
     * twice.
     */
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    /**
     * Rows used for the measured height and for the drawing loop's range.
     */
    private int visibleItems = 5;
    private boolean cyclic;
    private int currentItem;
    /**
     * Stays within half a row of zero after each move, because the loops below pull it back a
     * whole row each time it passes half.
     */
    private float offset; // 拖动中未满一行的偏移
    /**
     * Y of the previous touch event, so each move adds only the new distance.
     */
    private float lastY;
    /**
     * 40dp in pixels, truncated: density 1.5 gives 60, density 2 gives 80.
     */
    private final int itemHeight;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandPaint = new Paint();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        itemHeight = (int) (40 * density);
        textPaint.setTextSize(18 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        bandPaint.setColor(0x22FF8800);
    }

    /**
     * Resets the selection to the first item without calling the listeners.
     */
    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        currentItem = 0;
        offset = 0;
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    /**
     * Only triggers a new layout; the height changes only when the parent does not fix it exactly.
     */
    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any mode other than EXACTLY (AT_MOST or UNSPECIFIED) gets rows × row height, e.g. 5 × 80
        // = 400 px at density 2.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : itemHeight * visibleItems;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float center = getHeight() / 2f;
        // The band is drawn before the adapter check, so it shows even with no items.
        canvas.drawRect(0, center - itemHeight / 2f, getWidth(), center + itemHeight / 2f, bandPaint);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        // One extra row on each side of the visible ones, so rows sliding in during a drag are
        // already drawn; with 5 visible, i runs −3..3, seven rows.
        for (int i = -visibleItems / 2 - 1; i <= visibleItems / 2 + 1; i++) {
            int index = currentItem + i;
            if (cyclic) {
                // Java's % keeps the sign, hence the double modulo: index −1 with 10 items gives
                // (−1 + 10) % 10 = 9.
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            textPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            // Baseline of row i: centre plus i rows plus the drag offset; subtracting (descent +
            // ascent)/2, where ascent is negative, centres the glyphs vertically on that line.
            float y = center + i * itemHeight + offset - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(adapter.getItemText(index).toString(), getWidth() / 2f, y, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on DOWN is what makes later MOVE and UP events arrive here; the
                // parent is also stopped from taking the drag as its own scroll.
                lastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Positive offset means the finger moved down, which brings earlier items toward
                // the centre.
                offset += event.getY() - lastY;
                lastY = event.getY();
                // With 80 px rows, offset 50 selects the previous item and becomes −30; a fast
                // move over several rows loops once per row, and it stops when scroll refuses at
                // an end.
                while (offset > itemHeight / 2f && scroll(-1)) {
                    offset -= itemHeight;
                }
                while (offset < -itemHeight / 2f && scroll(1)) {
                    offset += itemHeight;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The wheel snaps back with no animation; the selection already follows the
                // nearest row, so only the drawing changes.
                offset = 0;
                invalidate();
                return true;
            // getAction() is not masked, so multi-touch actions such as a second pointer going
            // down also land here.
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * 当前项移动 delta 行，到头（不循环时）返回 false
     */
    private boolean scroll(int delta) {
        // Returns false without touching offset, so the drag loops simply end.
        if (adapter == null || adapter.getItemsCount() == 0) {
            return false;
        }
        int count = adapter.getItemsCount();
        int item = currentItem + delta;
        if (cyclic) {
            item = ((item % count) + count) % count;
        } else if (item < 0 || item >= count) {
            // Clearing offset at an end keeps the drag from pulling the list past its first or
            // last item, and it also ends the caller's while loop.
            offset = 0;
            return false;
        }
        int old = currentItem;
        currentItem = item;
        // Listeners run synchronously inside the touch handling; a drag over three rows calls each
        // of them three times, each with neighbouring indices.
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, currentItem);
        }
        return true;
    }
}
