/*
 * Opens ImagePagerActivity on the tapped picture. The whole images array goes in "images" and the
 * tapped position in "image_index", the keys ImagePagerActivity reads, so the user can page on to
 * the other pictures.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;
import android.view.View;

/**
 * 点拼图看大图
 */
class ImageClickListener implements View.OnClickListener {

    private final GroupBuyMessageActivity activity;
    private final int index;
    private final String[] images;

    ImageClickListener(GroupBuyMessageActivity activity, int index, String[] images) {
        this.activity = activity;
        this.index = index;
        this.images = images;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, ImagePagerActivity.class);
        intent.putExtra("image_index", index);
        intent.putExtra("images", images);
        activity.startActivity(intent);
    }
}
