/*
 * Settings screen: each row in setting_activity opens another activity, the back arrow finishes,
 * the exit button asks for confirmation before clearing preferences and exiting, and the update
 * row reads the installed version code and then asks the server for the latest one. The update
 * check shares state through fields. The click handler stores currentVersionCode before
 * checkVersion runs. The response handler then fills versionName, versionMsg and size before it
 * either opens UpdateActivity or calls showUpdateDialog, which reads those same fields. The
 * activity registers itself with AppApplication in onCreate and removes itself in onDestroy.
 */
package com.dordevio.bbm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.service.DownloadService;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.utils.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 设置界面
 */
public class SettingActivity extends BaseActivity {

    private final String TAG = "SettingActivity";
    /**
     * 意见反馈
     */
    private RelativeLayout layFeedback = null;

    /**
     * 消息通知
     */
    private RelativeLayout layMessage = null;

    /**
     * 修改密码
     */
    private RelativeLayout layChangePassword = null;

    /**
     * 修改电话号码
     */
    private RelativeLayout layChangePhone = null;

    /**
     * 服务条款
     */
    private RelativeLayout layServerTerm = null;

    /**
     * 检查更新
     */
    private RelativeLayout layCheckUpdate = null;

    /**
     * 选择标签
     */
    private RelativeLayout laySelectLabel = null;

    /**
     * 返回按钮
     */
    private ImageView ivBack = null;

    /**
     * 退出app
     */
    private Button exit = null;

    private int versionCode = -1;

    private String versionName = "";

    private String versionMsg = "";

    private String size = "";

    /**
     * Application object cast from getApplication(); used to flag a download once UpdateActivity
     * has been launched from either update path.
     */
    private AppApplication app;
    private Context context;
    private DownloadService.DownloadBinder binder;
    private boolean isBinded;
    /**
     * Installed version code, re-read on every click of the update row; it stays 0 if the package
     * lookup has never succeeded, so any positive server versionCode then counts as newer.
     */
    private int currentVersionCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with deleteActivity in onDestroy, so AppApplication holds this screen only while
        // it exists.
        AppApplication.getInstance().addActivity(this);
        app = (AppApplication) getApplication();
        context = this;
        setContentView(R.layout.setting_activity);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppApplication.getInstance().deleteActivity(this);
    }

    /**
     * Looks up each row by id and attaches its click handler; must run after setContentView in
     * onCreate, otherwise findViewById returns null and the setOnClickListener calls throw.
     */
    private void initView() {
        // 返回按钮
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 意见反馈
        layFeedback = (RelativeLayout) findViewById(R.id.lay_feedback);
        layFeedback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FeedbackActivity.class);
                startActivity(intent);
            }
        });

        // 消息通知
        layMessage = (RelativeLayout) findViewById(R.id.lay_message);
        layMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SetMessageActivity.class);
                startActivity(intent);
            }
        });

        // 修改密码
        layChangePassword = (RelativeLayout) findViewById(R.id.lay_change_password);
        layChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ForgetPasswordActivity.class);
                intent.putExtra("sort", "change");
                startActivity(intent);
            }
        });

        // 修改电话绑定
        layChangePhone = (RelativeLayout) findViewById(R.id.lay_change_phone);
        layChangePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChangePhoneNumberActivity.class);
                startActivity(intent);
            }
        });

        // 服务条款
        layServerTerm = (RelativeLayout) findViewById(R.id.lay_terms_service);
        layServerTerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, ServiceTermActivity.class);
                startActivity(intent);
            }
        });

        // 检查更新
        layCheckUpdate = (RelativeLayout) findViewById(R.id.lay_check_update);
        layCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The installed version is read before checkVersion is called because the
                // asynchronous response handler compares the server value against
                // currentVersionCode.
                PackageManager manager = getPackageManager();
                try {
                    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                    String appVersion = info.versionName; // 版本名
                    currentVersionCode = info.versionCode; // 版本号
                    System.out.println(currentVersionCode + " " + appVersion);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Runs even when the lookup failed, in which case the comparison uses the previous
                // value or 0.
                checkVersion();
            }
        });
        // 选择标签
        laySelectLabel = (RelativeLayout) findViewById(R.id.lay_select_label);
        laySelectLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sex preference defaults to "0" when unset; it is forwarded together with
                // first=false and setting="setting", so SelectLabelActivity always receives all
                // three extras from this screen.
                String sex = PreferencesUtils.getStringPreference(context, "sex", "0");
                Intent intent = new Intent(context, SelectLabelActivity.class);
                intent.putExtra("sex", sex);
                intent.putExtra("first", false);
                intent.putExtra("setting", "setting");
                startActivity(intent);
            }
        });
        // 退出程序
        exit = (Button) findViewById(R.id.bt_exit_app);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog(getString(R.string.app_exit_message));
            }
        });
    }
    /**
     * "下载" opens UpdateActivity with the version fields stored by checkVersion and marks the
     * application as downloading, while "取消" only closes the dialog. Call it only after those
     * fields are filled, otherwise the empty-string defaults are passed on.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("检测到新版本");
        builder.setMessage("是否下载更新?");
        builder.setPositiveButton("下载",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent it = new Intent(SettingActivity.this, UpdateActivity.class);
                        it.putExtra("versionName",versionName);
                        it.putExtra("versionMsg",versionMsg);
                        it.putExtra("size",size);
                        startActivity(it);
                        app.setDownload(true);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }
    /**
     * 询问框
     */
    private void dialog(String s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(s);
        builder.setTitle(getString(R.string.dialog_title));
        builder.setPositiveButton(getString(R.string.app_upgrade_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                // Preferences are cleared first and exitApp is called afterwards with this
                // activity as context; the cancel button below only dismisses the dialog.
                PreferencesManger.deletePreferences(context);
                AppApplication.getInstance().exitApp(context);
            }
        });

        builder.setNegativeButton(getString(R.string.app_upgrade_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows the progress dialog and then issues a GET with no parameters. Every path out of the
     * response handler, and the outer catch for a request that fails to start, calls
     * closeRequestDialog so the progress dialog never stays on screen.
     */
    private void checkVersion() {
        showRequestDialog(getString(R.string.cherk_version));
        try {
            RequestParams params = new RequestParams();
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(this, "https://api.app.example/check/version", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    Log.e(TAG, "++++++++++onStart");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    Log.e(TAG, content);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // The reply must carry an integer versionCode, and versionName,
                        // versionMsg, size and type are read only when it is strictly greater than
                        // the installed code. Example: installed 5 and server 6 takes the update
                        // path, while server 5 shows the new_version message.
                        if (jsonObject.getInt("versionCode") > currentVersionCode) {
                            versionName = jsonObject.getString("versionName");
                            versionMsg = jsonObject.getString("versionMsg");
                            size = jsonObject.getString("size");
                            int type = jsonObject.getInt("type");
                            // A type of 1 opens UpdateActivity immediately with the same extras
                            // the dialog would pass; any other type shows showUpdateDialog and
                            // leaves the choice to the user.
                            if (1 == type) {
                                Intent it = new Intent(SettingActivity.this, UpdateActivity.class);
                                it.putExtra("versionName",versionName);
                                it.putExtra("versionMsg",versionMsg);
                                it.putExtra("size",size);
                                startActivity(it);
                                app.setDownload(true);
                            } else {
                                showUpdateDialog();
                            }
                            closeRequestDialog();
                        } else {
                            alert(getString(R.string.new_version));
                            closeRequestDialog();
                        }
                    } catch (JSONException e1) {
                        alert(e1.getMessage());
                        closeRequestDialog();
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    closeRequestDialog();
                    Log.e(TAG, "onFailure" + content);
                    alert(getString(R.string.net_error));
                }

            });
        } catch (Exception e) {
            alert(e.getMessage());
            closeRequestDialog();
        }
    }
}
