/*
 * Shows the register_we_chat_activity layout and adds no behaviour of its own.
 */
package com.dordevio.bbm.activity;

import android.os.Bundle;

import com.dordevio.bbm.R;

public class RegisterWeChatActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_we_chat_activity);
    }
}
