/*
 * Takes a label in one of two modes, chosen by the sort extra. For sort "2" the typed text is a
 * search keyword passed to GoodSelectActivity for a result. A goods result with code 2001 is
 * wrapped into result 12, with the goods' text as the label. Any other sort returns the typed text
 * directly as result 11. Empty or whitespace-only input does nothing.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.model.GoodsModel;

/**
 * 添加标签（sort "1"）：输入的文字以结果 11（label）返回；
 * 添加商品标签（sort "2"）：按输入的关键字找商品（GoodSelectActivity），选中的商品以结果 12（label、goods）返回
 */
public class SearchLabelActivity extends BaseActivity {

    /**
     * Request code for the goods search; onActivityResult must see it together with result code
     * 2001 before it reads the extras.
     */
    private static final int REQUEST_GOODS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_label);
        // Any value other than "2", including a missing extra, means plain-label mode.
        final boolean goods = "2".equals(getIntent().getStringExtra("sort"));
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(goods ? "商品标签" : getString(R.string.add_label));
        final EditText input = (EditText) findViewById(R.id.et_search_label);
        input.setHint(goods ? "商品关键字" : "标签文字");
        TextView ok = (TextView) findViewById(R.id.tv_search_label_ok);
        ok.setText(goods ? "搜索" : getString(R.string.string_ok));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (text.isEmpty()) {
                    return;
                }
                if (goods) {
                    GoodSelectActivity.actionGoodSelectActivity(SearchLabelActivity.this, text, REQUEST_GOODS);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("label", text);
                    setResult(11, intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match. Backing out of the goods search returns a different result code,
        // which leaves this screen open for another search.
        if (requestCode == REQUEST_GOODS && resultCode == 2001) {
            GoodsModel goods = (GoodsModel) data.getSerializableExtra("goods");
            Intent intent = new Intent();
            // The goods' text becomes the label, and the whole goods object goes with it under
            // goods.
            intent.putExtra("label", goods.getText());
            intent.putExtra("goods", goods);
            setResult(12, intent);
            finish();
        }
    }
}
