/*
 * After registration, offers to open contact friends. The open button leads to
 * SelectFriendActivity, and any other click leads to MainActivity.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dordevio.bbm.R;

/**
 * 注册后开启通讯录好友：开启则去选好友，跳过则进入首页
 */
public class OpenMyFriendActivity extends BaseActivity1 implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_my_friend);
        findViewById(R.id.openButton).setOnClickListener(this);
        findViewById(R.id.skipButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.openButton) {
            startActivity(new Intent(this, SelectFriendActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // Finishing in both cases removes this screen from the back stack, so pressing back never
        // returns here.
        finish();
    }
}
