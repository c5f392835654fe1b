/*
 * Adapter for the group-buy list. fragment.super binds the inner Adapter to that GroupBuyFragment
 * instance.
 */
package com.dordevio.bbm.fragment;

import android.content.Context;

/**
 * 拼一下列表的适配器：行由 GroupBuyFragment.getView 画
 */
class HelpBuyAdapter extends AdapterFragment.Adapter {

    HelpBuyAdapter(GroupBuyFragment fragment, Context context) {
        fragment.super(context);
    }
}
