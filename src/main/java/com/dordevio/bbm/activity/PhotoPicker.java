/*
 * Picks an avatar from the camera or the gallery, shows it in the given ImageView and remembers
 * its file path. show opens a two-item dialog. The camera branch saves its target file path before
 * launching, and the gallery branch uses ACTION_PICK. The owning activity must forward its
 * onActivityResult here, where the path is resolved, stored and decoded into the view.
 */
package com.dordevio.bbm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.utils.ImageTools;

import java.io.File;
import java.util.Date;

/**
 * 选头像：拍照或相册，注册页和个人信息页共用
 */
final class PhotoPicker {
    /**
     * Results are told apart only by these two codes, so the owning activity must not use 1 or 2
     * for other requests it routes here.
     */
    private static final int REQUEST_ALBUM = 1;        //相册
    private static final int REQUEST_CAMERA = 2;       //拍照

    private final Activity activity;
    private final ImageView ivPhoto;                   //显示选到的头像
    private String cameraPath = "";                    //拍照保存路径
    private String path = null;                        //选到的本地头像

    PhotoPicker(Activity activity, ImageView ivPhoto) {
        this.activity = activity;
        this.ivPhoto = ivPhoto;
    }

    /**
     * 选到的本地头像路径，还没选时为 null
     */
    String getPath() {
        return path;
    }

    /**
     * 选择头像：拍照或相册
     */
    void show() {
        String[] items = {activity.getString(R.string.takePhoto), activity.getString(R.string.selectAlbum)};
        new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the take-photo entry; any other index opens the gallery.
                if (which == 0) {
                    takePhoto();
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    activity.startActivityForResult(intent, REQUEST_ALBUM);
                }
            }
        }).show();
    }

    private void takePhoto() {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // files directory is used instead.
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        dir.mkdirs();
        File file = new File(dir, new Date().getTime() + ".jpg");
        // Stored before launching, because the camera writes the image to this file rather than
        // into the result intent.
        cameraPath = file.getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * 在 onActivityResult 里调用：记下选到的图片并显示
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves both path and the image untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        String picked = null;
        if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
            picked = getPhotoPath(data.getData());
        } else if (requestCode == REQUEST_CAMERA && new File(cameraPath).isFile()) {
            picked = cameraPath;
        }
        if (picked != null) {
            path = picked;
            ivPhoto.setImageBitmap(ImageTools.getimage(path));
        }
    }

    private String getPhotoPath(Uri uri) {
        String path = null;
        // Resolves the content URI to a file path through the DATA column. Returns null when the
        // query gives no cursor or no rows.
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
