/*
 * Shows the activity_dialog layout on top of BaseActivity1 and adds no behavior of its own.
 */
package com.dordevio.bbm.activity;

import android.os.Bundle;

import com.dordevio.bbm.R;

public class DialogActivity extends BaseActivity1 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
    }
}
