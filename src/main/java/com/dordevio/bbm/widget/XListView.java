/*
 * Extends ListView with a stretchable header row that triggers a refresh and a footer row that
 * triggers loading more. onTouchEvent divides each vertical finger move by OFFSET_RADIO and
 * applies the result to the header height or to the footer's bottom margin. On release it decides
 * whether to call the listener. One shared Scroller then animates that height or margin back, and
 * computeScroll applies each step. pullRefreshing and pullLoading stay true from the trigger until
 * the caller invokes stopRefresh or stopLoadMore, which blocks repeat triggers in between.
 */
package com.dordevio.bbm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.dordevio.bbm.R;

/**
 * 下拉刷新、上拉（或点击底部）加载更多的 ListView。
 * 自带一个头部行（xlistview_header），所以列表项的 position 要减 1；
 * 底部行（xlistview_footer）在第一次 setAdapter 时加入。
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Shared by header and footer: NORMAL shows the idle hint, READY shows the release hint with
     * the header arrow flipped, and LOADING shows the progress bar.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;
    private static final int SCROLL_DURATION = 400;
    private static final int PULL_LOAD_MORE_DELTA = 50; // 底部上拉超过这么多像素松手即加载
    private static final float OFFSET_RADIO = 1.8f;     // 拖动阻尼

    private final Scroller scroller;
    /**
     * Tells computeScroll whether the running Scroller animation drives the header height (true)
     * or the footer margin (false); a new startScroll replaces whatever was running.
     */
    private boolean scrollBackHeader;
    /**
     * -1 means no gesture is being tracked; release resets it so the next event seeds it again.
     */
    private float lastY = -1;
    private IXListViewListener listener;

    private final View headerContainer; // 头部行里高度可变的一层
    private final View headerContent;
    private final View headerArrow;
    private final View headerProgress;
    private final TextView headerHint;
    private final TextView headerTime;
    /**
     * The height the header content declares in its layout; pulling the container past it arms a
     * refresh, and while refreshing the header settles back to it.
     */
    private final int headerHeight;
    private boolean enablePullRefresh = true;
    private boolean pullRefreshing;

    private final View footer;
    private final View footerContent;
    private final View footerProgress;
    private final TextView footerHint;
    private boolean enablePullLoad;
    private boolean pullLoading;
    private boolean footerAdded;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context, new DecelerateInterpolator());
        LayoutInflater inflater = LayoutInflater.from(context);

        // The header's first child is the layer whose height the drag changes, so the layout must
        // keep that layer as child 0.
        View header = inflater.inflate(R.layout.xlistview_header, this, false);
        headerContainer = ((ViewGroup) header).getChildAt(0);
        headerContent = header.findViewById(R.id.xlistview_header_content);
        headerArrow = header.findViewById(R.id.xlistview_header_arrow);
        headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
        headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
        headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
        headerHeight = headerContent.getLayoutParams().height;
        addHeaderView(header);

        footer = inflater.inflate(R.layout.xlistview_footer, this, false);
        footerContent = footer.findViewById(R.id.xlistview_footer_content);
        footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
        footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
        // The footer starts at zero height, so nothing shows until setPullLoadEnable(true)
        // restores WRAP_CONTENT.
        footerContent.getLayoutParams().height = 0;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer row is added before the adapter is handed to ListView; later calls skip this
        // step, so a second footer never appears.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footer);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        // INVISIBLE keeps the row's space, and dragging still stretches the header when disabled;
        // only the hint update and the refresh trigger check enablePullRefresh.
        headerContent.setVisibility(enable ? VISIBLE : INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        footerContent.getLayoutParams().height = enable ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        footerContent.requestLayout();
        // Enabling clears any stale loading flag and makes the whole footer row clickable, so a
        // tap loads more just as a pull does.
        if (enable) {
            pullLoading = false;
            setFooterState(STATE_NORMAL);
            footer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        } else {
            footer.setOnClickListener(null);
        }
    }

    public void stopRefresh() {
        // Acts only while a refresh runs; once pullRefreshing is cleared, resetHeaderHeight
        // animates the header all the way to 0.
        if (pullRefreshing) {
            pullRefreshing = false;
            setHeaderState(STATE_NORMAL);
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (pullLoading) {
            pullLoading = false;
            setFooterState(STATE_NORMAL);
        }
    }

    public void setRefreshTime(String time) {
        headerTime.setText(time);
    }

    private void setHeaderState(int state) {
        headerArrow.setVisibility(state == STATE_LOADING ? INVISIBLE : VISIBLE);
        headerArrow.setRotation(state == STATE_READY ? 180 : 0);
        headerProgress.setVisibility(state == STATE_LOADING ? VISIBLE : INVISIBLE);
        headerHint.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
                : state == STATE_LOADING ? R.string.xlistview_header_hint_loading : R.string.xlistview_header_hint_normal);
    }

    private void setFooterState(int state) {
        footerProgress.setVisibility(state == STATE_LOADING ? VISIBLE : INVISIBLE);
        footerHint.setVisibility(state == STATE_LOADING ? INVISIBLE : VISIBLE);
        footerHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
    }

    private int getHeaderVisibleHeight() {
        return headerContainer.getLayoutParams().height;
    }

    private void setHeaderVisibleHeight(int height) {
        headerContainer.getLayoutParams().height = Math.max(0, height);
        headerContainer.requestLayout();
    }

    private int getFooterMargin() {
        // Pulling up the footer grows this bottom margin rather than its height; the cast requires
        // the content's layout params to be margin params.
        return ((MarginLayoutParams) footerContent.getLayoutParams()).bottomMargin;
    }

    private void setFooterMargin(int margin) {
        ((MarginLayoutParams) footerContent.getLayoutParams()).bottomMargin = Math.max(0, margin);
        footerContent.requestLayout();
    }

    private void updateHeaderHeight(float delta) {
        // Example: with headerHeight 60 and height 50, a 32 px finger move adds (int)(32 / 1.8) =
        // 17, giving 67 > 60, so the hint switches to READY.
        setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
        if (enablePullRefresh && !pullRefreshing) {
            setHeaderState(getHeaderVisibleHeight() > headerHeight ? STATE_READY : STATE_NORMAL);
        }
        // Keeps the list pinned at its first row so the growing header stays in view.
        setSelection(0);
    }

    private void resetHeaderHeight() {
        int height = getHeaderVisibleHeight();
        // Nothing to animate if the header is closed, or if a refresh runs and the header is at or
        // below its full height, so it keeps showing the progress row.
        if (height == 0 || (pullRefreshing && height <= headerHeight)) {
            return;
        }
        // Example: refreshing with height 150 and headerHeight 60 scrolls by -90 down to 60; when
        // not refreshing it scrolls to 0.
        int finalHeight = pullRefreshing ? headerHeight : 0;
        scrollBackHeader = true;
        scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private void updateFooterHeight(float delta) {
        int margin = getFooterMargin() + (int) delta;
        if (enablePullLoad && !pullLoading) {
            // The threshold is tested before clamping: margin 40 plus a 27 px upward move adds 15,
            // giving 55 > 50, so READY shows.
            setFooterState(margin > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
        }
        setFooterMargin(margin);
    }

    private void resetFooterHeight() {
        int margin = getFooterMargin();
        // Always animates to a zero margin, even right after a load has started.
        if (margin > 0) {
            scrollBackHeader = false;
            scroller.startScroll(0, margin, 0, -margin, SCROLL_DURATION);
            invalidate();
        }
    }

    private void startLoadMore() {
        if (!enablePullLoad || pullLoading) {
            return;
        }
        pullLoading = true;
        setFooterState(STATE_LOADING);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Seeds lastY when no DOWN was seen first, so the first MOVE measures from the finger and
        // not from -1.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header branch runs when row 0 is on screen and the header is already open or
                // the finger moves down, so an upward drag can close it again.
                if (getFirstVisiblePosition() == 0 && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (footerAdded && getLastVisiblePosition() == getCount() - 1
                        && (getFooterMargin() > 0 || deltaY < 0)) {
                    // The sign is flipped so that moving the finger up (negative deltaY) grows the
                    // footer margin.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            default:
                // Any other action, such as up or cancel, ends the gesture and settles both rows.
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // Starts one refresh per release; because pullRefreshing is now true, the
                    // header then animates back to headerHeight instead of 0.
                    if (enablePullRefresh && !pullRefreshing && getHeaderVisibleHeight() > headerHeight) {
                        pullRefreshing = true;
                        setHeaderState(STATE_LOADING);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                }
                if (footerAdded && getLastVisiblePosition() == getCount() - 1) {
                    if (getFooterMargin() > PULL_LOAD_MORE_DELTA) {
                        startLoadMore();
                    }
                    resetFooterHeight();
                }
                break;
        }
        // The event always goes on to ListView so normal scrolling and item clicks still work.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // While the Scroller is still animating, its current Y becomes the header height or the
        // footer margin, and postInvalidate requests the next frame until it ends.
        if (scroller.computeScrollOffset()) {
            if (scrollBackHeader) {
                setHeaderVisibleHeight(scroller.getCurrY());
            } else {
                setFooterMargin(scroller.getCurrY());
            }
            postInvalidate();
        }
        super.computeScroll();
    }
}
