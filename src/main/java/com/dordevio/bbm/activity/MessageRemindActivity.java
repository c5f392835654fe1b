/*
 * Shows HelpBuyListFragmentOld, with its "type" argument set to "friend", inside the
 * SingleFragmentActivity frame. The screen is titled 提到我的 and has a back button that finishes it.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.fragment.HelpBuyListFragmentOld;

/**
 * 提到我的（@ 我的求助）
 */
public class MessageRemindActivity extends SingleFragmentActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, MessageRemindActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These views are looked up after super.onCreate, which must already have set the content
        // view for findViewById to find them.
        findViewById(R.id.frameTitle).setVisibility(View.VISIBLE);
        View back = findViewById(R.id.backButton);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.titleText)).setText("提到我的");
    }

    @Override
    protected final Fragment createFragment() {
        // The fragment reads its mode from its arguments, so the value "friend" must match what
        // HelpBuyListFragmentOld expects under "type".
        HelpBuyListFragmentOld fragment = new HelpBuyListFragmentOld();
        Bundle args = new Bundle();
        args.putString("type", "friend");
        fragment.setArguments(args);
        return fragment;
    }
}
