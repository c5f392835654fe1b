/*
 * Shows a task description screen. The back icon finishes it, and the start area opens
 * WebEventActivity with no extras, leaving this screen on the back stack beneath it.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordevio.bbm.R;

/**
 * 爆点,任务说明
 */
public class BoomStartActivity extends BaseActivity {
	private ImageView ivBack = null;
	private LinearLayout layStartBoom = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boom_start_activity);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layStartBoom = (LinearLayout) findViewById(R.id.lay_start_boom);
		layStartBoom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is passed along, so WebEventActivity decides on its own what to show.
				Intent intent = new Intent(BoomStartActivity.this,
						WebEventActivity.class);
				startActivity(intent);
			}
		});
	}
}
