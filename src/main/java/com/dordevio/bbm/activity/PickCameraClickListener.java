/*
 * Closes the photo dialog and launches the camera with request code 2. The photo is written to a
 * timestamped file in a bbm folder on external storage.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

/**
 * 选照片框：拍照，照片存到 /bbm/ 下，结果 2
 */
class PickCameraClickListener implements View.OnClickListener {

    private final ShareFeelActivity activity;

    PickCameraClickListener(ShareFeelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
        ShareFeelActivity.clearDialog(activity);
        // The path is stored on the activity before launching, because the camera writes to this
        // file and the result handler must know where to find it.
        activity.photoPath = Environment.getExternalStorageDirectory() + "/bbm/" + System.currentTimeMillis() + ".jpg";
        File file = new File(activity.photoPath);
        // Creates the bbm folder if it is missing, so the camera can write into it.
        file.getParentFile().mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, 2);
    }
}
