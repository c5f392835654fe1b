/*
 * Lets the user type feedback and post it to the server, with the send button enabled only while
 * the trimmed text is non-empty. MyTextWatcher calls check after every edit to toggle the button,
 * and the click handler repeats the same emptiness test before calling feedback, which posts the
 * trimmed text with the stored user id and token. A response code of 1 clears the box and finishes
 * the activity; every other outcome keeps the screen open and shows an alert.
 */
package com.dordevio.bbm.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.utils.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
    private static String TAG = "FeedbackActivity";
    private EditText editText = null;
    private ImageView ivBack = null;
    private TextView tvOk = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        initView();
    }

    private void initView() {
        editText = (EditText) findViewById(R.id.ed_feedback);
        editText.addTextChangedListener(new MyTextWatcher());
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvOk = (TextView) findViewById(R.id.tv_ok);
        tvOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tests the trimmed text again, so whitespace-only input is never sent even if the
                // button happens to be enabled.
                if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
                    feedback(editText.getText().toString().trim());
                }
            }
        });
    }

    private class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit; typing a single space, for example, leaves the button
            // disabled because check trims first.
            if (check()) {
                tvOk.setEnabled(true);
            } else {
                tvOk.setEnabled(false);
            }
        }
    }

    private void feedback(String text) {
        // The progress dialog opened here is closed on every response path, and the outer catch
        // closes it too when building or posting the request throws.
        showRequestDialog(getString(R.string.register_please_wait));
        try {
            RequestParams params = new RequestParams();
            String tokens = PreferencesUtils.getStringPreference(this, "tokens", "");
            String user_id = PreferencesUtils.getStringPreference(this, "user_id", "");
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("content", text);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(FeedbackActivity.this, "https://api.service.example/other/suggest", params, new AsyncHttpResponseHandler() {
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
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        int code = jsonObject.getInt("code");
                        if (1 == code) {
                            // finish only schedules the activity's end, so closeRequestDialog
                            // after it still runs and dismisses the dialog.
                            alert(getString(R.string.feedback_access));
                            editText.setText("");
                            finish();
                            closeRequestDialog();

                        } else {
                            closeRequestDialog();
                            alert(getString(R.string.feedback_fail));
                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        closeRequestDialog();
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

    // 检测content是否为空
    private boolean check() {
        // Trimming makes whitespace-only text count as empty, which is the rule both the watcher
        // and the send button rely on.
        String text = editText.getText().toString().trim();
        if (text.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

}
