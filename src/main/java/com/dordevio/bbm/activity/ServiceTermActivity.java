/*
 * Shows the service terms layout. Its back arrow only finishes the activity; the screen reads no
 * intent extras and has no other behavior.
 */
package com.dordevio.bbm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dordevio.bbm.R;

/**
 * 服务条款
 */
public class ServiceTermActivity extends BaseActivity {
    private ImageView ivBack = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_term_activity);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
