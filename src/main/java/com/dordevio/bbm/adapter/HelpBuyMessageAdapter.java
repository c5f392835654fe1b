/*
 * Shows help-buy messages as rows with the sender's round photo, name, time, text, a level badge
 * and a helper icon. Row views are inflated once from the given layout and kept in a ViewHolder
 * stored as the view's tag. Each bind sets every field again, so a recycled row carries nothing
 * over from its last message.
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
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.widget.CircularImage;

import java.util.List;

public class HelpBuyMessageAdapter extends ArrayAdapter<HelpBuy> {


    private int resource;
    private Activity ctx;

    public HelpBuyMessageAdapter(Activity context, int resource, List<HelpBuy> objects) {
        super(context, resource, objects);
        this.resource = resource;
        this.ctx = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = ctx.getLayoutInflater();
            // Inflated with a null parent, so the layout's root params are not applied.
            view = inflater.inflate(resource, null);
            ViewHolder holder = new ViewHolder();
            holder.ivPhoto = (CircularImage) view.findViewById(R.id.iv_photo);
            holder.tvName = (TextView) view.findViewById(R.id.tv_name);
            holder.tvTime = (TextView) view.findViewById(R.id.tv_time);
            holder.tvText = (TextView) view.findViewById(R.id.tv_text);
            holder.ivHelper = (ImageView) view.findViewById(R.id.iv_helper);
            holder.ivLabel = (ImageView)view.findViewById(R.id.iv_label);
            view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        HelpBuy helpBuy = this.getItem(position);
        // Both branches set the visibility, so a recycled row that hid the icon shows it again for
        // a message with a helper.
        if (helpBuy.getHelper().isEmpty()) {
        
            holder.ivHelper.setVisibility(View.GONE);
        } else {
            holder.ivHelper.setVisibility(View.VISIBLE);
        }
        // The raw level is converted by Utils.getLevel first, and that result picks the drawable
        // through Utils.getMyDrawable; SearchFriendAdapter skips the first step.
        holder.ivLabel.setImageResource(Utils.getMyDrawable(Utils.getLevel(helpBuy.getLevel())));
        // The photo path is appended to a fixed host prefix before loading.
        Utils.loadImage("http://203.0.113.10:9999" + helpBuy.getPhotoUrl(), holder.ivPhoto);
        holder.tvTime.setText(helpBuy.getTime());
        holder.tvText.setText(helpBuy.getText());
        holder.tvName.setText(helpBuy.getNamePerson());
        return view;
    }

    private class ViewHolder {
        public CircularImage ivPhoto;
        public ImageView ivLabel;
        public TextView tvName;
        public TextView tvTime;
        public TextView tvText;
        public ImageView ivHelper;
    }
}
