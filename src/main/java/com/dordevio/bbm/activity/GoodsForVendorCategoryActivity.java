/*
 * Shows a grid of goods categories above a grid of goods, reusing GoodSelectActivity.GoodsGrid for
 * the lower part. Category names come from a string array resource. Tapping a category calls
 * search on the goods grid, and the first category is searched once at startup. Results of
 * activities started for the goods grid come back through this activity's onActivityResult and are
 * forwarded to it.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.adapter.GoodsCategoryForVendorAdapter;
import com.dordevio.bbm.utils.Utils;

import java.util.ArrayList;

/**
 * 商家商品：上面是类别色块，下面是所选类别的商品；选中的商品以结果 2001（goods）返回
 */
public class GoodsForVendorCategoryActivity extends BaseActivity {
    private Context context;
    private ArrayList<String> categoryNames;
    private GoodSelectActivity.GoodsGrid goodsGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.good_for_vendor_category_activity);

        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        categoryNames = Utils.getArrayList(getResources().getStringArray(R.array.goods_category));
        GridView gvCategory = (GridView) findViewById(R.id.gv_category);
        gvCategory.setAdapter(new GoodsCategoryForVendorAdapter(context, categoryNames));
        gvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads goodsGrid at click time; it is assigned further down in onCreate, before
                // any click can arrive.
                goodsGrid.search(categoryNames.get(position));
            }
        });

        goodsGrid = new GoodSelectActivity.GoodsGrid(this, (GridView) findViewById(R.id.gv_goods));
        goodsGrid.search(categoryNames.get(0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // GoodsGrid is not an activity, so it only sees the results this activity hands it;
        // without this call its onActivityResult never runs.
        goodsGrid.onActivityResult(requestCode, resultCode, data);
    }
}
