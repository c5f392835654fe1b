/*
 * Grid adapter over a list of Friend objects that shows each friend's photo and name. Friends
 * whose cool flag is false are dimmed, so selected ones stand out.
 */
package com.dordevio.bbm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.utils.Utils;

import java.util.ArrayList;

/**
 * 选好友的头像格子：选中（cool）的不透明，没选的半透明
 */
public class FriendGridAdapter extends BaseAdapter {
    private Context context;
    private ArrayList friends;

    public FriendGridAdapter(Context context, ArrayList friends) {
        this.context = context;
        this.friends = friends;
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled cell when one is given; child views are looked up again on every
        // bind because no holder is kept.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.friend_grid_item, null);
        }
        Friend friend = (Friend) friends.get(position);
        ImageView photo = (ImageView) convertView.findViewById(R.id.iv_photo);
        // The friend's photo path is relative and is appended to a fixed server base.
        Utils.loadImage("http://203.0.113.10:9999" + friend.getPhotoUrl(), photo);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(friend.getName());
        // Alpha is set on every bind, not only for new cells, so a recycled cell never keeps the
        // previous friend's state.
        convertView.setAlpha(friend.getCool() ? 1f : 0.4f);
        return convertView;
    }
}
