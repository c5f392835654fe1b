/*
 * Toggles the cool flag of the tapped friend, read from the grid's own adapter, and redraws the
 * grid; the grid's adapter must be a BaseAdapter for the cast to work.
 */
package com.dordevio.bbm.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dordevio.bbm.model.Friend;

/**
 * 点格子里的头像：选中和取消选中（cool）
 */
class FriendGridClickListener implements AdapterView.OnItemClickListener {

    FriendGridClickListener(SelectFriendActivity activity) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Friend friend = (Friend) parent.getItemAtPosition(position);
        friend.setCool(!friend.getCool());
        ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
    }
}
