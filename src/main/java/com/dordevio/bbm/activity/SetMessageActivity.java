/*
 * Edits the current user's avatar, nickname, sex and city. It starts from the values cached in
 * preferences and writes them back only after the server accepts the change. Saving checks the
 * nickname and shows the progress dialog. It then either saves at once with the existing icon path
 * or first uploads the picked photo on a background thread. The upload result comes back through
 * handler on the main thread, and its URL becomes the icon sent with the save. Every failure path
 * closes the dialog and shows a message, and a successful save finishes the screen.
 */
package com.dordevio.bbm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.common.UploadUtil;
import com.dordevio.bbm.config.Constants;
import com.dordevio.bbm.utils.ImageTools;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改个人信息：头像、昵称、性别、城市
 */
public class SetMessageActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "SetMessageActivity";

    private ImageView ivBack;
    private TextView tvOk;
    private RelativeLayout layPhoto;
    private ImageView ivPhoto;
    private EditText etName;
    private RelativeLayout laySex;
    private TextView tvSex;
    private EditText etCity;

    private Context context;
    private Handler handler;
    /**
     * Stored as the string the server and preferences use. The sex dialog writes the tapped index,
     * so its item order (man, woman) must stay in line with 0 and 1.
     */
    private String sex = "0";                          //0男 1女
    /**
     * Starts as the cached server path and is sent unchanged when no new photo is picked.
     */
    private String icon = "";                          //服务器上的头像地址
    private PhotoPicker photoPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Created on the main thread in onCreate, so Runnables posted from the upload thread run
        // on the main thread.
        handler = new Handler();
        setContentView(R.layout.set_message_activity);
        initView();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        tvOk = (TextView) findViewById(R.id.tv_ok);
        tvOk.setOnClickListener(this);
        layPhoto = (RelativeLayout) findViewById(R.id.lay_photo);
        layPhoto.setOnClickListener(this);
        ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        photoPicker = new PhotoPicker(this, ivPhoto);
        etName = (EditText) findViewById(R.id.et_name);
        laySex = (RelativeLayout) findViewById(R.id.lay_select_sex);
        laySex.setOnClickListener(this);
        tvSex = (TextView) findViewById(R.id.tv_sex);
        etCity = (EditText) findViewById(R.id.tv_city);

        etName.setText(PreferencesManger.getNickname(context));
        etCity.setText(PreferencesManger.getCity(context));
        // Any cached value other than "1", including an empty one, is shown as man.
        if ("1".equals(PreferencesManger.getSex(context))) {
            sex = "1";
        }
        showSex();
        icon = PreferencesManger.getIcon(context);
        if (!TextUtils.isEmpty(icon)) {
            // The cached icon is a path, so a fixed server base is put in front of it before
            // loading.
            Utils.loadImage("http://203.0.113.10:9999" + icon, ivPhoto);
        }
    }

    private void showSex() {
        tvSex.setText(getString("1".equals(sex) ? R.string.woman : R.string.man));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_ok:
                save();
                break;
            case R.id.lay_photo:
                photoPicker.show();
                break;
            case R.id.lay_select_sex:
                showSelectSexDialog();
                break;
        }
    }

    private void showSelectSexDialog() {
        String[] items = {getString(R.string.man), getString(R.string.woman)};
        new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is 0 for the first item and 1 for the second; tapping the woman row sets
                // "1".
                sex = "" + which;
                showSex();
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        photoPicker.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 保存：有新头像时先上传头像
     */
    private void save() {
        String nickname = etName.getText().toString().trim();
        if (TextUtils.isEmpty(nickname)) {
            etName.requestFocus();
            alert(getString(R.string.loginActivity_input_name));
            return;
        }
        showRequestDialog(getString(R.string.register_please_wait));
        // A null path means no new photo was picked, so the current icon is kept.
        if (photoPicker.getPath() == null) {
            setMessage(icon);
        } else {
            upLoadPicFile(photoPicker.getPath());
        }
    }

    /**
     * 上传头像（子线程），成功后保存资料
     */
    private void upLoadPicFile(final String path) {
        new Thread() {
            public void run() {
                ArrayList<File> files = new ArrayList<File>();
                // The file uploaded is the one at the path saveBefore returns, not the picked path
                // itself.
                files.add(new File(ImageTools.saveBefore(path)));
                Map<String, String> params = new HashMap<String, String>();
                params.put("appmark", "sampleapp");
                params.put("user_id", PreferencesUtils.getStringPreference(context, "user_id", ""));
                params.put("token", PreferencesUtils.getStringPreference(context, "tokens", ""));
                // The upload runs on this thread because Android does not allow network calls on
                // the main thread. Its String result is passed back unchanged.
                final String result = UploadUtil.uploadFile(files, "fileData", "https://203.0.113.41:8888/lxfsws/fsws/lxfs/upload?apptype=2", params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUploaded(result);
                    }
                });
            }
        }.start();
    }

    private void onUploaded(String result) {
        Log.e(TAG, "upload result " + result);
        try {
            // An empty result, or the literal text "null", counts as a failed upload and is not
            // parsed.
            if (!result.equals("") && !result.equals("null")) {
                JSONObject obj = new JSONObject(result);
                // Only status 1 with data.url goes on to setMessage, which then takes charge of
                // closing the dialog. Every other case falls through to the failure message below.
                if (obj.getInt("status") == 1) {
                    setMessage(obj.getJSONObject("data").getString("url"));
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeRequestDialog();
        alert(getString(R.string.setMessageActivity_fail));
    }

    /**
     * 保存个人信息
     */
    private void setMessage(final String iconUrl) {
        final String nickname = etName.getText().toString().trim();
        final String city = etCity.getText().toString().trim();
        // The values are captured before the request, so the preferences receive exactly what was
        // sent even if the fields change while the request is in flight.
        final String newSex = sex;
        try {
            RequestParams params = new RequestParams();
            // The shared client id is refreshed on every save, before it is sent.
            Constants.CID = Utils.getCid(context);
            params.put("uid", PreferencesUtils.getStringPreference(context, "user_id", ""));
            params.put("token", PreferencesUtils.getStringPreference(context, "tokens", ""));
            params.put("cid", Constants.CID);
            params.put("nickname", nickname);
            params.put("sex", newSex);
            params.put("city", city);
            params.put("icon", iconUrl);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(context, "https://api.app.example/user/saveinfo", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    Log.e(TAG, content);
                    closeRequestDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // Preferences are updated only on code 1, which keeps the cache in step
                        // with the server. Any other code leaves the screen open for another try.
                        if (1 == jsonObject.getInt("code")) {
                            PreferencesManger.setNickname(context, nickname);
                            PreferencesManger.setSex(context, newSex);
                            PreferencesManger.setCity(context, city);
                            PreferencesManger.setIcon(context, iconUrl);
                            finish();
                        } else {
                            alert(getString(R.string.setMessageActivity_fail));
                        }
                    } catch (JSONException e) {
                        alert(getString(R.string.setMessageActivity_fail));
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    closeRequestDialog();
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            alert(e.getMessage());
            closeRequestDialog();
        }
    }
}
