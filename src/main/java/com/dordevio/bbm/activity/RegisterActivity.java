package com.dordevio.bbm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.utils.ImageTools;
import com.dordevio.bbm.utils.Utils;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页：填写昵称、手机号、密码、性别和头像，发送验证码后转到填写验证码页。
 * 从欢迎页的微信登录进入时（type = "weChatLogin"）用微信昵称和头像，转到绑定手机号。
 */
public class RegisterActivity extends BaseActivity1 implements View.OnClickListener {
    private final String TAG = "RegisterActivity";
    private static final int REQUEST_ALBUM = 1;        //相册
    private static final int REQUEST_CAMERA = 2;       //拍照

    private ImageView ivBack;
    private LinearLayout layPhoto;
    private ImageView ivPhoto;
    private EditText etName;
    private EditText etPhone;
    private EditText etPassword;
    private RadioButton btWoman;
    private CheckBox cbAgree;
    private TextView tvServiceTerms;
    private Button btRegister;

    private Context context;
    private String photoUrl = null;                    //本地头像路径
    private String cameraPath = "";                    //拍照保存路径
    private boolean weChat = false;                    //微信登录后注册

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.register_activity);
        weChat = "weChatLogin".equals(getIntent().getStringExtra("type"));
        initView();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        layPhoto = (LinearLayout) findViewById(R.id.lay_photo);
        layPhoto.setOnClickListener(this);
        ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        etName = (EditText) findViewById(R.id.et_name);
        etPhone = (EditText) findViewById(R.id.et_account);
        etPassword = (EditText) findViewById(R.id.ed_password);
        btWoman = (RadioButton) findViewById(R.id.bt_woman);
        cbAgree = (CheckBox) findViewById(R.id.agree_cb);
        tvServiceTerms = (TextView) findViewById(R.id.tv_service_terms);
        tvServiceTerms.setOnClickListener(this);
        btRegister = (Button) findViewById(R.id.bt_register);
        btRegister.setOnClickListener(this);
        if (weChat) {
            // 微信用户：带入微信昵称和头像
            etName.setText(getIntent().getStringExtra("nickname"));
            String headImgUrl = getIntent().getStringExtra("headimgurl");
            if (!TextUtils.isEmpty(headImgUrl)) {
                Utils.loadImage(headImgUrl, ivPhoto);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                back();
                break;
            case R.id.lay_photo:
                showSelectPhotoDialog();
                break;
            case R.id.tv_service_terms:
                startActivity(new Intent(context, ServiceTermActivity.class));
                break;
            case R.id.bt_register:
                doRegister();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * 登录页打开注册页时已关闭自己，返回时重新打开登录页
     */
    private void back() {
        if (!weChat) {
            startActivity(new Intent(context, LoginActivity.class));
        }
        finish();
    }

    /**
     * 选择头像：拍照或相册
     */
    private void showSelectPhotoDialog() {
        String[] items = {getString(R.string.takePhoto), getString(R.string.selectAlbum)};
        new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    takePhoto();
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, REQUEST_ALBUM);
                }
            }
        }).show();
    }

    private void takePhoto() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getFilesDir();
        }
        dir.mkdirs();
        File file = new File(dir, new Date().getTime() + ".jpg");
        cameraPath = file.getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_ALBUM:
                if (data != null && data.getData() != null) {
                    showPhoto(getPhotoPath(data.getData()));
                }
                break;
            case REQUEST_CAMERA:
                if (new File(cameraPath).isFile()) {
                    showPhoto(cameraPath);
                }
                break;
        }
    }

    private String getPhotoPath(Uri uri) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    private void showPhoto(String path) {
        if (path == null) {
            return;
        }
        photoUrl = path;
        ivPhoto.setImageBitmap(ImageTools.getimage(path));
    }

    /**
     * 检查输入后发送验证码
     */
    private void doRegister() {
        String nickname = etName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        if (TextUtils.isEmpty(nickname)) {
            etName.requestFocus();
            alert(getString(R.string.loginActivity_input_name));
        } else if (TextUtils.isEmpty(phone)) {
            etPhone.requestFocus();
            alert(getString(R.string.loginActivity_input_account));
        } else if (phone.length() != 11) {
            etPhone.requestFocus();
            alert(getString(R.string.loginActivity_input_account_long));
        } else if (TextUtils.isEmpty(password)) {
            etPassword.requestFocus();
            alert(getString(R.string.loginActivity_input_password));
        } else if (!weChat && photoUrl == null) {
            // 注册成功后要上传头像
            alert(getString(R.string.loginActivity_input_photo));
        } else if (!cbAgree.isChecked()) {
            alert(getString(R.string.re_no_agree));
        } else {
            sendVerifyCode(phone, password, nickname);
        }
    }

    /**
     * 发送验证码，成功后转到填写验证码页
     */
    private void sendVerifyCode(final String phone, final String password, final String nickname) {
        showRequestDialog(getString(R.string.register_please_wait));
        try {
            RequestParams params = new RequestParams();
            params.put("mobile", phone);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(context, "http://api.app.example/auth/SendVerifyCode", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    Log.e(TAG, content);
                    closeRequestDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        if (1 == jsonObject.getInt("code")) {
                            Intent intent = new Intent(context, WriteCodeActivity.class);
                            intent.putExtra("phone", phone);
                            intent.putExtra("password", password);
                            intent.putExtra("nickname", nickname);
                            intent.putExtra("photoUrl", photoUrl);
                            intent.putExtra("sex", btWoman.isChecked() ? 1 : 0);
                            if (weChat) {
                                intent.putExtra("type", "weChat");
                            }
                            startActivity(intent);
                        } else {
                            alert(getString(R.string.registerActivity_fail));
                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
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
