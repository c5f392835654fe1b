/*
 * Positions live in the LabelModel as fractions of the photo size. setPosition turns them into
 * pixel margins, and drag events turn pixel deltas back into fractions. Touch handling stays off
 * until setWidthAndHeight gives a nonzero size. After that the view consumes the whole gesture,
 * runs a delayed long-press task, and clicks only on a release with no drag and no long press.
 */
package com.dordevio.bbm.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.model.LabelModel;
import com.dordevio.bbm.utils.ViewHelper;

/**
 * 照片上的标签：圆点加文字，放在 RelativeLayout 里。显示时由调用方按 LabelModel 定位；
 * 编辑时（setWidthAndHeight 给出照片大小后）可拖动，始终留在照片内，setPosition() 按模型定位，
 * 拖动后模型的 x、y 随之更新；轻点交给 OnClickListener，长按执行 setLongPressRunnable 给的任务。
 */
public class MyLabelView extends TextView {

    /**
     * setLabelModel replaces this model entirely; the other setters write into whichever model is
     * current.
     */
    private LabelModel labelModel = new LabelModel();
    private boolean dotOnRight = false;

    private int photoWidth = 0;
    private int photoHeight = 0;
    private Runnable longPressRunnable;

    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * Model coordinates at the down event; drag offsets are added to these rather than built up
     * step by step.
     */
    private double startX;
    private double startY;
    private boolean moved;
    private boolean longPressed;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            // Marking the long press keeps the following release from counting as a click.
            longPressed = true;
            if (longPressRunnable != null) {
                longPressRunnable.run();
            }
        }
    };

    public MyLabelView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 新标签放在照片中间
        labelModel.setX(0.5);
        labelModel.setY(0.5);
        setSingleLine(true);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setCompoundDrawablePadding(ViewHelper.dip2px(context, 4));
        int padding = ViewHelper.dip2px(context, 6);
        setPadding(padding, padding / 2, padding, padding / 2);
    }

    public LabelModel getLabelModel() {
        return labelModel;
    }

    public void setLabelModel(LabelModel labelModel) {
        this.labelModel = labelModel;
    }

    public void setLabelText(String text) {
        setText(text);
        labelModel.setName(text);
    }

    /**
     * 商品链接（商家标签为商家的 uid）
     */
    public void setGoodsUrl(String url) {
        labelModel.setExtra(url);
    }

    /**
     * 按类别上色，圆点在左
     */
    public void initView() {
        // Flags "0" and "2" each get their own background; any other flag, including null, gets
        // the third.
        if ("0".equals(labelModel.getFlag())) {
            setBackgroundColor(0xCC43A047);
        } else if ("2".equals(labelModel.getFlag())) {
            setBackgroundColor(0xCCFF8A00);
        } else {
            setBackgroundColor(0x99000000);
        }
        dotOnRight = false;
        showDot();
    }

    /**
     * 圆点换到另一边，标签从圆点向另一侧展开
     */
    public void changeDirection() {
        dotOnRight = !dotOnRight;
        // Align "2" records the dot on the right, and "1" on the left.
        labelModel.setAlign(dotOnRight ? "2" : "1");
        showDot();
    }

    private void showDot() {
        if (dotOnRight) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.label_point, 0);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.label_point, 0, 0, 0);
        }
    }

    /**
     * 照片的显示大小，给出后标签可拖动
     */
    public void setWidthAndHeight(int width, int height) {
        photoWidth = width;
        photoHeight = height;
    }

    public void setLongPressRunnable(Runnable runnable) {
        longPressRunnable = runnable;
    }

    /**
     * 按模型放到照片上：x 是圆点一侧的边、y 是上边占照片的比例；超出照片时推回照片内，模型随之更新
     */
    public void setPosition() {
        // An unspecified measure gives the label's natural one-line size before clamping.
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int dotX = (int) Math.round(labelModel.getX() * photoWidth);
        // With the dot on the right, model x marks the right edge, so the left edge sits one label
        // width before it.
        int left = dotOnRight ? dotX - width : dotX;
        int top = (int) Math.round(labelModel.getY() * photoHeight);
        // Clamping keeps the label inside the photo: on a 1000-wide photo, a 200-wide label at x
        // 0.95 with the dot on the left starts at 950, is clamped to 800, and x is rewritten as
        // 0.8.
        left = Math.max(0, Math.min(left, photoWidth - width));
        top = Math.max(0, Math.min(top, photoHeight - height));
        labelModel.setX((double) (dotOnRight ? left + width : left) / photoWidth);
        labelModel.setY((double) top / photoHeight);
        // The cast requires the label to be in a RelativeLayout with params already set, and the
        // photo sizes must be nonzero or the stored fractions become NaN or infinite.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.setMargins(left, top, 0, 0);
        setLayoutParams(params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (photoWidth <= 0 || photoHeight <= 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Raw screen coordinates are used because the view itself moves during a drag, which
            // would shift view-relative ones.
            downX = event.getRawX();
            downY = event.getRawY();
            startX = labelModel.getX();
            startY = labelModel.getY();
            moved = false;
            longPressed = false;
            postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = event.getRawX() - downX;
            float dy = event.getRawY() - downY;
            // Movement within the touch slop is ignored until the slop is first exceeded, so small
            // jitters still allow a tap or a long press.
            if (!moved && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                break;
            }
            moved = true;
            removeCallbacks(longPress);
            // A 100-pixel drag on a 1000-wide photo adds 0.1 to the starting x; setPosition then
            // clamps it.
            labelModel.setX(startX + dx / photoWidth);
            labelModel.setY(startY + dy / photoHeight);
            setPosition();
            break;
        case MotionEvent.ACTION_UP:
            removeCallbacks(longPress);
            if (!moved && !longPressed) {
                performClick();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            removeCallbacks(longPress);
            break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
