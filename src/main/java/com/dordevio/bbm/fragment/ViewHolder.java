/*
 * Holds one group-buy row's child views, so a recycled row is bound without looking its views up
 * again. The fields are package-private so code in this package can fill and read them directly.
 */
package com.dordevio.bbm.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.bbm.widget.CircularImage;

/**
 * 拼一下列表一行的控件
 */
class ViewHolder {
    /**
     * Set to null until the row's views are looked up. Each field refers to a child of the row
     * view this holder is tagged on.
     */
    CircularImage userIcon;
    TextView userName;
    TextView time;
    TextView commentCount;
    ImageView levelIcon;
    TextView content;
    LinearLayout voteButton;
    LinearLayout photoLayout;
    View voteLayout;
    ImageView hotIcon;
    ImageView voterLevelIcon;
    LinearLayout levelLayout;
    TextView levelText;
    ImageView goodsImage;
    TextView goodsName;
    TextView goodsPrice;
    TextView goodsCount;
    LinearLayout goodsLayout;
}
