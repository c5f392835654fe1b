/*
 * Base for list fragments. The subclass assigns listView during view creation and supplies
 * getView. The inner Adapter serves listData and routes each row through that getView, then
 * bindItemExtras. Item clicks go to the overridable onItemClick, and progress dialogs and failure
 * alerts go through Prompts.
 */
package com.dordevio.bbm.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.Prompts;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表 Fragment 的基类：子类在 onCreateView 里给 listView 赋值，在 onActivityCreated 里建 adapter，由 getView 画每一行
 */
public abstract class AdapterFragment<T> extends Fragment {

    protected List<T> listData = new ArrayList<T>();

    protected AbsListView listView;

    protected Adapter adapter;

    private Dialog mDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // listView must already be set, normally in onCreateView, which runs earlier; otherwise no
        // click listener is attached.
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AdapterFragment.this.onItemClick(parent, view, position, id);
                }
            });
        }
    }

    /**
     * 第 position 行的视图
     */
    protected abstract View getView(int position, View convertView);

    /**
     * getView 之后给每一行补充绑定的钩子
     */
    protected void bindItemExtras(View view, int position) {
    }

    /**
     * 请求失败：关闭进度框并提示
     */
    protected void onLoadFailed() {
        closeRequestDialog();
        // getActivity is null once the fragment is detached, which can happen before a late
        // response arrives; the alert is then skipped.
        if (getActivity() != null) {
            Prompts.alert(getActivity(), null, getString(R.string.net_error));
        }
    }

    /**
     * 列表点击，position 含列表头
     */
    protected void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * 显示请求进度框
     */
    public void showRequestDialog(String msg) {
        // The returned dialog is kept, so later calls and closeRequestDialog act on the same
        // instance.
        mDialog = Prompts.showRequestDialog(getActivity(), mDialog, msg);
    }

    /**
     * 关闭请求进度框，可在子线程调用
     */
    public void closeRequestDialog() {
        Prompts.closeRequestDialog(mDialog);
    }

    /**
     * listData 的适配器
     */
    protected class Adapter extends BaseAdapter {

        /**
         * The context is not stored; the fragment's getView builds the rows.
         */
        public Adapter(Context context) {
        }

        @Override
        public int getCount() {
            // Reads the fragment's listData live, so call notifyDataSetChanged after changing it.
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = AdapterFragment.this.getView(position, convertView);
            bindItemExtras(view, position);
            return view;
        }
    }
}
