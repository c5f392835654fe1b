/*
 * Opens ImagePagerActivity on the tapped picture of a group-buy entry.
 */
package com.dordevio.bbm.fragment;

import android.content.Intent;
import android.view.View;

import com.dordevio.bbm.activity.ImagePagerActivity;

/**
 * 点拼图看大图
 */
class ImageClickListener implements View.OnClickListener {

    private final GroupBuyFragment fragment;
    private final int index;
    private final String[] images;

    ImageClickListener(GroupBuyFragment fragment, int index, String[] images) {
        this.fragment = fragment;
        this.index = index;
        this.images = images;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getActivity(), ImagePagerActivity.class);
        // index is the tapped picture's position within images. The whole array is sent with it,
        // so the pager can move on to the other pictures.
        intent.putExtra("image_index", index);
        intent.putExtra("images", images);
        fragment.startActivity(intent);
    }
}
