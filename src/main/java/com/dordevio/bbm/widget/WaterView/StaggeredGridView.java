/*
 * Lays adapter items into two equal columns, measuring items in position order only as far as the
 * scroll position needs and recording each one's column, top and height. A pixel scroll offset
 * selects which records overlap the viewport. layoutItems attaches views for those, detaches the
 * rest into per-type scrap lists, and reuses them through getView's convertView. Data, adapter and
 * width changes all discard the records, so items are re-measured from position 0 at the next
 * layout. Touch code turns drags and flings into scroll changes and hit-tests the down point for
 * clicks and long presses.
 */
package com.dordevio.bbm.widget.WaterView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 两列瀑布流：每一项放进当前最短的一列，只为看得见的项创建 View（滚动时回收复用），
 * 所以适配器绑定到最后一项时才会去加载下一页。支持拖动、惯性滑动、点击和长按。
 */
public class StaggeredGridView extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(StaggeredGridView parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(StaggeredGridView parent, View view, int position, long id);
    }

    private static final int COLUMNS = 2;

    private ListAdapter adapter;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    /** 已测量的项：{列, 顶部, 高度, 类型}，按 position 顺序 */
    private final ArrayList<int[]> records = new ArrayList<int[]>();
    /**
     * The bottom edge of each column's measured content; the next item goes under the lowest one.
     */
    private final int[] columnBottoms = new int[COLUMNS];
    /**
     * Views currently added as children, keyed by position.
     */
    private final SparseArray<View> attached = new SparseArray<View>();
    /**
     * Views created while measuring that may be visible; layoutItems either attaches them or
     * scraps the leftovers, so this is empty between layouts.
     */
    private final SparseArray<View> fresh = new SparseArray<View>();
    /**
     * Detached views, keyed by item view type, kept for reuse as convertView.
     */
    private final SparseArray<ArrayList<View>> scrap = new SparseArray<ArrayList<View>>();
    private int columnWidth;
    /**
     * Pixel offset of the viewport's top within the content, kept by layoutItems between 0 and
     * content height minus viewport height.
     */
    private int scroll;
    /**
     * Item count at the last change, used to tell an append from a replacement.
     */
    private int knownCount;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minVelocity;
    private final int maxVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastY;
    private boolean dragging;
    private boolean longPressed;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // 项数没有增加（整页替换）时回到顶部；追加时保持位置
            if (adapter.getCount() <= knownCount) {
                scroll = 0;
            }
            knownCount = adapter.getCount();
            // Even an append discards every record; only scroll is kept, and the next layout
            // re-measures down to it.
            clearItems();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            int position = positionAt(downX, downY);
            if (position >= 0 && itemLongClickListener != null) {
                // A true return marks the gesture as a long press, which suppresses the click on
                // release.
                longPressed = itemLongClickListener.onItemLongClick(StaggeredGridView.this, attached.get(position),
                        position, adapter.getItemId(position));
                if (longPressed) {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            }
        }
    };

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minVelocity = config.getScaledMinimumFlingVelocity();
        maxVelocity = config.getScaledMaximumFlingVelocity();
        scroller = new Scroller(context);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        clearItems();
        // Scrap views belong to the old adapter's view types, so they can't be reused.
        scrap.clear();
        scroll = 0;
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            knownCount = adapter.getCount();
        }
        requestLayout();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    /** 子 View 全部回收，测量记录清空（数据或宽度变了） */
    private void clearItems() {
        for (int i = 0; i < attached.size(); i++) {
            // Each attached view is scrapped under its record's type, which needs records intact,
            // so records are cleared only afterwards.
            addScrap(records.get(attached.keyAt(i))[3], attached.valueAt(i));
        }
        attached.clear();
        // The InLayout variants avoid requesting another layout from inside layout.
        removeAllViewsInLayout();
        records.clear();
        Arrays.fill(columnBottoms, 0);
    }

    private void addScrap(int type, View view) {
        // Negative types, such as Adapter.IGNORE_ITEM_VIEW_TYPE, are never recycled.
        if (type < 0) {
            return;
        }
        ArrayList<View> list = scrap.get(type);
        if (list == null) {
            list = new ArrayList<View>();
            scrap.put(type, list);
        }
        list.add(view);
    }

    private View obtainView(int position) {
        ArrayList<View> list = scrap.get(adapter.getItemViewType(position));
        // Takes the most recently scrapped view of the same type, or passes null so the adapter
        // creates a new one.
        View convertView = list == null || list.isEmpty() ? null : list.remove(list.size() - 1);
        View child = adapter.getView(position, convertView, this);
        // measureUntil reads lp.height, so every child needs layout params.
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(generateDefaultLayoutParams());
        }
        return child;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private int shortestColumn() {
        int column = 0;
        for (int i = 1; i < COLUMNS; i++) {
            // Strict less-than breaks ties toward the lower index, so the first item goes to
            // column 0 and the second to column 1.
            if (columnBottoms[i] < columnBottoms[column]) {
                column = i;
            }
        }
        return column;
    }

    private int contentHeight() {
        int max = 0;
        for (int bottom : columnBottoms) {
            max = Math.max(max, bottom);
        }
        return max;
    }

    private int viewportHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** 依次测量新项，直到每一列都排到 limit 以下或没有更多项 */
    private void measureUntil(int limit) {
        int count = adapter.getCount();
        // Stops once every column reaches limit, which fills both columns past the viewport
        // bottom, or when items run out.
        while (records.size() < count && columnBottoms[shortestColumn()] < limit) {
            int position = records.size();
            View child = obtainView(position);
            LayoutParams lp = child.getLayoutParams();
            // A fixed layout height is used exactly; MATCH_PARENT and WRAP_CONTENT, both negative,
            // measure without a bound.
            child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int column = shortestColumn();
            // With column bottoms {300, 250}, the next item goes to column 1 at top 250; if it is
            // 200 tall, the bottoms become {300, 450}.
            records.add(new int[]{column, columnBottoms[column], child.getMeasuredHeight(),
                    adapter.getItemViewType(position)});
            columnBottoms[column] += child.getMeasuredHeight();
            // An item ending at or above the scroll offset can't be visible, so its view goes
            // straight to scrap.
            if (columnBottoms[column] > scroll) {
                fresh.put(position, child);
            } else {
                addScrap(adapter.getItemViewType(position), child);
            }
        }
    }

    private boolean isVisible(int[] record) {
        // Tests whether the item's vertical span overlaps the span from scroll to scroll plus the
        // viewport height.
        return record[1] < scroll + viewportHeight() && record[1] + record[2] > scroll;
    }

    /** 按当前 scroll 摆放看得见的项，移走看不见的 */
    private void layoutItems() {
        // Without an adapter, or before the first onLayout sets a column width, there is nothing
        // to place.
        if (adapter == null || columnWidth <= 0) {
            return;
        }
        // Measuring before clamping lets a scroll past the measured end pull in more items instead
        // of stopping there.
        measureUntil(scroll + viewportHeight());
        // min is applied first, so content shorter than the viewport still yields 0.
        scroll = Math.max(0, Math.min(scroll, contentHeight() - viewportHeight()));
        // Walking backwards keeps the indices valid while removeAt shrinks the array.
        for (int i = attached.size() - 1; i >= 0; i--) {
            int[] record = records.get(attached.keyAt(i));
            if (!isVisible(record)) {
                removeViewInLayout(attached.valueAt(i));
                addScrap(record[3], attached.valueAt(i));
                attached.removeAt(i);
            }
        }
        for (int position = 0; position < records.size(); position++) {
            int[] record = records.get(position);
            if (!isVisible(record)) {
                continue;
            }
            View child = attached.get(position);
            if (child == null) {
                child = fresh.get(position);
                fresh.remove(position);
                if (child == null) {
                    child = obtainView(position);
                }
                // Passing true stops addViewInLayout from requesting another layout while this one
                // runs.
                addViewInLayout(child, -1, child.getLayoutParams(), true);
                attached.put(position, child);
            }
            // The child is re-measured at the recorded height, so placement always matches the
            // stored record.
            child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(record[2], MeasureSpec.EXACTLY));
            // Each column is offset from the left padding, and each item's content top is shifted
            // up by scroll.
            int left = getPaddingLeft() + record[0] * columnWidth;
            int top = getPaddingTop() + record[1] - scroll;
            child.layout(left, top, left + columnWidth, top + record[2]);
        }
        // Fresh views that were not placed go back to scrap.
        for (int i = 0; i < fresh.size(); i++) {
            addScrap(records.get(fresh.keyAt(i))[3], fresh.valueAt(i));
        }
        fresh.clear();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered sizes as they are; the content's size plays no part here.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Integer division, so an odd inner width leaves one pixel unused.
        int width = (r - l - getPaddingLeft() - getPaddingRight()) / COLUMNS;
        // Item heights depend on the width, so a new width discards all records.
        if (width != columnWidth) {
            columnWidth = width;
            clearItems();
        }
        layoutItems();
    }

    /** 滚动 dy 像素，返回是否没有碰到顶部或底部 */
    private boolean scrollItemsBy(int dy) {
        // With scroll 100 and dy −150, the target is −50; layoutItems clamps scroll to 0 and false
        // is returned.
        int target = scroll + dy;
        scroll = target;
        layoutItems();
        return scroll == target;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (direction < 0) {
            return scroll > 0;
        }
        // Scrolling down stays possible while items remain unmeasured, since the full content
        // height is not yet known.
        return adapter != null && (records.size() < adapter.getCount() || scroll < contentHeight() - viewportHeight());
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // A fling follows the scroller until an edge clamps the scroll, and then the animation
            // is stopped.
            if (scrollItemsBy(scroller.getCurrY() - scroll)) {
                postInvalidateOnAnimation();
            } else {
                scroller.abortAnimation();
            }
        }
    }

    private int positionAt(float x, float y) {
        for (int i = 0; i < attached.size(); i++) {
            View child = attached.valueAt(i);
            // Hit-tests in this view's coordinates against attached children only; returns −1 when
            // the point misses them all.
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return attached.keyAt(i);
            }
        }
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                lastY = downY = ev.getY();
                // A touch during a fling stops it and takes the gesture at once, so no child
                // receives it as a tap.
                dragging = !scroller.isFinished();
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                // Once past the slop the drag is intercepted; children then receive a cancel, and
                // the rest of the gesture goes to onTouchEvent.
                if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastY = ev.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 位置和 dragging 已在 onInterceptTouchEvent 里记下
                longPressed = false;
                // A touch that stopped a fling never starts the long-press timer.
                if (!dragging && itemLongClickListener != null) {
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastY = ev.getY();
                    // Starting a drag cancels any pending long press.
                    removeCallbacks(longPress);
                }
                if (dragging) {
                    // dy is truncated and lastY moves by exactly dy, so the fraction carries over:
                    // from lastY 100.0 to y 97.6, dy is 2 and lastY becomes 98.0.
                    int dy = (int) (lastY - ev.getY());
                    lastY -= dy;
                    scrollItemsBy(dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minVelocity) {
                        // Velocity is negated because scroll grows as the finger moves up; the
                        // unbounded maximum is trimmed by the clamp in layoutItems.
                        scroller.fling(0, scroll, 0, -velocity, 0, 0, 0, Integer.MAX_VALUE);
                        postInvalidateOnAnimation();
                    }
                } else if (!longPressed) {
                    int position = positionAt(downX, downY);
                    if (position >= 0 && itemClickListener != null) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        itemClickListener.onItemClick(this, attached.get(position), position,
                                adapter.getItemId(position));
                    }
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                endTouch();
                break;
            default:
                break;
        }
        return true;
    }

    private void endTouch() {
        dragging = false;
        // endTouch is reached only from onTouchEvent, which obtains the tracker first, so it is
        // non-null here.
        velocityTracker.recycle();
        velocityTracker = null;
    }
}
