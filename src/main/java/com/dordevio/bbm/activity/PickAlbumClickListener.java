/*
 * Closes the photo dialog and calls ShareFeelActivity.clearDialog. It then opens
 * SelectPhotoAActivity, limited to one photo by the "number" extra, with request code 1 for
 * ShareFeelActivity's onActivityResult.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;
import android.view.View;

import com.dordevio.bbm.widget.selectPhoto.imageloader.SelectPhotoAActivity;

/**
 * 选照片框：从相册选一张，结果 1
 */
class PickAlbumClickListener implements View.OnClickListener {

    private final ShareFeelActivity activity;

    PickAlbumClickListener(ShareFeelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
        ShareFeelActivity.clearDialog(activity);
        Intent intent = new Intent(activity, SelectPhotoAActivity.class);
        intent.putExtra("number", 1);
        activity.startActivityForResult(intent, 1);
    }
}
