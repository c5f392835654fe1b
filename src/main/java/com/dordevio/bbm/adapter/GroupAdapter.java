/*
 * An ArrayAdapter over Group items that inflates the given row layout with the activity's
 * inflater. It caches the row's photo, group name, person, number and text views in a ViewHolder
 * kept as the view's tag, so each inflated row looks its children up once.
 */
package com.dordevio.bbm.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.model.Group;

import java.util.List;

public class GroupAdapter extends ArrayAdapter<Group> {

    private int resource;
    private Activity ctx;

    public GroupAdapter(Activity context, int resource, List<Group> objects) {
        super(context, resource,objects);
        this.resource=resource;
        this.ctx=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view=convertView;
        if(view==null){
            LayoutInflater inflater=this.ctx.getLayoutInflater();
            // Inflated with a null parent, so the row's root layout params from the XML are not
            // applied.
            view=inflater.inflate(this.resource,null);
            ViewHolder holder=new ViewHolder();
             holder.ivPhoto=(ImageView)view.findViewById(R.id.iv_photo);
             holder.tvGroupName= (TextView) view.findViewById(R.id.tv_group_name);
             holder.tvPersonName= (TextView) view.findViewById(R.id.tv_person);
             holder.tvNumber= (TextView) view.findViewById(R.id.tv_number);
             holder.tvText=(TextView)view.findViewById(R.id.tv_text);
             view.setTag(holder);
        }
        // The holder comes back from the tag set at inflation, so a recycled view reuses the
        // children it already looked up.
        ViewHolder holder=(ViewHolder)view.getTag();
        Group group=this.getItem(position);
        return view;
    }

    private class ViewHolder{
        public ImageView ivPhoto;
        public TextView tvGroupName;
        public TextView tvPersonName;
        public TextView tvText;
        public TextView tvNumber;
    }
}
