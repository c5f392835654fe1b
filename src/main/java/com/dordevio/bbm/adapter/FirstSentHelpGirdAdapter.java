/*
 * Shows a grid of round friend avatars that the user taps to pick or unpick friends, drawing a
 * picked friend opaque and an unpicked one faded. Each tap flips the friend's cool flag and
 * reports the change to the hosting FirstSentHelpActivity through addFriend or deleteFriend. If
 * addFriend returns false, the flag is flipped back. The context passed in must therefore be that
 * activity.
 */
package com.dordevio.bbm.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dordevio.bbm.activity.FirstSentHelpActivity;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.utils.ViewHelper;
import com.dordevio.bbm.widget.CircularImage;

import java.util.ArrayList;

public class FirstSentHelpGirdAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Friend> listFriends;

    public FirstSentHelpGirdAdapter(Context context, ArrayList<Friend> listFriends) {
        this.context = context;
        this.listFriends = listFriends;
    }

    /**
     * Replaces the list reference and redraws; passing null makes getCount report zero.
     */
    public void setListDate(ArrayList<Friend> listFriends) {
        this.listFriends = listFriends;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listFriends != null ? listFriends.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return listFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CircularImage imageView;
        // New cells are square, 50 dp a side, centre-cropped, with 10 px padding. Recycled cells
        // keep these settings and only get new contents below.
        if (convertView == null) {
            imageView = new CircularImage(context);
            int imageWidth = ViewHelper.dip2px(context, 50);
            imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
            imageView.setAdjustViewBounds(false);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(10, 10, 10, 10);
        } else {
            imageView = (CircularImage) convertView;
        }
        // The friend's photo path is appended to a fixed host prefix before loading.
        Utils.loadImage("http://203.0.113.10:9999" + listFriends.get(position).getPhotoUrl(), imageView);
        final Friend friend = listFriends.get(position);
        // Alpha 255 draws a picked friend fully opaque, and 100 fades an unpicked one. This runs
        // on every bind, so a recycled cell does not keep the previous friend's look.
        if (friend.getCool()) {
            imageView.setAlpha(255);
        } else {
            imageView.setAlpha(100);
        }
        // A new listener is set on every bind, so a recycled cell always acts on the position it
        // now shows.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first, so the branch below sees the new state: false to true
                // is a pick, and true to false is an unpick.
                listFriends.get(position).setCool(!listFriends.get(position).getCool());

                if (listFriends.get(position).getCool()) {
                    // The alpha is raised only if the activity accepts the friend.
                    if (((FirstSentHelpActivity) context).addFriend(friend)) {
                        ((ImageView) v).setAlpha(255);
                    } else {
                        // the activity refused the friend, so undo the selection
                        listFriends.get(position).setCool(listFriends.get(position).getCool() ? false : true);
                    }
                    Log.e("image is", friend.getPhotoUrl() + friend.getName() + friend.getUid());
                } else {
                    ((ImageView) v).setAlpha(100);
                    ((FirstSentHelpActivity) context).deleteFriend(friend);
                }
            }
        });
        return imageView;
    }
}
