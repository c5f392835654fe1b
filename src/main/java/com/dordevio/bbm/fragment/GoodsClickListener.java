/*
 * Click handler that opens GoodsMessageActivity for the goods captured when the listener was made.
 * A row that shows different goods therefore needs a new listener.
 */
package com.dordevio.bbm.fragment;

import android.view.View;

import com.dordevio.bbm.activity.GoodsMessageActivity;
import com.dordevio.bbm.model.GoodsModel;

/**
 * 点商品看商品详情
 */
class GoodsClickListener implements View.OnClickListener {

    private final GroupBuyFragment fragment;
    private final GoodsModel goods;

    GoodsClickListener(GroupBuyFragment fragment, GoodsModel goods) {
        this.fragment = fragment;
        this.goods = goods;
    }

    @Override
    public void onClick(View v) {
        GoodsMessageActivity.actionToGoodsMessageActivity(fragment.getActivity(), goods);
    }
}
