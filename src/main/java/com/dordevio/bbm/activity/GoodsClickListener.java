/*
 * Opens the detail screen for one goods item when its view is tapped, passing the activity and
 * item captured at construction to GoodsMessageActivity.
 */
package com.dordevio.bbm.activity;

import android.view.View;

import com.dordevio.bbm.model.GoodsModel;

/**
 * 点商品看商品详情
 */
class GoodsClickListener implements View.OnClickListener {

    private final GroupBuyMessageActivity activity;
    private final GoodsModel goods;

    GoodsClickListener(GroupBuyMessageActivity activity, GoodsModel goods) {
        this.activity = activity;
        this.goods = goods;
    }

    @Override
    public void onClick(View v) {
        GoodsMessageActivity.actionToGoodsMessageActivity(activity, goods);
    }
}
