/*
 * Gives list screens a shared skeleton: onCreate calls the subclass's setLayoutView, which is
 * expected to call setListView to find the AbsListView and route item clicks to onItemClick, while
 * the inner Adapter serves listData and asks the subclass for each row view.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表页面的基类：子类在 setLayoutView 里设置布局和列表，由 getView 画每一行
 */
public abstract class AdapterActivity<T> extends BaseActivity {

    /**
     * Adapter reads this list live, so after changing it call notifyDataSetChanged on the adapter
     * to redraw the list.
     */
    protected List<T> listData = new ArrayList<T>();

    protected AbsListView listView;

    /**
     * Never assigned in this class; a subclass has to create it and set it on listView.
     */
    protected Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so listView stays null until the subclass calls
        // setListView from here.
        setLayoutView();
    }

    /**
     * 设置布局（setContentView）并调用 setListView
     */
    protected abstract void setLayoutView();

    /**
     * 第 position 行的视图
     */
    protected abstract View getView(int position, View convertView);

    protected abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);

    /**
     * 找到列表控件，点击交给 onItemClick
     */
    protected void setListView(int id) {
        listView = (AbsListView) findViewById(id);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdapterActivity.this.onItemClick(parent, view, position, id);
            }
        });
    }

    /**
     * listData 的适配器
     */
    protected class Adapter extends BaseAdapter {

        public Adapter(Context context) {
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids change whenever listData is reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return AdapterActivity.this.getView(position, convertView);
        }
    }
}
