/*
 * Displays one goods item passed in as a Serializable extra: its title, price, picture and product
 * page in an embedded WebView. actionToGoodsMessageActivity writes the item under the "goods" key
 * and onCreate reads it back from the same key, so the two must stay in step.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.utils.Utils;

/**
 * 商品详情：标题、价格、图片和商品页面
 */
public class GoodsMessageActivity extends BaseActivity {

    private GoodsModel goodsModel;

    /**
     * 打开商品详情
     *
     * @param context
     * @param goodsModel 要显示的商品
     */
    public static void actionToGoodsMessageActivity(Context context, GoodsModel goodsModel) {
        Intent intent = new Intent(context, GoodsMessageActivity.class);
        intent.putExtra("goods", goodsModel);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_message_activity);
        goodsModel = (GoodsModel) getIntent().getSerializableExtra("goods");

        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvTitle = (TextView) findViewById(R.id.goods_title);
        tvTitle.setText(goodsModel.getText());
        TextView tvPrice = (TextView) findViewById(R.id.goods_price);
        // The price is shown with a yuan sign in front, e.g. a price of 9.9 displays as ¥9.9.
        tvPrice.setText("¥" + goodsModel.getPrice());
        ImageView ivPicture = (ImageView) findViewById(R.id.goods_pic);
        Utils.loadImage(goodsModel.getImage(), ivPicture);

        // 商品页面在本界面内打开
        WebView webView = (WebView) findViewById(R.id.web_view1);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        // The page is loaded only after JavaScript and the client are set, so those settings apply
        // to it.
        webView.loadUrl(goodsModel.getUrl());
    }
}
