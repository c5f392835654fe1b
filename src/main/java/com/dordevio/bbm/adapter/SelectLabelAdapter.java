/*
 * A plain ArrayAdapter of label strings that draws each item with the given row layout and
 * overrides nothing.
 */
package com.dordevio.bbm.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class SelectLabelAdapter extends ArrayAdapter<String> {

    private static final String TAG = SelectLabelAdapter.class.getSimpleName();

    private int resource;

    public SelectLabelAdapter(Context context, int resource, List<String> list) {
        super(context,resource,list);
    }
}
