/*
 * Handles the gallery choice in the avatar dialog. It dismisses CompleteMyMessageActivity's dialog
 * and opens the image picker with request code 1, which that activity's onActivityResult must
 * recognise.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

/**
 * 头像对话框的"从相册选"：结果码 1
 */
class PickPhotoListener implements View.OnClickListener {
    private final CompleteMyMessageActivity activity;

    PickPhotoListener(CompleteMyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, 1);
    }
}
