/*
 * Hosts a single ShowFeelFragment. A new intent delivered to a running instance is only logged, so
 * the fragment and getIntent() stay unchanged.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.dordevio.bbm.fragment.ShowFeelFragment;
import com.dordevio.bbm.utils.LogUtils;

public class ShowFeelActivity extends SingleFragmentActivity {
	@Override
	protected final Fragment createFragment() {
		return new ShowFeelFragment();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtils.log("ShowFeelActivity", "FASDFG");
	}
}
