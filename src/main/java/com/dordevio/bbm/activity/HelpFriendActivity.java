/*
 * Hosts MeFriendFragment in the fragment container, with a back view that finishes the screen. It
 * also owns the static friends list that the existing comment says the fragment fills.
 */
package com.dordevio.bbm.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.fragment.MeFriendFragment;
import com.dordevio.bbm.model.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的好友：承载好友列表 MeFriendFragment
 */
public class HelpFriendActivity extends BaseFragmentActivity {

    /** 按拼音排好序的好友列表，由 MeFriendFragment 加载后填充 */
    public static List<Friend> friends = new ArrayList<Friend>();

    private ImageView ivBack = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_friend_activity);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the earlier fragment itself. A
        // new one is therefore added only when the container is empty; otherwise two friend lists
        // would stack.
        if (fm.findFragmentById(R.id.fragment) == null) {
            fm.beginTransaction().add(R.id.fragment, new MeFriendFragment()).commit();
        }
    }
}
