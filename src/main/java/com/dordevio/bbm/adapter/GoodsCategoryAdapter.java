package com.dordevio.bbm.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 商品类别名称网格，一格一个名称
 */
public class GoodsCategoryAdapter extends BaseAdapter {
    protected Context context;
    protected List<String> names;

    public GoodsCategoryAdapter(Context context, List<String> names) {
        this.context = context;
        this.names = names;
    }

    @Override
    public int getCount() {
        return names != null ? names.size() : 0;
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
        TextView textView;
        if (convertView == null) {
            textView = new TextView(context);
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            textView.setPadding(8, 16, 8, 16);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundColor(0xfff2f2f2);
            textView.setTextColor(0xff666666);
            textView.setSingleLine(true);
            textView.setTextSize(14);
        } else {
            textView = (TextView) convertView;
        }
        textView.setText(names.get(position));
        return textView;
    }
}
