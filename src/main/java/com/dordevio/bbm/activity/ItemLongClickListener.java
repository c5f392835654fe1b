/*
 * Lets the current user delete their own comment with a long press. A confirmation dialog then
 * calls GroupBuyMessageActivity.deleteComment with the comment's fid and list index.
 */
package com.dordevio.bbm.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.utils.AccountUtils;

/**
 * 长按自己的评论：确认后删除
 */
class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

    private final GroupBuyMessageActivity activity;

    ItemLongClickListener(GroupBuyMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final int index = position - activity.listView.getHeaderViewsCount();
        if (index < 0 || index >= activity.comments.size()) {
            // Returning false leaves the long press unconsumed for header rows and out-of-range
            // positions.
            return false;
        }
        final HelpBuy comment = (HelpBuy) activity.comments.get(index);
        // Only a comment whose user id equals the stored uid can be deleted; any other comment
        // returns false.
        if (!comment.getUserId().equals(AccountUtils.getUid(activity))) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setMessage("删除这条评论？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // index was fixed when the dialog opened, so deleteComment receives the
                        // position the comment had at that moment.
                        GroupBuyMessageActivity.deleteComment(activity, comment.getFid(), index);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
        return true;
    }
}
