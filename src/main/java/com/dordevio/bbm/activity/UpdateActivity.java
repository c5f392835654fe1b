/*
 * Shows an update prompt filled from the versionName, size and versionMsg extras of the starting
 * intent. Confirming starts DownloadService and closes the page. Declining clears the
 * application's download flag and closes it.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.service.DownloadService;

/**
 * 新版本提示：显示版本号、更新说明和大小，确认后在后台下载
 */
public class UpdateActivity extends BaseActivity {
    private TextView tvVersion;
    private TextView tvSize;
    private TextView tvMsg;
    private Button btUpdate;
    private Button btNextTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_activity);
        tvVersion = (TextView) findViewById(R.id.app_version);
        tvSize = (TextView) findViewById(R.id.app_size);
        tvMsg = (TextView) findViewById(R.id.update_msg);
        // Each label is a string resource followed by the extra; an absent extra is concatenated
        // as the text "null".
        tvVersion.setText(getString(R.string.acct_version) + getIntent().getStringExtra("versionName"));
        tvSize.setText(getString(R.string.acct_size) + getIntent().getStringExtra("size"));
        tvMsg.setText(getIntent().getStringExtra("versionMsg"));

        btUpdate = (Button) findViewById(R.id.update);
        btUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download runs in the service, so finishing the page right away does not stop
                // it.
                startService(new Intent(UpdateActivity.this, DownloadService.class));
                finish();
            }
        });
        btNextTime = (Button) findViewById(R.id.next_time);
        btNextTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the decline path resets the flag; the update path leaves it as the caller
                // set it.
                AppApplication.getInstance().setDownload(false);
                finish();
            }
        });
    }
}
