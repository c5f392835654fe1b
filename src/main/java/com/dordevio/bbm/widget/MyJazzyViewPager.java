/*
 * Keeps a position-to-View map filled by the adapter. On every scroll callback it transforms the
 * two pages on either side of the offset, then lets ViewPager do its own handling.
 */
package com.dordevio.bbm.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * 卡片切换效果的 ViewPager：左边一页盖在上面滑走，右边一页留在原处从一半大小放大。
 * 适配器在 instantiateItem 里用 setObjectForPosition 登记每一页的 View。
 */
public class MyJazzyViewPager extends ViewPager {

    private static final float SCALE_MIN = 0.5f;

    private final HashMap<Integer, View> pages = new HashMap<Integer, View>();

    public MyJazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setObjectForPosition(View view, int position) {
        pages.put(position, view);
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        View left = pages.get(position);
        View right = pages.get(position + 1);
        // Near-zero float noise at rest counts as no offset.
        if (Math.abs(offset) < 0.0001f) {
            offset = 0;
        }
        // Registered pages that have since been removed from the pager are skipped.
        if (right != null && right.getParent() == this) {
            // The scale grows linearly from 0.5 at offset 0 to 1 at offset 1; offset 0.4 gives
            // 0.7.
            float scale = (1 - SCALE_MIN) * offset + SCALE_MIN;
            right.setScaleX(scale);
            right.setScaleY(scale);
            // This cancels the pager's scroll, so the right page stays at the left page's resting
            // spot while the left page slides off.
            right.setTranslationX(-getWidth() - getPageMargin() + offsetPixels);
        }
        if (left != null && left.getParent() == this) {
            left.setScaleX(1);
            left.setScaleY(1);
            left.setTranslationX(0);
            // The left page is brought to the front so it draws over the right page; the index
            // check avoids reordering on every frame.
            if (indexOfChild(left) != getChildCount() - 1) {
                left.bringToFront();
            }
        }
        super.onPageScrolled(position, offset, offsetPixels);
    }
}
