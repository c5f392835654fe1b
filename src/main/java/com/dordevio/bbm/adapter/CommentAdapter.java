/*
 * Comment list adapter that reuses HelpBuyMessageAdapter's row binding with the
 * help_buy_message_item layout.
 */
package com.dordevio.bbm.adapter;

import android.app.Activity;

import com.dordevio.bbm.R;
import com.dordevio.bbm.model.HelpBuy;

import java.util.List;

/**
 * 评论列表（HelpBuy 行：头像、昵称、时间、内容、等级、助手标记）
 */
public class CommentAdapter extends HelpBuyMessageAdapter {

    public CommentAdapter(Activity context, List<HelpBuy> comments) {
        super(context, R.layout.help_buy_message_item, comments);
    }
}
