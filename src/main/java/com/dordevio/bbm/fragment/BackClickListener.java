/*
 * Click handler for the feel list's back button, which closes the activity that hosts the given
 * ShowFeelFragment.
 */
package com.dordevio.bbm.fragment;

import android.view.View;

/**
 * 心得列表：返回
 */
class BackClickListener implements View.OnClickListener {

    private final ShowFeelFragment fragment;

    BackClickListener(ShowFeelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getActivity().finish();
    }
}
