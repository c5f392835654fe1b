/*
 * Click handler for the publish button on the feel list. It starts ShareFeelActivity from the
 * fragment and leaves the list screen open underneath.
 */
package com.dordevio.bbm.fragment;

import android.content.Intent;
import android.view.View;

import com.dordevio.bbm.activity.ShareFeelActivity;

/**
 * 心得列表：发布心得
 */
class PublishClickListener implements View.OnClickListener {

    private final ShowFeelFragment fragment;

    PublishClickListener(ShowFeelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.startActivity(new Intent(fragment.getActivity(), ShareFeelActivity.class));
    }
}
