/*
 * Shows the product page of the goods passed in under "goods" in a WebView. The use button returns
 * that item with result 2002 and closes the screen, while the back icon closes it without a
 * result.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.model.GoodsModel;

public class ReferenceGoodsMessageActivity extends BaseActivity {

    private WebView webView = null;
    private ImageView ivBack = null;
    private Button btUse = null;
    private GoodsModel goodsModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read first because both the WebView and the use button depend on it.
        goodsModel = (GoodsModel) getIntent().getSerializableExtra("goods");
        setContentView(R.layout.reference_goods_message_activity);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btUse = (Button) findViewById(R.id.bt_use);
        btUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReferenceGoodsMessageActivity.this, ReferenceGoodsListActivity.class);
                intent.putExtra("goods", goodsModel);
                setResult(2002, intent);
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A navigation to the product URL itself is cancelled, while any other link loads
                // inside this WebView because a client is set.
                return goodsModel.getUrl().equals(url);
            }
        });
        webView.loadUrl(goodsModel.getUrl());
    }
}
