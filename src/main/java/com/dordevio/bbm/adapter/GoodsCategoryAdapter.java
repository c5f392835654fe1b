/*
 * Shows plain category names in a grid. Each name is wrapped in a GoodsSortBase, and a
 * GoodsSelectAdapter renders the cells.
 */
package com.dordevio.bbm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dordevio.bbm.model.GoodsSortBase;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品类别名称网格，一格一个名称，样子同商品小类列表（GoodsSelectAdapter）
 */
public class GoodsCategoryAdapter extends BaseAdapter {
    protected Context context;
    protected List<String> names;
    /**
     * Built once from names in the constructor. names must not change afterwards, because getCount
     * reads names while cells renders its own copies.
     */
    private GoodsSelectAdapter cells;

    public GoodsCategoryAdapter(Context context, List<String> names) {
        this.context = context;
        this.names = names;
        List<GoodsSortBase> sorts = new ArrayList<GoodsSortBase>();
        for (String name : names) {
            GoodsSortBase sort = new GoodsSortBase();
            sort.setName(name);
            sorts.add(sort);
        }
        cells = new GoodsSelectAdapter(context, sorts);
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Delegating keeps the look identical to the subcategory list without duplicating its
        // layout code.
        return cells.getView(position, convertView, parent);
    }
}
