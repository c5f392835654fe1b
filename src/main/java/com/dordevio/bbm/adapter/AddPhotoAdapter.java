/*
 * An ArrayAdapter of strings that keeps its row layout id and activity but renders exactly as
 * ArrayAdapter does.
 */
package com.dordevio.bbm.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.List;

public class AddPhotoAdapter extends ArrayAdapter<String> {

    private int resource;
    private Activity ctx;

    public AddPhotoAdapter(Activity context, int resource, List<String> objects) {
        super(context, resource, objects);
        this.resource = resource;
        this.ctx = context;
    }
}
