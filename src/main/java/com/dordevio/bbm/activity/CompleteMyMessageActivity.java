/*
 * Collects a nickname and a square-cropped avatar, then uploads the image and saves both to the
 * user profile. Tapping the avatar opens a dialog whose listeners start an image pick.
 * onActivityResult routes request 1 (a content URI in data) and request 2 (the file already named
 * by photoPath) into the system crop intent as request 3. Request 3 writes the returned bitmap as
 * a JPEG under external storage and makes it the only entry in selectedPaths. Submit runs
 * uploadAndSave on a new thread, which uploads the file and then, on the UI thread, posts the
 * returned url and the nickname to the saveinfo endpoint.
 */
package com.dordevio.bbm.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.config.AppConstants;
import com.dordevio.bbm.http.FileUploader;
import com.dordevio.bbm.http.HttpHelper;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.utils.AppUtils;
import com.dordevio.bbm.utils.BitmapUtils;
import com.dordevio.bbm.utils.PreferenceUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CompleteMyMessageActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleView;
    /**
     * Raw list of image paths to upload. The crop result clears it before adding, so it holds at
     * most one path, and submit is refused while it is empty.
     */
    private ArrayList selectedPaths = new ArrayList<String>();
    /**
     * Photo-source dialog; any previous instance is dismissed before a new one is built.
     */
    Dialog dialog;
    private ImageView avatarView;
    EditText nicknameEdit;
    private Button submitButton;
    /**
     * Path of the picked image, later replaced by the path of the saved crop file; request 2 reads
     * it, so it must be non-null by then.
     */
    String photoPath;
    /**
     * Filled from the upload reply's data.url and sent as the icon parameter.
     */
    String iconUrl;
    Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photoPath"); // 拍照期间页面被重建
        }
        setContentView(R.layout.activity_complete_my_message);
        backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.titleText);
        titleView.setText(getString(R.string.complete_my_message));
        avatarView = (ImageView) findViewById(R.id.headView);
        avatarView.setOnClickListener(this);
        nicknameEdit = (EditText) findViewById(R.id.nicknameEdit);
        submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", photoPath);
    }

    /**
     * Asks the system crop activity for a 1:1 crop returned inline as a Bitmap in the result
     * extras (return-data), under request code 3.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Cases are chosen by request code alone; each one guards with a null-data check or a
        // file-existence check rather than resultCode.
        switch (requestCode) {
            case 1:
                if (null != data) {
                    // Turns the content URI into a file path through the MediaStore DATA column,
                    // reading only the first row.
                    Cursor cursor = managedQuery(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    int actual_image_column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    photoPath = cursor.getString(actual_image_column_index);
                    Log.e("CompleteMyMessageActivity", "" + data.getData());
                    cropImage(data.getData());
                }
                break;
            case 2:
                // If nothing was written to photoPath, isFile is false and no crop starts.
                File picture = new File(photoPath);
                if (picture.isFile()) {
                    photoPath = picture.getPath();
                    cropImage(Uri.fromFile(picture));
                }
                break;
            case 3:
                if (null != data) {
                    Bundle extras = data.getExtras();
                    if (null != extras) {
                        Bitmap photo = (Bitmap) extras.getParcelable("data");
                        avatarView.setImageDrawable(new BitmapDrawable(photo));
                        // The millisecond timestamp names the file, so each crop writes a new file
                        // instead of overwriting the last one.
                        String savePhotoName = String.valueOf(new Date().getTime());
                        try {
                            // mkdir creates only the last directory level, which is enough because
                            // the external storage root already exists.
                            File file = new File(Environment.getExternalStorageDirectory() + "/bbm/");
                            if (!file.exists()) {
                                file.mkdir();
                            }
                            file = new File(Environment.getExternalStorageDirectory() + "/bbm/"
                                    + savePhotoName + ".jpg");
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                            // Quality 100 gives the largest JPEG; the file is passed through
                            // BitmapUtils.compress before upload.
                            photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            photoPath = file.getPath();
                            bos.flush();
                            bos.close();
                            // Clearing first keeps only the newest crop for upload.
                            selectedPaths.clear();
                            selectedPaths.add(photoPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on the worker thread started by submit. It compresses each path, uploads the files in
     * one blocking FileUploader call with user_id and token, then hands the reply string to the UI
     * thread. An empty list skips the upload and gives no feedback.
     */
    private void uploadAndSave(ArrayList imagePaths) {
        ArrayList files = new ArrayList();
        // Final so the UI-thread Runnable can capture the upload reply.
        final String result;
        for (int i = 0; i < imagePaths.size(); i++) {
            // The path returned by BitmapUtils.compress, not the original path, is what gets
            // uploaded.
            String filePath = BitmapUtils.compress((String) imagePaths.get(i));
            File file = new File(filePath);
            files.add(file);
        }
        if (files.size() != 0) {
            Map map = new HashMap();
            String token = PreferenceUtils.getString(context, "tokens", "");
            map.put("user_id", PreferenceUtils.getString(context, "user_id", ""));
            map.put("token", token);
            result = FileUploader.uploadFiles(files, "fileData", "https://203.0.113.10:8888/lxfsws/fsws/lxfs/upload?apptype=2", map);

            // 上传的结果回到主线程处理
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A blank reply or the literal text null is reported as a connection
                        // failure.
                        if (!result.equals("") && !result.equals("null")) {
                            JSONObject response = new JSONObject(result);

                            // Only status 1 carries data.url, so the profile save is chained from
                            // here to send the uploaded url.
                            if (response.getInt("status") == 1) {
                                iconUrl = response.getJSONObject("data").getString("url");
                                // The loading indicator appears only once the upload has succeeded
                                // and the save request starts.
                                showLoading(getString(R.string.uploading_message));
                                try {
                                    RequestParams params = new RequestParams();
                                    String tokens = PreferenceUtils.getString(context, "tokens", "");
                                    params.put("uid", PreferenceUtils.getString(context, "user_id", ""));
                                    params.put("token", tokens);
                                    params.put("cid", AppConstants.cid);
                                    // The nickname is sent only when it is non-blank, which submit
                                    // already requires.
                                    if (!nicknameEdit.getText().toString().trim().isEmpty())
                                        params.put("nickname", nicknameEdit.getText().toString().trim());
                                    if (iconUrl != null) {
                                        Log.e("CompleteMyMessageActivity", iconUrl);
                                        params.put("icon", iconUrl);
                                    }
                                    // SaveInfoCallback receives the save reply; this success path
                                    // does not dismiss the loading indicator itself.
                                    new HttpHelper().post(CompleteMyMessageActivity.this, "https://api.service.example/user/saveinfo", params, new SaveInfoCallback(CompleteMyMessageActivity.this));
                                } catch (Exception e) {
                                    showToast(e.getMessage());
                                    dismissLoading();
                                }
                            } else {
                                dismissLoading();
                            }
                        } else {
                            showToast(getString(R.string.bm_network_connection_failed));
                        }
                    } catch (Exception e) {
                        dismissLoading();
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
                // Back explicitly opens OpenMyFriendActivity and finishes this screen instead of
                // returning to the previous one.
                startActivity(new Intent(CompleteMyMessageActivity.this, OpenMyFriendActivity.class));
                finish();
                break;
            case R.id.headView:
                if (null != dialog) {
                    dialog.dismiss();
                    dialog = null;
                }
                dialog = new Dialog(CompleteMyMessageActivity.this, R.style.loading_dialog);
                dialog.setContentView(R.layout.modify_head_pop);
                // Makes the dialog 80% of the screen width; for example, a 1080 px screen gives
                // 0.8 × 1080 = 864 px.
                dialog.getWindow().getAttributes().width = (int) (0.8 * AppUtils.getScreenWidth(CompleteMyMessageActivity.this));
                Button goToCamera = (Button) dialog.findViewById(R.id.buttonCamera);
                goToCamera.setOnClickListener(new TakePhotoListener(this));
                Button chooseFromPhoto = (Button) dialog.findViewById(R.id.gallery);
                chooseFromPhoto.setOnClickListener(new PickPhotoListener(this));
                Button cancleDialog = (Button) dialog.findViewById(R.id.buttonCancle);
                cancleDialog.setOnClickListener(new CancelPhotoDialogListener(this));
                dialog.show();
                break;
            case R.id.submitButton:
                // Requires both a cropped photo and a non-blank nickname before anything is
                // uploaded.
                if (selectedPaths.isEmpty() || (nicknameEdit.getText().toString().trim().isEmpty())) {
                    showToast(getString(R.string.complete_my_message_to_remind));
                    return;
                }
                // 压缩和上传图片放到子线程
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        uploadAndSave(selectedPaths);
                    }
                }).start();
                break;
        }
    }

}
