/*
 * Lists friend search results with a round photo, name and level badge per row, always using the
 * me_friend_activity_search_item layout. Views are cached in a Holder stored as the view's tag,
 * and every field is rebound for each position.
 */
package com.dordevio.bbm.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.widget.CircularImage;

import java.util.List;

public class SearchFriendAdapter extends ArrayAdapter<Friend> {
    private int resource;
    private Activity ctx;

    /**
     * resource is stored and passed to ArrayAdapter, but getView inflates its own fixed layout
     * instead.
     */
    public SearchFriendAdapter(Activity activity, int resource, List<Friend> friends) {
        super(activity, resource, friends);
        this.resource = resource;
        this.ctx = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // View.inflate with a null root, so the layout's root params are not applied.
            convertView = LinearLayout.inflate(ctx, R.layout.me_friend_activity_search_item, null);
            holder = new Holder();
            holder.ivPhoto = (CircularImage) convertView.findViewById(R.id.civ_photo);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.ivLabel = (ImageView) convertView.findViewById(R.id.iv_label);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Friend model = getItem(position);
        Utils.loadImage("http://203.0.113.10:9999" + model.getPhotoUrl(), holder.ivPhoto);
        holder.tvName.setText(model.getName());
        // Unlike HelpBuyMessageAdapter, the level goes straight to getMyDrawable without
        // Utils.getLevel.
        holder.ivLabel.setImageResource(Utils.getMyDrawable(model.getLevel()));
        return convertView;
    }

    private class Holder {
        public ImageView ivLabel;
        public CircularImage ivPhoto;
        public TextView tvName;
    }
}
