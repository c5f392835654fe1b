/*
 * Lists goods sort options as centred, single-line text rows, one per GoodsSortBase, showing its
 * name. Rows are plain TextViews created on demand and recycled. Only the text changes on rebind,
 * since every other property is the same for all rows.
 */
package com.dordevio.bbm.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.model.GoodsSortBase;

import java.util.ArrayList;
import java.util.List;

public class GoodsSelectAdapter extends BaseAdapter {
    private Context context;
    private List<GoodsSortBase> goodsSortBases;

    public GoodsSelectAdapter(Context context, List<GoodsSortBase> goodsSortBases) {
        this.context = context;
        this.goodsSortBases = goodsSortBases;
    }

    /**
     * Swaps in the new list reference and redraws. Null makes getCount return zero, so the list
     * shows empty.
     */
    public void setListDate(ArrayList<GoodsSortBase> goodsSortBases) {
        this.goodsSortBases = goodsSortBases;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return goodsSortBases != null ? goodsSortBases.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return goodsSortBases.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // Style is set only when a view is created, which works because all rows share it. A
        // per-row style would also have to be set on the recycled path.
        if (convertView == null) {
            textView = new TextView(context);
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            textView.setPadding(8, 16, 8, 16);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.goods_sort_color);
            textView.setTextColor(0xff666666);
            textView.setSingleLine(true);
            textView.setTextSize(14);
        } else {
            textView = (TextView) convertView;
        }
        // Only the name is shown; the rest of the GoodsSortBase is not read here.
        GoodsSortBase goodsSortBase = goodsSortBases.get(position);
        textView.setText(goodsSortBase.getName());
        return textView;
    }
}
