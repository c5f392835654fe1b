/*
 * Shows a GroupBuyFragment beneath a title bar that has back and create actions. createFragment
 * gives the fragment a sort argument of 1. onCreate then reveals frameTitle and wires the back
 * button and the create text to GroupBuyBackListener and GroupBuyCreateListener.
 */
package com.dordevio.bbm.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.fragment.GroupBuyFragment;

public class GroupBuyActivity extends SingleFragmentActivity {
    private ImageView backButton;
    private TextView titleView;
    private TextView actionView;

    @Override
    protected final Fragment createFragment() {
        GroupBuyFragment groupBuyFragment = new GroupBuyFragment();
        Bundle args = new Bundle();
        // The fragment receives its sort value through its arguments Bundle, so it is still there
        // when the fragment is recreated.
        args.putInt("sort", 1);
        groupBuyFragment.setArguments(args);
        return groupBuyFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These lookups must come after super.onCreate, which sets the content view that contains
        // frameTitle and its children.
        findViewById(R.id.frameTitle).setVisibility(View.VISIBLE);
        backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new GroupBuyBackListener(this));
        titleView = (TextView) findViewById(R.id.titleText);
        titleView.setText(getString(R.string.bb_groups));
        actionView = (TextView) findViewById(R.id.actionText);
        actionView.setText(getString(R.string.create));
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(new GroupBuyCreateListener(this));
    }


}
