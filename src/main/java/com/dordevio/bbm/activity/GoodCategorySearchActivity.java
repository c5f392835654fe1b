/*
 * Shows the goods category search layout and sets up nothing else.
 */
package com.dordevio.bbm.activity;

import android.os.Bundle;

import com.dordevio.bbm.R;

public class GoodCategorySearchActivity extends BaseActivity1 {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_category_search_activity);
	}
}
