/*
 * Closes the avatar dialog and launches the camera, telling it to write the full-size photo to a
 * new file. The file's path is saved on the activity for request code 2.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.util.Date;

/**
 * 头像对话框的"拍照"：照片存到 /bbm/ 下，结果码 2
 */
class TakePhotoListener implements View.OnClickListener {
    private final CompleteMyMessageActivity activity;

    TakePhotoListener(CompleteMyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
        File dir = new File(Environment.getExternalStorageDirectory() + "/bbm/");
        if (!dir.exists()) {
            dir.mkdir();
        }
        // A millisecond timestamp as the name keeps successive shots from overwriting each other.
        File file = new File(dir, new Date().getTime() + ".jpg");
        // Stored before launching so the result handler for request code 2 knows which file to
        // read.
        activity.photoPath = file.getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, 2);
    }
}
