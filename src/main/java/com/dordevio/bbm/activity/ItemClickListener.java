/*
 * Turns a tap on a comment row into reply mode. It stores the row's index in replyIndex, names its
 * author in the input hint and focuses the input.
 */
package com.dordevio.bbm.activity;

import android.view.View;
import android.widget.AdapterView;

import com.dordevio.bbm.model.HelpBuy;

/**
 * 点一条评论：接下来发送的是对它的回复
 */
class ItemClickListener implements AdapterView.OnItemClickListener {

    private final GroupBuyMessageActivity activity;

    ItemClickListener(GroupBuyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count header views first. With one header, position 3 is comment 2; taps
        // on headers give a negative index and are ignored.
        int index = position - activity.listView.getHeaderViewsCount();
        if (index >= 0 && index < activity.comments.size()) {
            activity.replyIndex = index;
            activity.commentEdit.setHint("回复 " + ((HelpBuy) activity.comments.get(index)).getNamePerson());
            activity.commentEdit.requestFocus();
        }
    }
}
